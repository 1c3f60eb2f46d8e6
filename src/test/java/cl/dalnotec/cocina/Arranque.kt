package cl.dalnotec.cocina

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Arranque de la app aquí, fuera de las pruebas: Robolectric hace de Android y abre
 * MainActivity como lo hace el lanzador, o como un toque en un aviso si se da -Durl=...
 * Imprime lo que hizo la app; no comprueba nada. Ver README.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("url")?.let { intent.putExtra("url", it) }
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val canal = act.getSystemService(NotificationManager::class.java).getNotificationChannel(Avisos.CANAL)
        println("cargada: ${shadowOf(act.web).lastLoadedUrl}")
        println("agente: ${act.web.settings.userAgentString}")
        println("puente MickkyApp: ${shadowOf(act.web).getJavascriptInterface("MickkyApp") != null}")
        println("canal de avisos: ${canal?.id} (${canal?.name})")
    }
}
