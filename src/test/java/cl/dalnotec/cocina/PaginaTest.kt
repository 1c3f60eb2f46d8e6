/*
 * Checks the WebViewClient and WebChromeClient that MainActivity sets on its WebView: pull to
 * refresh, link routing, the offline page, back navigation, camera, location and file picking.
 * Each test calls the clients' callbacks directly with hand-built requests, errors and permission
 * requests, then reads the outcome from the WebView and activity shadows. When the app has to ask
 * Android for a permission, responderPermisos stands in for the dialog's answer, so a test must
 * call it after the request it expects. File picking relies on ShadowSelectorArchivos to read the
 * picker's result.
 */
package cl.dalnotec.cocina

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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

/** Trabajos 2 a 8: la página, con los clientes que MainActivity le pone a su WebView. */
@RunWith(RobolectricTestRunner::class)
class PaginaTest {

    // Los avisos ya están permitidos, así que al abrir no queda un diálogo de permisos pendiente.
    private val app = shadowOf(RuntimeEnvironment.getApplication())
        .apply { grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    /**
     * Built after the grant above, since Kotlin runs property initializers in order.
     */
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(act.web)
    /**
     * Getters, so each read sees the client set on the WebView at that moment.
     */
    private val pagina get() = web.webViewClient
    private val chrome get() = web.webChromeClient

    /**
     * Runs the posted startup work, so the start page has loaded before any test.
     */
    init { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * principal says whether the request is for the main frame, which decides if an error replaces
     * the page.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Lo que la página pide a la cámara; anota la respuesta. */
    private class Camara(vararg val recursos: String) : PermissionRequest() {
        /**
         * Stays null until the app grants or denies, so null means the request is still waiting.
         */
        var respuesta: String? = null
        override fun getOrigin() = Uri.parse("https://cocina.example")
        override fun getResources() = recursos
        override fun grant(r: Array<String>) { respuesta = "concedido" }
        override fun deny() { respuesta = "negado" }
    }

    /** Contesta el diálogo de permisos que abrió la app, como lo hace Android. */
    private fun responderPermisos(si: Boolean) {
        // The names come from the last permission request; results use 0 for granted and -1 for
        // denied, as PackageManager's constants do.
        val nombres = shadowOf(act).lastRequestedPermission.requestedPermissions
        val respuesta = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nombres)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(nombres.size) { if (si) 0 else -1 })
        // Robolectric records the permission dialog as an activity started for result, so its
        // answer is delivered as that activity's result.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, respuesta)
    }

