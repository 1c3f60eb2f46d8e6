package cl.dalnotec.cocina.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

/**
 * Reemplazo simple, para Robolectric, del servicio de credenciales del sistema
 * (android.credentials.CredentialManager), que en Robolectric nunca contesta. No es el
 * servicio de Google: a un pedido de "Sign in with Google" responde con una credencial de
 * Google cuyo token se arma con el client id del mismo pedido; si se le indica, contesta
 * como quien cierra el selector de cuentas, o con una credencial de otro tipo.
 * androidx.credentials y googleid son los de verdad. Registrado en robolectric.properties.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredenciales {

    enum class Respuesta { CUENTA, CIERRA_SELECTOR, OTRO_TIPO }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        when (respuesta) {
            Respuesta.CUENTA -> callback.onResult(GetCredentialResponse(cuentaDeGoogle(request)))
            Respuesta.CIERRA_SELECTOR ->
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED))
            Respuesta.OTRO_TIPO -> callback.onResult(GetCredentialResponse(Credential("cl.dalnotec.otro", Bundle())))
        }
    }

    /** La cuenta elegida, con un token para el client id que trae el pedido. */
    private fun cuentaDeGoogle(request: GetCredentialRequest): Credential {
        val opcion = request.credentialOptions.first {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        val clientId = GetSignInWithGoogleOption.createFrom(opcion.credentialRetrievalData).serverClientId
        val google = GoogleIdTokenCredential.Builder().setId(CORREO).setIdToken(tokenPara(clientId)).build()
        return Credential(google.type, google.data)
    }

    companion object {
        const val CORREO = "cocinero@cocina.example"

        /** Lo que contestan los pedidos desde ahora; empieza en CUENTA y queda hasta que se cambie. */
        @JvmStatic
        var respuesta = Respuesta.CUENTA

        /** Un token de identidad sin firma, con el client id como audiencia. */
        @JvmStatic
        fun tokenPara(clientId: String): String {
            val base64 = Base64.getUrlEncoder().withoutPadding()
            val partes = listOf(JSONObject().put("alg", "none"), JSONObject().put("aud", clientId).put("sub", CORREO))
            return partes.joinToString(".", postfix = ".") { base64.encodeToString(it.toString().toByteArray()) }
        }
    }
}
