/*
 * Keeps one process-wide trust set, loaded from the app's raw resource on the first install; until
 * then, lookups see an empty set that knows no key.
 */
package com.zalvato.threeendapp.core

import android.content.Context

/** App-injected lifecycle owner for pinned data-package signing keys. */
object ThreeEndDataPackageTrust {
    @Volatile
    private var installed: ThreeEndDataPackageTrustSet? = null
    private val EMPTY = object : ThreeEndDataPackageTrustSet {
        override fun publicKeyDer(signingKeyId: String): ByteArray? = null
    }

    fun install(context: Context) {
        // Unlocked fast path; the volatile field and the recheck inside synchronized keep one
        // resource instance when threads race.
        if (installed != null) {
            return
        }
        synchronized(this) {
            if (installed == null) {
                installed = ThreeEndDataPackageTrustResource(context.applicationContext)
            }
        }
    }

    fun current(): ThreeEndDataPackageTrustSet = installed ?: EMPTY

    /**
     * Null before install or when the resource is another type.
     */
    fun digest(): String? = (installed as? ThreeEndDataPackageTrustResource)?.digest
}
