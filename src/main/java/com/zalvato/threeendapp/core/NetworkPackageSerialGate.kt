package com.zalvato.threeendapp.core

/**
 * Shared lock that serializes production package requests.
 */
internal object NetworkPackageSerialGate {
    /**
     * Requests that synchronize on this instance run one at a time.
     */
    val lock = Any()
}
