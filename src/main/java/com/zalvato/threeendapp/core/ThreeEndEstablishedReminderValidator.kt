/*
 * Turns a data package's established reminder array into reminder objects and fails with
 * IllegalArgumentException on the first rule an item breaks. Package checks come first: the user,
 * the application and a non-blank information number from the binding. Each item is then built
 * from the package's user, application, number, revision and hash plus its own times, text and
 * provenance. After that the item is checked for provenance, time order, package validity and
 * content hash. The two public entry points differ only in whether items whose provenance fields
 * are all null skip the provenance check.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Reads payload.establishedReminders of a reminder package. Each reminder must belong to the
 * package's user, application and information revision, keep alarmAt <= targetAt <= effectUntil,
 * and carry its own contentHash (sha256 of its canonical fields). Strict validation also requires
 * the current provenance; validateLegacyCompatible lets reminders without provenance through.
 */
object ThreeEndEstablishedReminderValidator {
    /**
     * Accepts exactly 64 lowercase hex characters, the same form contentHash produces with %02x.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")
    /**
     * An item with all five of these null or absent counts as legacy.
     */
    private val PROVENANCE_FIELDS = listOf("sourceStandard", "engineId", "presentationProfileId", "profileVersion", "profileHash")

    fun validate(
        dataPackage: ThreeEndDataPackage,
        expectedUserId: String,
        expectedApplicationId: String,
    ): List<ThreeEndEstablishedReminder> = read(dataPackage, expectedUserId, expectedApplicationId, allowLegacy = false)

    fun validateLegacyCompatible(
        dataPackage: ThreeEndDataPackage,
        expectedUserId: String,
        expectedApplicationId: String,
    ): List<ThreeEndEstablishedReminder> = read(dataPackage, expectedUserId, expectedApplicationId, allowLegacy = true)

    private fun read(
        dataPackage: ThreeEndDataPackage,
        expectedUserId: String,
        expectedApplicationId: String,
        allowLegacy: Boolean,
    ): List<ThreeEndEstablishedReminder> {
        require(dataPackage.userId == expectedUserId) { "established_reminder_user_mismatch" }
        require(dataPackage.applicationId == expectedApplicationId) { "established_reminder_application_mismatch" }
        // A null bindingRaw or a missing key gives an empty string, which the next require
        // rejects.
        val informationNumber = dataPackage.bindingRaw?.optString("informationNumber").orEmpty()
        require(informationNumber.isNotBlank()) { "established_reminder_package_binding_required" }
        // A missing payload or array throws JSONException instead of an argument error.
        val array = dataPackage.raw.getJSONObject("payload").getJSONArray("establishedReminders")
        val validUntil = OffsetDateTime.parse(dataPackage.validUntil)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // isNull is true for both absent keys and explicit nulls, so an item that leaves the
            // fields out counts as legacy too.
            val legacy = PROVENANCE_FIELDS.all { item.isNull(it) }
            val reminder = ThreeEndEstablishedReminder(
                eventId = item.getString("eventId").also { require(it.isNotBlank()) { "established_reminder_event_invalid" } },
                userId = dataPackage.userId,
                applicationId = dataPackage.applicationId,
                informationNumber = informationNumber,
                infoRevision = dataPackage.infoRevision,
                infoHash = dataPackage.infoHash,
                alarmAt = OffsetDateTime.parse(item.getString("alarmAt")),
                targetAt = OffsetDateTime.parse(item.getString("targetAt")),
                effectUntil = OffsetDateTime.parse(item.getString("effectUntil")),
                title = item.getString("title"),
                body = item.getString("body"),
                contentHash = item.getString("contentHash"),
                sourceStandard = item.optText("sourceStandard"),
                engineId = item.optText("engineId"),
                presentationProfileId = item.optText("presentationProfileId"),
                profileVersion = if (item.isNull("profileVersion")) null else item.getInt("profileVersion"),
                profileHash = item.optText("profileHash"),
                packageId = dataPackage.packageId,
            )
            // The provenance policy runs unless the item is legacy and legacy is allowed; strict
            // validate checks every item.
            if (!legacy || !allowLegacy) {
                require(
                    ThreeEndReminderProvenancePolicy.accepts(
                        reminder.sourceStandard,
                        reminder.engineId,
                        reminder.presentationProfileId,
                        reminder.profileVersion,
                        reminder.profileHash,
                    ),
                ) { "established_reminder_provenance_required" }
            }
            // Equal times pass: alarmAt, targetAt and effectUntil all at 09:00 are accepted, while
            // targetAt one second before alarmAt is rejected.
            require(!reminder.alarmAt.isAfter(reminder.targetAt) && !reminder.targetAt.isAfter(reminder.effectUntil)) {
                "established_reminder_time_order_invalid"
            }
            // Only alarmAt is compared with the package's validUntil, so targetAt and effectUntil
            // may fall after it.
            require(!reminder.alarmAt.isAfter(validUntil)) { "established_reminder_outside_package" }
            // The hash is recomputed from the raw JSON item, not from the parsed reminder, so any
            // extra key in the item changes the expected value.
            require(HASH.matches(reminder.contentHash) && reminder.contentHash == contentHash(item)) {
                "established_reminder_content_hash_mismatch"
            }
            reminder
        }
    }

    /** sha256 over the reminder's fields, sorted by name, without contentHash itself. */
    internal fun contentHash(item: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(
            item.keys().asSequence().filter { it != "contentHash" }.sorted()
                .joinToString("\u001f") { "$it=${item.get(it)}" }
                .toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }

    /**
     * Returns null for an absent or JSON-null field; getString then reads any other value.
     */
    private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else getString(name)
}
