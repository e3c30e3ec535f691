/*
 * Matches keys that start with the generation id plus a colon, so "g1:3" matches "g1".
 */
package com.zalvato.threeendapp.core

internal class GenerationPrefixFilter(
    private val generationId: String,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("$generationId:")
}
