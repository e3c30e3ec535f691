/*
 * Immutable record of one user's access application, with nullable id, timestamps, reviewer and
 * note.
 */
package com.zalvato.threeendapp.core

data class ThreeEndAccessApplication(
    val applicationId: String?,
    val userId: String,
    val state: String,
    val submittedAt: String?,
    val reviewedAt: String?,
    val reviewerId: String?,
    val note: String?,
    val legacyCompatibility: Boolean,
)
