/*
 * Keeps the push token under the "fcm" key in a private preferences file; reading returns an empty
 * string until one is saved.
 */
package cl.dalnotec.cocina

import android.content.Context

object Preferencias {
    private const val ARCHIVO = "mickky"

    fun guardarToken(ctx: Context, t: String) =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit().putString("fcm", t).apply()

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).getString("fcm", "") ?: ""
}
