/*
 * Lane availability counts as usable only when validUntil, applicationId and permissionLevel are
 * all non-null.
 */
package com.zalvato.threeendapp.core

data class ThreeEndOfflineLaneAvailability(
    val validUntil: String? = null,
    val applicationId: String? = null,
    val permissionLevel: String? = null,
) {
    val usable: Boolean
        get() = validUntil != null && applicationId != null && permissionLevel != null
}