    /**
     * Each event is built at x = 100 with the given y and no meta state.
     */
    private fun tocar(tirar: View, accion: Int, y: Float) = tirar.dispatchTouchEvent(
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), accion, 100f, y, 0))

    @Test
    fun tirarRecargaYLaRuedaParaAlTerminar() {
        val tirar = act.web.parent as SwipeRefreshLayout
        // A press at y = 10 followed by thirty moves in steps of 50 up to 1500 drags far past the
        // refresh distance.
        tocar(tirar, MotionEvent.ACTION_DOWN, 10f)
        for (y in 50..1500 step 50) tocar(tirar, MotionEvent.ACTION_MOVE, y.toFloat())
        tocar(tirar, MotionEvent.ACTION_UP, 1500f)
        // Robolectric no dibuja: la animación de la rueda, que al terminar avisa a la app, se termina a mano.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(tirar.getChildAt(1))
        // Finishing the spinner animation must trigger exactly one reload, with the spinner still
        // shown.
        assertEquals(1, web.reloadInvocations)
        assertTrue(tirar.isRefreshing)

        // Only the page finishing stops the spinner.
        pagina.onPageFinished(act.web, MainActivity.INICIO)
        assertFalse(tirar.isRefreshing)
    }

    @Test
    fun enlacesPropiosAdentroYAjenosAfuera() {
        // Links to the app's own site and its www host stay in the WebView, so the method returns
        // false.
        assertFalse(pagina.shouldOverrideUrlLoading(act.web, pedido("https://cocina.example/menu")))
        assertFalse(pagina.shouldOverrideUrlLoading(act.web, pedido("https://www.cocina.example/x")))
        // A foreign link returns true and goes out as an ACTION_VIEW intent, leaving the WebView's
        // last load at INICIO.
        assertTrue(pagina.shouldOverrideUrlLoading(act.web, pedido("https://otro.example/")))
        val afuera = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, afuera.action)
        assertEquals("https://otro.example/", afuera.dataString)
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)
    }

    @Test
    fun sinConexionMuestraLaPaginaLocalYReintenta() {
        val error = object : WebResourceError() {
            // ERROR_HOST_LOOKUP is the error the WebView reports when the host cannot be resolved.
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        }
        // Una imagen o un script que falla no cambia la página.
        pagina.onReceivedError(act.web, pedido("https://cocina.example/foto.png", principal = false), error)
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)

        pagina.onReceivedError(act.web, pedido(MainActivity.INICIO), error)
        // A main-frame failure swaps in the bundled offline page.
        assertEquals("file:///android_asset/sin-conexion.html", web.lastLoadedUrl)
        // The offline page must call MickkyApp.reintentar(), which the bridge turns back into
        // loading INICIO.
        assertTrue(act.assets.open("sin-conexion.html").reader().readText().contains("MickkyApp.reintentar()"))
        (web.getJavascriptInterface("MickkyApp") as Puente).reintentar()
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)
    }

    @Test
    fun atrasNavegaLaHistoriaYSinHistoriaCierra() {
        // While there is history, back must go back once and must not finish the activity.
        web.setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(act.isFinishing)

        web.setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        // Without history, back finishes the activity.
        assertTrue(act.isFinishing)
    }

    @Test
    fun camaraSeConcedeConPermisoOSegunLaRespuesta() {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val microfono = Camara(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // A request for the microphone only is denied without asking.
        chrome.onPermissionRequest(microfono)
        assertEquals("negado", microfono.respuesta)

        // With CAMERA already granted, a video request is granted at once.
        app.grantPermissions(Manifest.permission.CAMERA)
        val conPermiso = Camara(video)
        chrome.onPermissionRequest(conPermiso)
        assertEquals("concedido", conPermiso.respuesta)

        // With CAMERA denied, the app must ask for exactly CAMERA and answer the page as the
        // dialog does, which the loop checks for both answers.
        app.denyPermissions(Manifest.permission.CAMERA)
        for (si in listOf(true, false)) {
            val pedida = Camara(video)
            chrome.onPermissionRequest(pedida)
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(act).lastRequestedPermission.requestedPermissions)
            responderPermisos(si)
            assertEquals(if (si) "concedido" else "negado", pedida.respuesta)
        }
    }

    @Test
    fun ubicacionSoloParaLaCocina() {
        val respuestas = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origen, si, _ -> respuestas[origen] = si }
        // Another origin gets false without the app asking.
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example", callback)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://cocina.example", callback)
        assertEquals(mapOf("https://otro.example" to false, "https://cocina.example" to true), respuestas)

        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://www.cocina.example", callback)
        // For the www host the permission is missing, so the answer waits until the dialog is
        // answered.
        assertEquals(null, respuestas["https://www.cocina.example"])
        responderPermisos(si = true)
        assertEquals(true, respuestas["https://www.cocina.example"])
    }

    @Test
    fun archivoElegidoVuelveALaPagina() {
        val recibidos = mutableListOf<List<Uri>?>()
        // Each callback value is recorded, with null kept as null, so the list shows every answer
        // the page received.
        val callback = ValueCallback<Array<Uri>?> { recibidos += it?.toList() }
        val selector = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val foto = Uri.parse("content://fotos/1")
        // Un selector nuevo cancela el pendiente; cancelar da null; elegir entrega el archivo.
        for ((resultado, datos) in listOf(null to null, Activity.RESULT_CANCELED to null, Activity.RESULT_OK to foto)) {
            // Returning true tells the WebView the app handles the picker and will call the
            // callback.
            assertTrue(chrome.onShowFileChooser(act.web, callback, selector))
            if (resultado == null) continue
            val abierto = shadowOf(act).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, abierto.action)
            // The result reaches the page through ShadowSelectorArchivos.parseResult, which turns
            // RESULT_OK with data into a one-element array.
            shadowOf(act).receiveResult(abierto, resultado, Intent().setData(datos))
        }
        // Expected results in order: null from the replaced picker, null from the cancel, and then
        // the photo.
        assertEquals(listOf(null, null, listOf(foto)), recibidos)
    }
}
