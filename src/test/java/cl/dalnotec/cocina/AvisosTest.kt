/*
 * Checks that a push handled by the Mensajes service becomes a notification, that tapping it
 * reopens MainActivity on its page, and that MainActivity loads only allowed pages from the "url"
 * extra. It also checks that a new push token reaches the page and that the MickkyApp bridge
 * services behave as expected. Each test drives the real service and activity under Robolectric
 * and reads the results back through shadows of the NotificationManager, the WebView and the
 * application. JUnit builds a fresh instance for each test, so the fields below are set up again
 * every time.
 */
package cl.dalnotec.cocina

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trabajos 9 a 12: avisos push, abrir su página, el token y los servicios del puente. */
@RunWith(RobolectricTestRunner::class)
class AvisosTest {

    /**
     * Kotlin runs property initializers in declaration order, so POST_NOTIFICATIONS is already
     * granted when `mensajes` is created and when any test posts.
     */
    private val app = RuntimeEnvironment.getApplication()
        .also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    private val gestor = app.getSystemService(NotificationManager::class.java)
    /**
     * Through this shadow the tests read every posted notification and can switch the app's
     * notifications off.
     */
    private val avisos = shadowOf(gestor)
    /**
     * A real service instance, so onMessageReceived and onNewToken run their actual code.
     */
    private val mensajes = Robolectric.buildService(Mensajes::class.java).create().get()

    /** Un push como lo entrega Firebase: "data" más, si viene, el aviso del sistema. */
    private fun push(vararg campos: Pair<String, String>) =
        mensajes.onMessageReceived(RemoteMessage(Bundle().apply { campos.forEach { putString(it.first, it.second) } }))

    /** El aviso del sistema, con las claves que usa FCM. */
    private fun sistema(titulo: String, cuerpo: String) =
        arrayOf("gcm.n.e" to "1", "gcm.n.title" to titulo, "gcm.n.body" to cuerpo)

