/*
 * Accepts every key when no generation is kept; otherwise rejects keys prefixed "id:".
 */
package com.zalvato.threeendapp.core

internal class KeepGenerationFilter(
    private val keepGenerationId: String?,
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean =
        keepGenerationId == null || !key.startsWith("$keepGenerationId:")
}
