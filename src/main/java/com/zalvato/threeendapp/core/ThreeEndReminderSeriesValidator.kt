/*
 * Turns the JSON of a reminder series into checked values in two stages. validateManifest parses
 * the manifest for one user and rejects a bad fragment count, indexes, time window or contentHash.
 * validateComplete then checks each fragment against its descriptor and the manifest's fields. The
 * store calls both, first on the staging directory and later on the active slot. Each failure
 * throws IllegalArgumentException with a reminder_package_series_* message, and hashes are
 * compared through sameHash.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * A reminder series is a manifest and its fragments; each fragment is one reminder data package
 * with its binding. The manifest's contentHash is the sha256 of its canonical fields (sorted,
 * without contentHash); each fragment descriptor names the packageId and contentHash of its
 * package, and every package must pass ThreeEndAPackageAuthorityValidator for the manifest's
 * binding.
 */
object ThreeEndReminderSeriesValidator {
    /**
     * Accepts exactly 64 lowercase hex digits, so an uppercase hash fails here even though
     * sameHash ignores case.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")
    /**
     * A manifest with more than 32 fragments, or with none, is rejected.
     */
    private const val MAX_FRAGMENTS = 32

    fun validateManifest(raw: JSONObject, expectedUserId: String): ThreeEndReminderSeriesManifest {
        val fragments = raw.getJSONArray("fragments")
        val manifest = ThreeEndReminderSeriesManifest(
            raw = raw,
            seriesId = raw.getString("seriesId"),
            userId = raw.getString("userId"),
            applicationId = raw.getString("applicationId"),
            infoRevision = raw.getInt("infoRevision"),
            infoHash = raw.getString("infoHash"),
            infoSchemaVersion = raw.getString("infoSchemaVersion"),
            infoSchemaHash = raw.getString("infoSchemaHash"),
            informationNumber = raw.getString("informationNumber"),
            ruleVersion = raw.getString("ruleVersion"),
            engineVersion = raw.getString("engineVersion"),
            dataVersion = raw.getString("dataVersion"),
            ruleSourceAuthority = raw.getString("ruleSourceAuthority"),
            ruleSourceDigest = raw.getString("ruleSourceDigest"),
            catalogHash = raw.getString("catalogHash"),
            configHash = raw.getString("configHash"),
            locationHash = raw.getString("locationHash"),
            generatedAt = raw.getString("generatedAt"),
            validUntil = raw.getString("validUntil"),
            fragments = (0 until fragments.length()).map { index ->
                val item = fragments.getJSONObject(index)
                ThreeEndReminderSeriesFragmentDescriptor(
                    index = item.getInt("index"),
                    windowStartSystemMillis = item.getLong("windowStartSystemMillis"),
                    windowEndInclusiveSystemMillis = item.getLong("windowEndInclusiveSystemMillis"),
                    eventCount = item.getInt("eventCount"),
                    packageId = item.getString("packageId"),
                    contentHash = item.getString("contentHash"),
                )
            },
            contentHash = raw.getString("contentHash"),
        )
        require(manifest.userId == expectedUserId) { "reminder_package_series_user_mismatch" }
        require(manifest.fragments.size in 1..MAX_FRAGMENTS) { "reminder_package_series_fragment_count_invalid" }
        // Descriptors must be listed in order with index equal to position, 0 through size-1, and
        // each must carry a valid hash.
        require(manifest.fragments.withIndex().all { (i, it) -> it.index == i && HASH.matches(it.contentHash) }) {
            "reminder_package_series_fragment_index_invalid"
        }
        // generatedAt must be strictly earlier than validUntil; equal times are rejected.
        require(OffsetDateTime.parse(manifest.generatedAt).isBefore(OffsetDateTime.parse(manifest.validUntil))) {
            "reminder_package_series_window_invalid"
        }
        // The hash is recomputed from the raw manifest without its contentHash key, so any edited
        // field changes it.
        require(HASH.matches(manifest.contentHash) && sameHash(manifest.contentHash, canonicalHash(raw, "contentHash"))) {
            "reminder_package_series_manifest_hash_mismatch"
        }
        return manifest
    }