    private fun titulo(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    /**
     * setup() brings the activity to resumed, and idling the main looper runs its posted work
     * before any assert; by default the intent carries no "url" extra.
     */
    private fun abrir(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The cast requires the object registered as "MickkyApp" to be a Puente; any other type throws
     * ClassCastException.
     */
    private fun puente(act: MainActivity) = shadowOf(act.web).getJavascriptInterface("MickkyApp") as Puente

    @Test
    fun pushSeMuestraComoAvisoQueAbreSuPagina() {
        val url = "https://cocina.example/mesa/4"
        // Both pushes share etiqueta "mesa4", so the test expects the second to replace the first
        // rather than add a notification.
        push("titulo" to "Mesa 4", "cuerpo" to "Te llaman", "url" to url, "etiqueta" to "mesa4")
        // The system keys carry the title "Otro", yet the expected title is the data one, so
        // "titulo" wins over the system notification.
        push("titulo" to "Mesa 4 otra vez", "cuerpo" to "Te llaman", "url" to url, "etiqueta" to "mesa4",
            *sistema("Otro", "otro"))

        // single() fails on zero or on two notifications, which catches a missing replacement.
        val n = avisos.allNotifications.single()
        assertEquals("Mesa 4 otra vez", titulo(n))
        assertEquals("Te llaman", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Avisos.CANAL, n.channelId)
        val canal = gestor.getNotificationChannel(Avisos.CANAL)
        assertEquals("android.resource://cl.dalnotec.cocina/${R.raw.timbre}", canal.sound.toString())
        assertArrayEquals(longArrayOf(0, 400, 200, 400, 200, 600), canal.vibrationPattern)
        // The PendingIntent's saved intent is what a tap would start: MainActivity with the same
        // url.
        val toque = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, toque.component?.className)
        assertEquals(url, toque.getStringExtra("url"))
    }

    @Test
    fun sinDataSeUsaElAvisoYAlFinalElNombre() {
        // This push has only system keys, so its title must come from "gcm.n.title".
        push(*sistema("Del sistema", "cuerpo"))
        // Neither a data title nor a system one, so the title falls back to the app name.
        push("etiqueta" to "vacio")
        val titulos = avisos.allNotifications.map { titulo(it) }
        // Compared as a set because the test does not depend on the order of allNotifications.
        assertEquals(setOf("Del sistema", "Terror Cocina"), titulos.toSet())
    }

    @Test
    fun tocarUnAvisoAbreSoloPaginasDeLaCocina() {
        // This activity stays open across the loop, so each url also reaches it through newIntent.
        val abierta = abrir()
        val segura = "https://pedidos.cocina.example/listo"
        // Rejected cases: plain http, another host, a user-info part, a host that merely starts
        // with cocina.example, and a blank string.
        val inseguras = listOf("http://cocina.example/", "https://otro.example/", "https://yo@cocina.example/",
            "https://cocina.example.otro.example/", " ")
        // Sin app abierta se abre INICIO; con la app abierta, se queda donde está.
        for (url in inseguras + segura) {
            val esperada = if (url == segura) url else MainActivity.INICIO
            val fria = abrir(Intent(app, MainActivity::class.java).putExtra("url", url))
            // The url is the assert message, so a failure names the case.
            assertEquals(url, esperada, shadowOf(fria.get().web).lastLoadedUrl)
            abierta.newIntent(Intent().putExtra("url", url))
            // The unsafe urls come before the safe one, so for them the open activity's last load
            // must still be its starting INICIO, which means nothing new was loaded.
            assertEquals(url, esperada, shadowOf(abierta.get().web).lastLoadedUrl)
        }
    }

    @Test
    fun elTokenNuevoLlegaALaPagina() {
        val act = abrir().get()
        // No token has arrived yet, so the bridge gives an empty string.
        assertEquals("", puente(act).tokenPush())
        // The token goes to the service, yet the bridge reads it afterwards, so both see the same
        // stored value.
        mensajes.onNewToken("token-nuevo")
        assertEquals("token-nuevo", puente(act).tokenPush())
    }

    @Test
    fun serviciosDelPuente() {
        val act = abrir().get()
        val mickky = puente(act)
        assertEquals("1.0", mickky.version())

        assertTrue(mickky.avisosActivos())
        // avisosActivos must follow the system switch for the app's notifications.
        avisos.setNotificationsEnabled(false)
        assertFalse(mickky.avisosActivos())

        // The expected screen is the app-notification settings, with the package passed as an
        // extra.
        mickky.abrirAjustesAvisos()
        val ajustes = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.action)
        assertEquals(app.packageName, ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        val vibrador = shadowOf(app.getSystemService(Vibrator::class.java))
        // The test expects 10 ms to be raised to 50, and 5000 ms to be cut to 3000.
        mickky.vibrar(10)
        assertEquals(50, vibrador.milliseconds)
        mickky.vibrar(5000)
        assertEquals(3000, vibrador.milliseconds)

        // Exactly one notification must exist afterwards, carrying the test title.
        mickky.probarAviso()
        assertEquals("🔔 Prueba de aviso", titulo(avisos.allNotifications.single()))
    }

    @Test
    fun sinPantallaDeAvisosSeAbrenLosDetallesDeLaApp() {
        val act = abrir().get()
        // Solo existe la pantalla de detalles de la app.
        val detalles = ComponentName("com.android.settings", "Detalles")
        // The only registered settings activity answers ACTION_APPLICATION_DETAILS_SETTINGS with a
        // "package" data scheme.
        shadowOf(app.packageManager).addActivityIfNotPresent(detalles)
        shadowOf(app.packageManager).addIntentFilterForActivity(detalles,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        // With activity checking on, startActivity throws when no activity resolves, so the
        // app-notification settings intent fails and the bridge must fall back.
        shadowOf(app).checkActivities(true)

        puente(act).abrirAjustesAvisos()
        val ajustes = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.action)
        // The fallback names the app through a package: URI, which is what the filter above
        // accepts.
        assertEquals("package:${app.packageName}", ajustes.dataString)
    }
}
