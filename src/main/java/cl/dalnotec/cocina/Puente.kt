package cl.dalnotec.cocina

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat

/** Puente que la web usa para llegar a cosas de Android: vibrar, avisos y el acceso con Google. */
class Puente(private val act: MainActivity) {

    @JavascriptInterface
    fun version(): String = BuildConfigInfo.version(act)

    @JavascriptInterface
    fun tokenPush(): String = Preferencias.token(act)

    /** Indica si Android permite avisos para esta app. */
    @JavascriptInterface
    fun avisosActivos(): Boolean =
        NotificationManagerCompat.from(act).areNotificationsEnabled()

    /** Abre los ajustes de avisos desde el hilo de la interfaz. */
    @JavascriptInterface
    fun abrirAjustesAvisos() {
        // WebView calls bridge methods on its own background thread, not the main one, so work
        // that touches views is posted to the UI thread.
        act.runOnUiThread { act.abrirAjustesAvisos() }
    }

    /** Inicia el acceso con Google desde el hilo de la interfaz. */
    @JavascriptInterface
    fun entrarGoogle(clientId: String) {
        act.runOnUiThread { act.entrarGoogle(clientId) }
    }

    /** Pide a la actividad que reintente. */
    @JavascriptInterface
    fun reintentar() = act.reintentar()

    /** Vibra desde Android; en Android 8+ la duración queda entre 50 y 3000 ms. */
    @JavascriptInterface
    fun vibrar(ms: Int) {
        // If there is no vibrator service, the call does nothing.
        val vib = act.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createOneShot rejects durations that are not positive, so the value is clamped
            // first: 10 becomes 50, and 5000 becomes 3000.
            vib.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(50, 3000), VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION") vib.vibrate(ms.toLong())
        }
    }

    @JavascriptInterface
    fun probarAviso() {
        Avisos.mostrar(act, "🔔 Prueba de aviso",
            "Así te sonará cuando una mesa te llame o un pedido esté listo.", null, "prueba")
    }
}
