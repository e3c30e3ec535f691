/*
 * Immutable result of one sync: access level, an optional package and account, a user notice, and
 * cache, server-availability and offline-usability flags.
 */
package com.zalvato.threeendapp.core

data class ThreeEndSyncState(
    val accessLevel: AccessLevel,
    val packageData: ThreeEndDataPackage?,
    val account: ThreeEndAccountStatus?,
    val notice: String,
    val fromCache: Boolean,
    val serverUnavailable: Boolean = false,
    val offlinePackageUsable: Boolean = false,
)
