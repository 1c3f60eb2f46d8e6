/*
 * Checks the page's Google sign-in through the MickkyApp bridge, with ShadowCredenciales standing
 * in for the system credential service. entrar picks the shadow's answer, calls entrarGoogle,
 * idles the main looper so queued work finishes, and returns the last JavaScript the WebView
 * evaluated. llamada builds the exact script the test expects.
 */
package cl.dalnotec.cocina

import android.os.Looper
import cl.dalnotec.cocina.stubs.ShadowCredenciales
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Trabajo 13: entrar con Google desde la página, con el reemplazo del servicio de credenciales. */
@RunWith(RobolectricTestRunner::class)
class GoogleTest {

    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** La página llama a MickkyApp.entrarGoogle; se devuelve lo que la app le contestó. */
    private fun entrar(clientId: String, respuesta: ShadowCredenciales.Respuesta): String {
        // respuesta lives in a companion object and persists until changed, so each call sets it
        // before asking.
        ShadowCredenciales.respuesta = respuesta
        (shadowOf(act.web).getJavascriptInterface("MickkyApp") as Puente).entrarGoogle(clientId)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(act.web).lastEvaluatedJavascript
    }

    /**
     * The expected script runs the page function only if it exists, and passes the value as a
     * JSON-quoted string.
     */
    private fun llamada(funcion: String, valor: String) =
        "window.$funcion && window.$funcion(${JSONObject.quote(valor)})"

    @Test
    fun laPaginaRecibeElTokenDeSuClientId() {
        val clientId = "123-cocina.apps.googleusercontent.com"
        // The shadow builds its token with this same helper from the request's client id, so a
        // match shows the client id was passed through.
        val token = ShadowCredenciales.tokenPara(clientId)
        assertEquals(llamada("mickkyGoogle", token), entrar(clientId, ShadowCredenciales.Respuesta.CUENTA))
    }

    @Test
    fun siNoHayCuentaDeGoogleLaPaginaRecibeElError() {
        // A closed account picker gives an empty message, a credential of another type gives the
        // read error, and an empty client id gives the generic retry message.
        assertEquals(llamada("mickkyGoogleError", ""), entrar("id", ShadowCredenciales.Respuesta.CIERRA_SELECTOR))
        assertEquals(llamada("mickkyGoogleError", "No se pudo leer tu cuenta de Google."),
            entrar("id", ShadowCredenciales.Respuesta.OTRO_TIPO))
        assertEquals(llamada("mickkyGoogleError", "No se pudo entrar con Google. Intenta de nuevo."),
            entrar("", ShadowCredenciales.Respuesta.CUENTA))
    }
}
