/*
 * Pins one profile by row key, save revision and content hash, plus display fields.
 */
package com.zalvato.threeendapp.core

data class ThreeEndJointProfileBinding(
    val rowKey: String,
    val saveRevision: Int,
    val contentHash: String,
    val displayName: String,
    val gender: String,
    val birthPlace: String,
)
