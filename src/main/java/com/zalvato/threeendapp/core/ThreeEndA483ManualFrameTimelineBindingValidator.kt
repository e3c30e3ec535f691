package com.zalvato.threeendapp.core

import org.json.JSONObject

object ThreeEndA483ManualFrameTimelineBindingValidator {
    const val PAYLOAD_FIELD = "a483ManualFrameTimelineBinding"

    fun validatePayload(payload: JSONObject): String? {
        // The field's presence alone rejects the payload, whatever its value; null means no error.
        if (payload.has(PAYLOAD_FIELD)) {
            throw IllegalArgumentException("data_package_a483_timeline_binding_unsupported")
        }
        return null
    }
}
