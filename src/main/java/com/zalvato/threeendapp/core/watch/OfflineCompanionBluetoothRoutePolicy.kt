/*
 * Picks an address. Uppercasing happens before the match, so lowercase hex passes. The advertised
 * address wins when it is a colon-separated six-byte address other than the masked one; otherwise
 * the trimmed, uppercased existing address is returned, possibly empty.
 */
package com.zalvato.threeendapp.core.watch

object OfflineCompanionBluetoothRoutePolicy {
    private val publicAddress = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")
    private const val privacyMaskedAddress = "02:00:00:00:00:00"

    fun mergeAddress(advertised: String, existing: String = ""): String {
        val advertisedAddress = advertised.trim().uppercase()
        if (publicAddress.matches(advertisedAddress) && advertisedAddress != privacyMaskedAddress) {
            return advertisedAddress
        }
        return existing.trim().uppercase()
    }
}
