/*
 * Groups the account, energy and profile gateways behind one interface and publishes the fixed
 * schema version and hash constants.
 */
package com.zalvato.threeendapp.core

interface ThreeEndDataGateway {
    val account: ThreeEndAccountGateway

    val energy: ThreeEndEnergyGateway

    val profile: ThreeEndProfileGateway

    companion object {
        const val MY_INFO_SCHEMA_VERSION = "distribution-profile-v5"
        const val MY_INFO_SCHEMA_HASH = "5518a0025b090b11b6b325ff957e652a1dd12dddf324fdbd351e28d69c019bcc"
    }
}
