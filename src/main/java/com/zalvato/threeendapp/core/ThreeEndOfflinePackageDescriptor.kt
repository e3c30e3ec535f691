/*
 * Carries the fields ThreeEndOfflinePackagePolicy checks for one stored package.
 */
package com.zalvato.threeendapp.core

data class ThreeEndOfflinePackageDescriptor(
    val authority: ThreeEndAPackageAuthority,
    val permissionLevel: String,
    val validUntil: String,
)
