/*
 * Posts a high-priority, call-category local notification that plays the bundled ringtone,
 * vibrates, and opens MainActivity when tapped. mostrar calls crearCanal first so the channel
 * exists before notify. On API 26+ the channel's sound and vibration apply; on older versions the
 * builder's sound, vibration and priority do. The label, or the title when the label is null, is
 * hashed into both the notification id and the PendingIntent request code, so a later post with
 * the same key replaces the earlier one.
 */
package cl.dalnotec.cocina

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notificación local "tipo llamada" con timbre custom (res/raw/timbre)
 * y vibración propia. Canal en API 26+; en versiones anteriores se usa
 * prioridad máxima con el mismo sonido y vibración.
 */
object Avisos {

    const val CANAL = "avisos_terror"

    fun crearCanal(ctx: Context) {
        // Channels exist only from API 26, so earlier versions skip channel setup entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val sonido = Uri.parse("android.resource://${ctx.packageName}/${R.raw.timbre}")
        val ch = NotificationChannel(CANAL, ctx.getString(R.string.canal_avisos), NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.canal_avisos_desc)
            setSound(sonido, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
            // Timings are in milliseconds, alternating off and on: no delay, buzz 400, pause 200,
            // buzz 400, pause 200, buzz 600. The builder repeats this pattern for pre-26 devices.
            vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableLights(true)
        }
        // Re-creating an existing channel id keeps the sound and vibration it was first created
        // with.
        nm.createNotificationChannel(ch)
    }

    fun mostrar(ctx: Context, titulo: String, cuerpo: String, url: String?, etiqueta: String?) {
        crearCanal(ctx)
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A null or blank url adds no "url" extra to the intent.
            if (!url.isNullOrBlank()) putExtra("url", url)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code,
        // so tapping an older notification with the same key opens the newest url.
        val pi = PendingIntent.getActivity(ctx, (etiqueta ?: titulo).hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val sonido = Uri.parse("android.resource://${ctx.packageName}/${R.raw.timbre}")

        val n = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setColor(0xFFE8572A.toInt())
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(sonido)
            .setVibrate(longArrayOf(0, 400, 200, 400, 200, 600))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify((etiqueta ?: titulo).hashCode(), n)
        } catch (e: SecurityException) { /* sin permiso de notificaciones */ }
    }
}
