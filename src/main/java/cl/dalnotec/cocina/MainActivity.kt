package cl.dalnotec.cocina

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        const val INICIO = "https://www.cocina.example/cocina/?app=android"

        // Solo estos sitios se muestran dentro de la app. Cualquier otro
        // se abre afuera, en el navegador.
        private val PROPIOS = setOf("cocina.example", "www.cocina.example")

        /** Una notificación puede traer una dirección para abrir; se acepta solo si es de la cocina. */
        private fun urlSegura(u: String?): String? {
            if (u.isNullOrBlank()) return null
            val uri = try { Uri.parse(u) } catch (e: Exception) { return null }
            val host = uri.host?.lowercase() ?: return null
            val propia = uri.scheme == "https" && uri.userInfo == null &&
                PROPIOS.any { host == it || host.endsWith(".$it") }
            return if (propia) u else null
        }
    }

    lateinit var web: WebView
    private lateinit var tirar: SwipeRefreshLayout
    private var permisoCamara: PermissionRequest? = null
    private var permisoUbicacion: Pair<String, GeolocationPermissions.Callback>? = null
    private var archivos: ValueCallback<Array<Uri>>? = null

    /**
     * There is one pending slot, cleared after every answer.
     */
    private val pedirCamara = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        permisoCamara?.let { if (ok) it.grant(it.resources) else it.deny() }
        permisoCamara = null
    }

    /**
     * The result is ignored; if denied, notifications simply stay off.
     */
    private val pedirAvisos = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val pedirUbicacion = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        val ok = permisos.values.any { it }
        permisoUbicacion?.let { (origin, callback) -> callback.invoke(origin, ok, false) }
        permisoUbicacion = null
    }

    /**
     * parseResult gives null on cancel, which still releases the callback.
     */
    private val elegirArchivo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        archivos?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        )
        archivos = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Avisos.crearCanal(this)

        web = WebView(this)
        // Deslizar desde arriba vuelve a cargar (pull-to-refresh), como una app.
        tirar = SwipeRefreshLayout(this).apply {
            addView(web)
            setOnRefreshListener { web.reload() }
            // Que el deslizar no estorbe cuando estás navegando la página.
            setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        }
        setContentView(tirar)

        // Fondo oscuro de la cocina.
        val fondo = 0xFF14213D.toInt()
        tirar.setBackgroundColor(fondo)
        // Apartarse de los bordes y de la cámara frontal (notch).
        ViewCompat.setOnApplyWindowInsetsListener(tirar) { v, insets ->
            val barras = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            // The IME is included, so the keyboard pushes the page up instead of covering it.
            v.setPadding(barras.left, barras.top, barras.right, barras.bottom)
            // Consumed here so the WebView does not pad for the same insets again.
            WindowInsetsCompat.CONSUMED
        }
        // Iconos claros sobre el fondo oscuro.
        WindowInsetsControllerCompat(window, tirar).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true // la página guarda sus datos entre recargas
            databaseEnabled = true
            setGeolocationEnabled(true)
            // Lets media start without a tap.
            mediaPlaybackRequiresUserGesture = false
            // Identificar a la app ante el sitio.
            userAgentString = "$userAgentString TerrorCocina/${BuildConfigInfo.version(this@MainActivity)}"
        }

        // Puente: por él el sitio le habla a la app.
        web.addJavascriptInterface(Puente(this), "MickkyApp")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Only exact PROPIOS hosts stay inside, so subdomains open outside. If no app can
                // open the link, the tap is silently dropped.
                if (url.scheme == "https" && url.host in PROPIOS) return false // navega en la app
                try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (e: Exception) {}
                return true
            }

            // Al terminar de cargar, apagar la rueda del pull-to-refresh.
            override fun onPageFinished(view: WebView, url: String?) { tirar.isRefreshing = false }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page is replaced; failed images or scripts are left alone.
                if (request.isForMainFrame) view.loadUrl("file:///android_asset/sin-conexion.html")
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // La cámara se pide al sistema cuando la página quiere grabar.
            override fun onPermissionRequest(request: PermissionRequest) {
                // permisoCamara is only touched on the main thread, same as the result callback.
                runOnUiThread {
                    if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.deny(); return@runOnUiThread
                    }
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(request.resources)
                    } else {
                        permisoCamara = request
                        pedirCamara.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            // La ubicación se pide al sistema, solo para los sitios propios.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // An origin with no host also falls here and is denied.
                if (Uri.parse(origin).host !in PROPIOS) { callback.invoke(origin, false, false); return }
                val permitido = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (permitido) {
                    callback.invoke(origin, true, false)
                } else {
                    permisoUbicacion = origin to callback
                    pedirUbicacion.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                }
            }

            // Elegir archivos para subir a la página.
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // The WebView expects every chooser callback to be answered once, so a pending one
                // is cancelled with null before it is replaced.
                archivos?.onReceiveValue(null)
                archivos = callback
                return try {
                    elegirArchivo.launch(params.createIntent())
                    true
                } catch (e: Exception) { archivos = null; false }
            }
        }

        // Botón atrás: navega historial antes de salir de la app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no page history left, back closes the activity.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // En Android 13+ hay que pedir permiso para mostrar avisos.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pedirAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        prepararAvisos()

        // After recreation the saved history is restored, and the intent's "url" is not read
        // again.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            // The first load is posted to the view's queue, so it runs after onCreate finishes.
            web.post {
                // Si se abrió tocando un aviso, ir directo a la página que apuntaba.
                val destino = urlSegura(intent?.getStringExtra("url")) ?: INICIO
                web.loadUrl(destino)
            }
        }
    }

    // La app ya estaba abierta y se toca otro aviso: ir a esa página.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        urlSegura(intent.getStringExtra("url"))?.let { web.loadUrl(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    /** Conecta con Firebase y le pasa el token de aviso a la página. */
    private fun prepararAvisos() {
        // Without a configured FirebaseApp, FirebaseMessaging.getInstance() would throw, so
        // notifications are skipped.
        if (FirebaseApp.getApps(this).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Preferencias.guardarToken(this, token)
            avisarPagina("mickkyPush", token)
        }
    }

    /** Avisa a la página de algo que pasó aquí (un token, un error de Google). */
    fun avisarPagina(funcion: String, valor: String) {
        runOnUiThread {
            // quote() turns valor into a JS string literal, but funcion is inserted as is, so
            // callers must pass a plain identifier. If the page has not defined it, nothing runs.
            web.evaluateJavascript("window.$funcion && window.$funcion(${JSONObject.quote(valor)})", null)
        }
    }

    /**
     * This loads INICIO instead of calling reload(), because after an error the current page is
     * the local asset.
     */
    fun reintentar() = runOnUiThread { web.loadUrl(INICIO) }

    /**
     * Abre el selector de cuenta de Google del celular. Si eliges una, se pasa
     * el token a la página.
     */
    fun entrarGoogle(clientId: String) {
        // getCredential suspends while the picker is open. lifecycleScope cancels it if the
        // activity is destroyed.
        lifecycleScope.launch {
            try {
                val opcion = GetSignInWithGoogleOption.Builder(clientId).build()
                val solicitud = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
                val respuesta = CredentialManager.create(this@MainActivity)
                    .getCredential(this@MainActivity, solicitud)

                val credencial = respuesta.credential
                // Only a Google ID token credential is accepted; any other type reports an error.
                if (credencial is CustomCredential &&
                    credencial.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    avisarPagina("mickkyGoogle", GoogleIdTokenCredential.createFrom(credencial.data).idToken)
                } else {
                    avisarPagina("mickkyGoogleError", "No se pudo leer tu cuenta de Google.")
                }
            } catch (e: Exception) {
                // Si la persona cerró el selector, se avisa a la página sin mensaje de error.
                val cancelo = e.javaClass.simpleName.contains("Cancel")
                avisarPagina("mickkyGoogleError", if (cancelo) "" else "No se pudo entrar con Google. Intenta de nuevo.")
            }
        }
    }

    /**
     * Abre los ajustes de la app para que la persona vuelva a encender los avisos.
     */
    fun abrirAjustesAvisos() {
        // This settings screen exists only on Android 8+. Where it fails, the app details screen
        // opens instead.
        val ir = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try {
            startActivity(ir)
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }
}
