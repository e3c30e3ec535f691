/*
 * Reads the trust JSON from a raw resource found by name at construction, parses it into keys, and
 * hands out copies by key id.
 */
package com.zalvato.threeendapp.core

import android.content.Context

class ThreeEndDataPackageTrustResource(
    context: Context,
) : ThreeEndDataPackageTrustSet {
    private val rawText = runCatching {
        val id = context.resources.getIdentifier(
            "three_end_data_package_trust",
            "raw",
            context.packageName,
        )
        // getIdentifier gives 0 when no such resource exists, leaving rawText null and the key map
        // empty.
        if (id == 0) {
            null
        } else {
            context.resources.openRawResource(id)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }
    }.getOrNull()

    private val keys = runCatching {
        rawText?.let(ThreeEndDataPackageTrustJson::parse) ?: emptyMap()
    }.getOrDefault(emptyMap())
    /**
     * Hashes the raw text only when some key parsed, so a missing resource or any failed entry
     * leaves it null.
     */
    val digest: String? = rawText
        ?.takeIf { keys.isNotEmpty() }
        ?.let(ThreeEndReminderVerifiedContentMemo.Companion::sha256)

    override fun publicKeyDer(signingKeyId: String): ByteArray? =
        keys[signingKeyId]?.copyOf()
}
