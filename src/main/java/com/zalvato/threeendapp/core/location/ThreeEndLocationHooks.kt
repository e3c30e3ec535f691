/*
 * Holds settable callbacks for a manual location fix and for opening settings; the static wrappers
 * call them and swallow any exception they throw.
 */
package com.zalvato.threeendapp.core.location

import android.content.Context
import android.location.Location

object ThreeEndLocationHooks {
    @Volatile
    var onManualFix: ((Context, Location) -> Unit)? = null

    @Volatile
    var onOpenSettings: ((Context) -> Unit)? = null

    @JvmStatic
    fun manualFix(context: Context, location: Location) {
        runCatching {
            // The hook receives the application context, not the caller's context.
            onManualFix?.invoke(context.applicationContext, location)
        }
    }

    @JvmStatic
    fun openSettings(context: Context): Boolean {
        // Returns false when no hook is set, and true only if the hook ran without throwing;
        // unlike manualFix, this passes the caller's context unchanged.
        val hook = onOpenSettings ?: return false
        return runCatching {
            hook.invoke(context)
        }.isSuccess
    }
}
