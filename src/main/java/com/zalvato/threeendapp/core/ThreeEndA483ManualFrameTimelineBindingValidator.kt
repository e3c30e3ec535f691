package com.zalvato.threeendapp.core

import java.security.MessageDigest
import org.json.JSONObject

object ThreeEndA483ManualFrameTimelineBindingValidator {
    const val PAYLOAD_FIELD = "a483ManualFrameTimelineBinding"

    /**
     * Returns the timeline basis hash of a FLAME2 payload: the SHA-256 of its flame2Timeline chunk
     * hashes in order, so ganzhi frames bind to exactly these minute entries.
     */
    fun validatePayload(payload: JSONObject): String {
        // The field's presence alone rejects the payload, whatever its value.
        if (payload.has(PAYLOAD_FIELD)) {
            throw IllegalArgumentException("data_package_a483_timeline_binding_unsupported")
        }
        val chunks = payload.getJSONObject("flame2Timeline").getJSONArray("chunkSha256")
        return MessageDigest.getInstance("SHA-256")
            .digest((0 until chunks.length()).joinToString("") { chunks.getString(it) }.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
