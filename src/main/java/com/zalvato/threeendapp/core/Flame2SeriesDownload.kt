/*
 * Holds a Flame2 series fetch result with an optional manifest, legacy package and preverified
 * blocks.
 */
package com.zalvato.threeendapp.core

internal data class Flame2SeriesDownload(
    val manifest: ThreeEndFlame2SeriesManifest? = null,
    val legacyPackage: ThreeEndDataPackage? = null,
    val downloaded: Boolean,
    val preverified: ThreeEndFlame2PreverifiedBlocks? = null
)
