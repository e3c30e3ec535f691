/*
 * Validates a profile directory JSON payload into typed rows and derives archive and authority
 * decisions from them. parse walks the items array in order. For each summary it checks the
 * required fields and rejects duplicate row keys. It then matches the summary to exactly one of
 * three role shapes (primary, joint slot, ordinary), whose labels, slots and capability flags must
 * agree. The archive helpers filter parse results, and requireActivePrimaryAuthority re-runs parse
 * on the single primary group entry before binding it to the active profile and the expected
 * revision and hash. Failures throw IllegalArgumentException carrying a fixed error code.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

object ThreeEndProfileDirectoryContract {
    /**
     * Display-name suffix that every joint row must end with and that the primary row must not end
     * with.
     */
    private const val JOINT_SUFFIX = "（联）"
    /**
     * Only slots 1 and 2 are valid joint slots; any other number falls through to the role-invalid
     * branch.
     */
    private val JOINT_SLOTS = setOf(1, 2)
    /**
     * Accepted review states; reviewStateLabel repeats the same set.
     */
    private val REVIEW_STATES = setOf("none", "pending", "submitted", "under_review", "approved", "rejected", "superseded")
    /**
     * Expected info hash must be exactly 64 lowercase hex characters, so uppercase hex is
     * rejected.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")

    /**
     * One validated directory row; raw keeps the whole summary so callers can still read fields
     * that are not copied out, such as isActive and reviewState.
     */
    data class Item(
        val raw: JSONObject,
        val rowKey: String,
        val profileRole: String,
        val roleCode: String,
        val jointSlot: Int?,
        val canEditStructuredConfig: Boolean
    )

    /** Strict directory validator: validates role contracts, capability coupling and primary singleton. */
    internal fun parse(directory: JSONObject): List<Item> {
        // A missing or non-array items key fails, while an empty array yields an empty list; no
        // primary row is required.
        val items = directory.optJSONArray("items")
            ?: throw IllegalArgumentException("profile_directory_items_invalid")
        val keys = linkedSetOf<String>()
        val joints = linkedSetOf<Int>()
        var primaryCount = 0
        // keys, joints and primaryCount span the whole loop, so each duplicate check compares a
        // row with all earlier rows; results keep input order.
        val parsed = (0 until items.length()).map { index ->
            val summary = items.optJSONObject(index) ?: throw IllegalArgumentException("profile_directory_summary_invalid")
            // Any summary that carries a content field is rejected, whatever the field's value.
            if (summary.has("content")) throw IllegalArgumentException("profile_directory_content_leak")
            val rowKey = summary.requiredString("rowKey", "profile_directory_summary_invalid")
            val displayName = summary.requiredString("displayName", "profile_directory_summary_invalid")
            // Gender and birth place are only checked for presence as non-blank strings and are
            // not kept.
            summary.requiredString("gender", "profile_directory_summary_invalid")
            summary.requiredString("birthPlace", "profile_directory_summary_invalid")
            // Duplicate detection uses the trimmed row key, so "a" and " a " collide.
            if (!keys.add(rowKey)) throw IllegalArgumentException("profile_directory_row_duplicate")
            val role = summary.requiredString("profileRole", "profile_directory_role_invalid")
            val code = summary.requiredString("roleCode", "profile_directory_role_invalid")
            val joint = summary.nullableInt("jointSlot", "profile_directory_joint_slot_invalid")
            val canEdit = summary.requiredBoolean("canEditStructuredConfig", "profile_directory_edit_capability_invalid")
            val heavy = summary.requiredBoolean("heavyComputationEligible", "profile_directory_heavy_capability_invalid")
            val slot = summary.nullableString("slot", "profile_directory_slot_invalid")
            val capability = summary.requiredString("capability", "profile_directory_capability_invalid")
            val label = summary.requiredString("roleLabel", "profile_directory_role_invalid")
            // The type is checked here so that the later getBoolean reads a value already known to
            // be a boolean.
            if (summary.opt("isActive") !is Boolean) throw IllegalArgumentException("profile_directory_active_state_invalid")
            if (summary.requiredString("reviewState", "profile_directory_review_state_invalid") !in REVIEW_STATES) {
                throw IllegalArgumentException("profile_directory_review_state_invalid")
            }
            when {
                // The counter rises before the check, so the second primary row is the one that
                // throws.
                role == "primary" && code == "primary" && joint == null -> {
                    primaryCount++
                    if (primaryCount != 1) throw IllegalArgumentException("profile_directory_primary_duplicate")
                    // A primary must own editing and heavy computation and must have a null or
                    // absent primaryConfigRef.
                    if (label != "主用户" || slot != "primary" || !canEdit || !heavy || capability != "primary-structured-config-owner" ||
                        displayName.endsWith(JOINT_SUFFIX) || !summary.isNull("primaryConfigRef")) {
                        throw IllegalArgumentException("profile_directory_primary_contract_invalid")
                    }
                }
                // For joint 2 the row needs roleCode joint_2, slot joint2 and the label ending in
                // 2. A null jointSlot builds joint_null and fails the set check, so such a row
                // drops to the else branch.
                role == "ordinary" && code == "joint_$joint" && joint in JOINT_SLOTS -> {
                    if (!joints.add(joint!!)) throw IllegalArgumentException("profile_directory_joint_slot_duplicate")
                    // Joint rows must not edit, must allow heavy computation and must carry a
                    // primaryConfigRef object.
                    if (label != "联合$joint" || slot != "joint$joint" || canEdit || !heavy ||
                        capability != "joint-inherits-primary-published-config" || !displayName.endsWith(JOINT_SUFFIX) ||
                        summary.optJSONObject("primaryConfigRef") == null
                    ) {
                        throw IllegalArgumentException("profile_directory_joint_contract_invalid")
                    }
                }
                // Ordinary rows have no slot, no edit or heavy capability and no primaryConfigRef.
                role == "ordinary" && code == "ordinary" && joint == null -> {
                    if (label != "普通用户" || slot != null || canEdit || heavy || capability != "ordinary-storage-only" ||
                        !summary.isNull("primaryConfigRef")
                    ) throw IllegalArgumentException("profile_directory_ordinary_contract_invalid")
                }
                else -> throw IllegalArgumentException("profile_directory_role_invalid")
            }
            // Only a primary may be active: this rejects active ordinary and joint rows, while an
            // inactive primary still passes.
            if (summary.getBoolean("isActive") && (role != "primary" || joint != null)) {
                throw IllegalArgumentException("profile_directory_active_role_invalid")
            }
            Item(summary, rowKey, role, code, joint, canEdit)
        }
        return parsed
    }

    /**
     * Unknown states throw before the lookup; for known states, a null label from
     * ThreeEndStatusWording throws through requireNotNull.
     */
    internal fun reviewStateLabel(reviewState: String): String = when (reviewState) {
        "none", "pending", "submitted", "under_review", "approved", "rejected", "superseded" ->
            requireNotNull(ThreeEndStatusWording.label(reviewState))
        else -> throw IllegalArgumentException("profile_directory_review_state_invalid")
    }

    /** Ordinary, non-joint rows are the archive-eligible candidates. */
    internal fun archiveEligibleRowKeys(items: List<Item>): Set<String> =
        items.asSequence()
            .filter { it.roleCode == "ordinary" && it.jointSlot == null }
            .mapTo(linkedSetOf()) { it.rowKey }

    /**
     * Drops selected keys that are not archive-eligible in the given items and keeps the selection
     * order; selecting ordinary row a and joint row j1 returns just a.
     */
    internal fun retainEligibleSelection(
        selectedRowKeys: Set<String>,
        items: List<Item>,
    ): LinkedHashSet<String> {
        val eligible = archiveEligibleRowKeys(items)
        return selectedRowKeys.filterTo(linkedSetOf()) { it in eligible }
    }

    internal fun requireActivePrimaryAuthority(
        directory: JSONObject,
        expectedApplicationId: String,
        expectedInfoRevision: Int,
        expectedInfoHash: String,
    ): Item {
        // The expected binding is checked before the directory is read, so a blank id, revision 0
        // or a malformed hash fails whatever the payload holds.
        require(
            expectedApplicationId.isNotBlank() &&
                expectedInfoRevision > 0 &&
                expectedInfoHash.matches(HASH)
        ) { "reminder_primary_authority_expected_binding_invalid" }
        val groups = directory.optJSONObject("groups")
            ?: throw IllegalArgumentException("reminder_primary_authority_groups_invalid")
        val primaryRaw = groups.optJSONObject("primary")
            ?: throw IllegalArgumentException("reminder_primary_authority_required")
        // Wrapping the group entry as a one-item directory reuses the full role contract from
        // parse; single() then holds, since parse yields one item or throws.
        val primary = parse(JSONObject().put("items", JSONArray().put(primaryRaw))).single()
        // parse accepts any valid role, so a valid joint or ordinary row placed under
        // groups.primary is caught here.
        require(primary.profileRole == "primary" && primary.jointSlot == null) {
            "reminder_primary_authority_role_invalid"
        }
        // parse lets an inactive primary through, so activity is required separately, followed by
        // an approved review state.
        require(primary.raw.getBoolean("isActive")) { "reminder_primary_authority_not_active" }
        require(primary.raw.requiredString("reviewState", "reminder_primary_authority_review_invalid") == "approved") {
            "reminder_primary_authority_review_invalid"
        }
        val active = directory.optJSONObject("activeProfile")
            ?: throw IllegalArgumentException("reminder_primary_authority_active_profile_required")
        // The active profile must point at this primary row and at the expected application,
        // revision and hash; infoRevision goes through requiredInt, so zero or a non-Int value
        // fails.
        require(
            active.requiredString("rowKey", "reminder_primary_authority_active_profile_invalid") == primary.rowKey &&
                active.requiredString("applicationId", "reminder_primary_authority_active_profile_invalid") == expectedApplicationId &&
                active.requiredInt("infoRevision", "reminder_primary_authority_active_profile_invalid") == expectedInfoRevision &&
                active.requiredString("infoHash", "reminder_primary_authority_active_profile_invalid") == expectedInfoHash
        ) { "reminder_primary_authority_active_profile_invalid" }
        return primary
    }

    /**
     * Returns the trimmed value; absent, blank or non-string values throw, so a number is never
     * coerced to text.
     */
    private fun JSONObject.requiredString(key: String, error: String): String =
        (opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException(error)

    private fun JSONObject.nullableString(key: String, error: String): String? {
        // An absent key or JSON null maps to null, but a present blank or non-string value throws.
        if (opt(key) == null || isNull(key)) return null
        return (opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException(error)
    }

    /**
     * Only an Int instance passes; a value such as 1.5 or a digit string throws.
     */
    private fun JSONObject.nullableInt(key: String, error: String): Int? =
        if (opt(key) == null || isNull(key)) null else opt(key) as? Int ?: throw IllegalArgumentException(error)

    private fun JSONObject.requiredBoolean(key: String, error: String): Boolean =
        opt(key) as? Boolean ?: throw IllegalArgumentException(error)

    /**
     * Requires a positive Int; zero, negatives and non-Int values throw.
     */
    private fun JSONObject.requiredInt(key: String, error: String): Int =
        (opt(key) as? Int)?.takeIf { it > 0 } ?: throw IllegalArgumentException(error)
}