    /** Reads a fragment response: `{index, package, binding}`. */
    fun fragment(raw: JSONObject): ThreeEndReminderSeriesFragment {
        // The binding is optional at parse time; validateComplete requires it later.
        val pkg = raw.getJSONObject("package")
        return ThreeEndReminderSeriesFragment(
            rawResponse = raw,
            index = raw.getInt("index"),
            dataPackage = ThreeEndDataPackageStore.parse(pkg, raw.optJSONObject("binding")),
        )
    }

    fun validateComplete(
        manifest: ThreeEndReminderSeriesManifest,
        fragments: List<ThreeEndReminderSeriesFragment>,
        legacy: Boolean = false,
    ): ThreeEndReminderSeries {
        // Checked first so that indexing fragments by the manifest's positions cannot go out of
        // range.
        require(fragments.size == manifest.fragments.size) { "reminder_package_series_fragment_count_invalid" }
        manifest.fragments.forEachIndexed { index, descriptor ->
            val fragment = fragments[index]
            val dataPackage = fragment.dataPackage
            require(fragment.index == index) { "reminder_package_series_fragment_index_invalid" }
            require(dataPackage.packageId == descriptor.packageId && sameHash(dataPackage.contentHash, descriptor.contentHash)) {
                "reminder_package_series_fragment_mismatch"
            }
            // A fragment without a binding throws here, before the authority check runs.
            val binding = requireNotNull(dataPackage.bindingRaw) { "established_reminder_package_binding_required" }
            val authority = ThreeEndAPackageAuthorityValidator.validate(dataPackage.raw, binding, manifest.userId)
            // The authority's values and the package's generatedAt and validUntil must match the
            // manifest exactly, so all fragments share one info revision and validity window.
            require(
                authority.applicationId == manifest.applicationId &&
                    authority.infoRevision == manifest.infoRevision &&
                    sameHash(authority.infoHash, manifest.infoHash) &&
                    authority.informationNumber == manifest.informationNumber &&
                    authority.dataVersion == manifest.dataVersion &&
                    dataPackage.generatedAt == manifest.generatedAt &&
                    dataPackage.validUntil == manifest.validUntil,
            ) { "reminder_package_series_binding_mismatch" }
            ThreeEndDataPackageLane.REMINDER.validatePayload(dataPackage)
            // The legacy flag only chooses the reminder validator. It is also recorded as
            // legacyProvenance on the result.
            val reminders = if (legacy) {
                ThreeEndEstablishedReminderValidator.validateLegacyCompatible(dataPackage, manifest.userId, manifest.applicationId)
            } else {
                ThreeEndEstablishedReminderValidator.validate(dataPackage, manifest.userId, manifest.applicationId)
            }
            // The reminder count must equal the descriptor's eventCount.
            require(reminders.size == descriptor.eventCount) { "reminder_package_series_event_count_mismatch" }
        }
        return ThreeEndReminderSeries(manifest, fragments, legacyProvenance = legacy)
    }

    /** Hashes compared ignoring case, in constant time. */
    fun sameHash(left: String, right: String): Boolean =
        MessageDigest.isEqual(left.lowercase().toByteArray(Charsets.US_ASCII), right.lowercase().toByteArray(Charsets.US_ASCII))

    /**
     * Sorts the top-level keys except excluded, writes each as key=value, joins them with U+001F,
     * and returns the SHA-256 as lowercase hex. Example: {"b":1,"a":"x","contentHash":…} hashes
     * the text "a=x␟b=1". Nested values appear as JSONObject renders them.
     */
    internal fun canonicalHash(root: JSONObject, excluded: String): String =
        MessageDigest.getInstance("SHA-256").digest(
            root.keys().asSequence().filter { it != excluded }.sorted()
                .joinToString("\u001f") { "$it=${root.get(it)}" }
                .toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }
}
