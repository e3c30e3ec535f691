/*
 * Bundles the network account, profile and energy gateways, each built once from the same context
 * at construction.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class NetworkThreeEndDataGateway(context: Context) : ThreeEndDataGateway {
    override val account: ThreeEndAccountGateway = NetworkAccountGateway(context)
    override val profile: ThreeEndProfileGateway = NetworkProfileGateway(context)
    override val energy: ThreeEndEnergyGateway = NetworkEnergyGateway(context)
}
