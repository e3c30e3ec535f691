/*
 * Holds an optional package snapshot and whether it is definitely expired.
 */
package com.zalvato.threeendapp.core

private data class ThreeEndDataPackageInspection(
    val snapshot: ThreeEndDataPackageSnapshot? = null,
    val definitelyExpired: Boolean = false,
)
