package com.zalvato.threeendapp.core

/**
 * Pins one packed (gzip) fragment by its byte length and SHA-256, so staged bytes can be trusted
 * without inflating them.
 */
data class ThreeEndGanzhiFramePackedPin(
    val index: Int,
    val packedSha256: String,
    val packedLength: Int,
)
