package cl.dalnotec.cocina.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Reemplazo simple, para Robolectric, de la parte del motor del WebView que lee lo que
 * devolvió el selector de archivos: Robolectric no trae ese motor y parseResult fallaría.
 * Registrado en src/test/resources/robolectric.properties.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowSelectorArchivos {
    companion object {
        /** El archivo elegido, o null si se canceló. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
