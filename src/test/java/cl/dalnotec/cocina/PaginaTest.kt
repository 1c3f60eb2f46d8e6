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
import org.junit.Assert.assertNull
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
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(act.web)

    init { shadowOf(Looper.getMainLooper()).idle() }

    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun falla(url: String, principal: Boolean) = web.webViewClient.onReceivedError(
        act.web, pedido(url, principal), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        })

    /** Lo que la página pide a la cámara; guarda la respuesta. */
    private class Camara(private val recursos: Array<String>) : PermissionRequest() {
        var concedido: Array<String>? = null
        var negado = false
        override fun getOrigin() = Uri.parse("https://cocina.example")
        override fun getResources() = recursos
        override fun grant(r: Array<String>) { concedido = r }
        override fun deny() { negado = true }
    }

    private class Ubicacion : GeolocationPermissions.Callback {
        var permitido: Boolean? = null
        override fun invoke(origin: String, allow: Boolean, retain: Boolean) { permitido = allow }
    }

    private class Archivos : ValueCallback<Array<Uri>> {
        var llamado = false
        var valor: Array<Uri>? = null
        override fun onReceiveValue(v: Array<Uri>?) { llamado = true; valor = v }
    }

    private val selector = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** Contesta el diálogo de permisos que abrió la app, como lo hace Android. */
    private fun responderPermisos(si: Boolean) {
        val dialogo = shadowOf(act).nextStartedActivityForResult.intent
        val nombres = shadowOf(act).lastRequestedPermission.requestedPermissions
        val respuesta = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nombres)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(nombres.size) { if (si) 0 else -1 })
        shadowOf(act).receiveResult(dialogo, Activity.RESULT_OK, respuesta)
    }

    private fun tocar(accion: Int, y: Float) =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), accion, 100f, y, 0)

    @Test
    fun tirarRecargaYLaRuedaParaAlTerminar() {
        val tirar = act.web.parent as SwipeRefreshLayout
        tirar.dispatchTouchEvent(tocar(MotionEvent.ACTION_DOWN, 10f))
        for (y in 50..1500 step 50) tirar.dispatchTouchEvent(tocar(MotionEvent.ACTION_MOVE, y.toFloat()))
        tirar.dispatchTouchEvent(tocar(MotionEvent.ACTION_UP, 1500f))
        // Robolectric no dibuja: la animación de la rueda, que al terminar avisa a la app, se termina a mano.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(tirar.getChildAt(1))
        assertEquals(1, web.reloadInvocations)
        assertTrue(tirar.isRefreshing)

        web.webViewClient.onPageFinished(act.web, MainActivity.INICIO)
        assertFalse(tirar.isRefreshing)
    }

    @Test
    fun enlacesPropiosAdentroYAjenosAfuera() {
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(act.web, pedido("https://cocina.example/menu")))
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(act.web, pedido("https://www.cocina.example/x")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(act.web, pedido("https://otro.example/")))
        val afuera = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, afuera.action)
        assertEquals("https://otro.example/", afuera.dataString)
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)
    }

    @Test
    fun sinConexionMuestraLaPaginaLocalYReintenta() {
        falla(MainActivity.INICIO, principal = true)
        assertEquals("file:///android_asset/sin-conexion.html", web.lastLoadedUrl)
        val pagina = act.assets.open("sin-conexion.html").bufferedReader().readText()
        assertTrue(pagina.contains("MickkyApp.reintentar()"))

        (web.getJavascriptInterface("MickkyApp") as Puente).reintentar()
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)
    }

    @Test
    fun atrasNavegaLaHistoriaYSinHistoriaCierra() {
        web.setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(act.isFinishing)

        web.setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun camaraSeConcedeConPermisoOSegunLaRespuesta() {
        val video = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        app.grantPermissions(Manifest.permission.CAMERA)
        val conPermiso = Camara(video)
        web.webChromeClient.onPermissionRequest(conPermiso)
        assertArrayEquals(video, conPermiso.concedido)

        app.denyPermissions(Manifest.permission.CAMERA)
        val aceptada = Camara(video)
        web.webChromeClient.onPermissionRequest(aceptada)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(act).lastRequestedPermission.requestedPermissions)
        responderPermisos(si = true)
        assertArrayEquals(video, aceptada.concedido)

        val rechazada = Camara(video)
        web.webChromeClient.onPermissionRequest(rechazada)
        responderPermisos(si = false)
        assertTrue(rechazada.negado)
    }

    @Test
    fun ubicacionParaLaCocinaSeConcedeOSePide() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val conPermiso = Ubicacion()
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://cocina.example", conPermiso)
        assertEquals(true, conPermiso.permitido)

        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val pedida = Ubicacion()
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://www.cocina.example", pedida)
        assertNull(pedida.permitido)
        responderPermisos(si = true)
        assertEquals(true, pedida.permitido)
    }

    @Test
    fun archivoElegidoVuelveALaPagina() {
        val callback = Archivos()
        assertTrue(web.webChromeClient.onShowFileChooser(act.web, callback, selector))
        val abierto = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, abierto.intent.action)

        val foto = Uri.parse("content://fotos/1")
        shadowOf(act).receiveResult(abierto.intent, Activity.RESULT_OK, Intent().setData(foto))
        assertArrayEquals(arrayOf(foto), callback.valor)
    }

    @Test
    fun lasPeticionesAjenasSeNiegan() {
        // Una imagen o un script que falla no cambia la página.
        falla("https://cocina.example/foto.png", principal = false)
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)

        val ajena = Ubicacion()
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://otro.example", ajena)
        assertEquals(false, ajena.permitido)

        val microfono = Camara(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        web.webChromeClient.onPermissionRequest(microfono)
        assertTrue(microfono.negado)
    }

    @Test
    fun selectorCanceladoOReemplazadoDaNull() {
        val primero = Archivos()
        web.webChromeClient.onShowFileChooser(act.web, primero, selector)
        val segundo = Archivos()
        web.webChromeClient.onShowFileChooser(act.web, segundo, selector)
        assertTrue(primero.llamado)
        assertNull(primero.valor)

        val abierto = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(abierto.intent, Activity.RESULT_CANCELED, null)
        assertTrue(segundo.llamado)
        assertNull(segundo.valor)
    }
}
