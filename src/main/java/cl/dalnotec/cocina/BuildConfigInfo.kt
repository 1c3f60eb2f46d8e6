package cl.dalnotec.cocina

import android.content.Context

/** Acceso a la versión del APK (vía packageManager). */
object BuildConfigInfo {
    /**
     * Falls back to "1" when versionName is null or the lookup fails.
     */
    fun version(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1"
    } catch (e: Exception) { "1" }
}
