/*
 * Opens MainActivity under Robolectric and checks its first state: the start page, the user agent
 * suffix, the bridge, the pull-to-refresh wrapper and its background, the notification channel,
 * and the notification permission request. It then recreates the activity to check that the page
 * comes back without a fresh load.
 */
package cl.dalnotec.cocina

import android.Manifest
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Trabajo 1: al abrir, la app muestra la cocina en su WebView. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {

    @Test
    fun abreLaCocinaYLaRecuperaAlRecrearse() {
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idling the main looper lets the work posted during setup() finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        val act = control.get()

        assertEquals(MainActivity.INICIO, shadowOf(act.web).lastLoadedUrl)
        assertTrue(act.web.settings.userAgentString.endsWith(" TerrorCocina/1.0"))
        assertTrue(shadowOf(act.web).getJavascriptInterface("MickkyApp") is Puente)
        // The WebView must sit directly inside a SwipeRefreshLayout.
        val tirar = act.web.parent as SwipeRefreshLayout
        assertEquals(0xFF14213D.toInt(), (tirar.background as ColorDrawable).color)
        assertNotNull(act.getSystemService(NotificationManager::class.java).getNotificationChannel(Avisos.CANAL))
        // No permission was granted beforehand, so opening must ask for POST_NOTIFICATIONS.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(act).lastRequestedPermission.requestedPermissions)

        // Al recrearse vuelve la historia guardada, sin cargar de nuevo.
        control.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The new WebView has no recorded loadUrl, so its page came from the saved state rather
        // than a new load.
        assertNull(shadowOf(control.get().web).lastLoadedUrl)
    }
}
