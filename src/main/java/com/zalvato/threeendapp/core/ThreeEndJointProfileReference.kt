/*
 * Identifies a profile by row key, revision and hash, with no display fields.
 */
package com.zalvato.threeendapp.core

data class ThreeEndJointProfileReference(
    val rowKey: String,
    val saveRevision: Int,
    val contentHash: String,
)
