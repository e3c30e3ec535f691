/*
 * Reads one directory page through the gateway for a fixed session, passing the cursor on
 * unchanged, null included, together with a constant 100.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndProfileGateway
import com.zalvato.threeendapp.core.ThreeEndSession
import org.json.JSONObject

internal class ProfileDirectoryPageReader(
    private val gateway: ThreeEndProfileGateway,
    private val session: ThreeEndSession
) : (String?) -> JSONObject {
    override fun invoke(cursor: String?): JSONObject = gateway.profileDirectoryPage(
        session,
        100,
        cursor
    )
}
