package cl.dalnotec.cocina

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Recibe los avisos y los muestra. */
class Mensajes : FirebaseMessagingService() {

    override fun onMessageReceived(m: RemoteMessage) {
        // Primero se usa lo que viene en "data";
        // si no está, se usa el aviso del sistema.
        val data = m.data
        // "data" fields win over the system notification, with a fixed title if both are missing.
        val titulo = data["titulo"] ?: m.notification?.title ?: "Terror Cocina"
        val cuerpo = data["cuerpo"] ?: m.notification?.body ?: ""
        // url and etiqueta may be null.
        Avisos.mostrar(this, titulo, cuerpo, data["url"], data["etiqueta"])
    }

    // El token cambia; se guarda el nuevo.
    override fun onNewToken(token: String) {
        // This is only stored; the page gets a token on the next prepararAvisos.
        Preferencias.guardarToken(this, token)
    }
}
