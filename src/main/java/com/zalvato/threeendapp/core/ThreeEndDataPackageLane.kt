/*
 * Names two cache lanes, each with its own cache file name, and checks that a package payload has
 * the shape its lane allows.
 */
package com.zalvato.threeendapp.core

internal enum class ThreeEndDataPackageLane(
    internal val cacheFileName: String,
) {
    REMINDER("data_package_v1.json"),
    FLAME2("flame2_package_v1.json");

    /**
     * Both lanes first need a payload object with an establishedReminders array; without either,
     * data_package_payload_fields_invalid is thrown before any lane rule runs.
     */
    internal fun validatePayload(value: ThreeEndDataPackage) {
        val payload = value.raw.optJSONObject("payload")
            ?: throw IllegalArgumentException("data_package_payload_fields_invalid")
        val reminders = payload.optJSONArray("establishedReminders")
            ?: throw IllegalArgumentException("data_package_payload_fields_invalid")
        when (this) {
            REMINDER -> {
                // REMINDER rejects a payload holding either flame2 key.
                if (payload.has("flame2") || payload.has("flame2Timeline")) {
                    throw IllegalArgumentException("data_package_lane_payload_invalid")
                }
            }

            // FLAME2 needs an empty reminders array and both flame2 and flame2Timeline keys.
            FLAME2 -> {
                if (
                    reminders.length() != 0 ||
                    !payload.has("flame2") ||
                    !payload.has("flame2Timeline")
                ) {
                    throw IllegalArgumentException("data_package_lane_payload_invalid")
                }
            }
        }
    }
}
