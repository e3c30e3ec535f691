/*
 * Turns a server directory answer into Catalog values, builds the receipt and activation bodies
 * sent for one catalog, and checks each ack against the body that was sent. parseCatalog() checks
 * the owner first, then each entry's state and snapshot hash. Both request builders start from
 * identity(), which is what lets validateAck() compare the same identity keys between request and
 * ack. pausedCopy() works on the raw answer, so its result can be parsed again with every
 * activation emptied.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The su3 directory: the approved catalogs the server holds for a user, with the delivery
 * receipt (NOT_SAVED / SAVED) and the per-group activation the server recorded for each. The
 * bodies sent back name the catalog by submissionId, applicationId, snapshotHash and
 * catalogRevision; the server answers each with an ack that echoes the request.
 */
internal object ThreeEndSu3DirectoryContract {
    /**
     * state is ACTIVE or REVOKED. snapshot is null for a revoked catalog even when the server sent
     * one.
     */
    data class Catalog(
        val submissionId: String,
        val applicationId: String,
        val revision: Int,
        val snapshotHash: String,
        val state: String,
        val snapshot: JSONObject?,
        val delivery: Delivery,
        val activation: Activation,
        val groups: List<Group>,
    )

    /**
     * Unlike the catalog state, delivery.state is kept as sent, with no check against a set of
     * allowed values.
     */
    data class Delivery(val state: String, val lastRequestId: String?, val revision: Int)

    data class Activation(
        val revision: Int,
        val lastRequestId: String?,
        val enabledGroups: List<GroupRef>,
        val background: Boolean,
    )

    /**
     * An enabled group by id and hash. Group below also carries the state the server lists the
     * group in.
     */
    data class GroupRef(val id: String, val hash: String)

    data class Group(val id: String, val hash: String, val state: String)

    private val STATES = setOf("ACTIVE", "REVOKED")
    /**
     * Exactly 64 lowercase hex digits.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")

    /** The catalogs of a directory answer; an answer for another user, or any malformed entry, throws. */
    fun parseCatalog(response: JSONObject, userId: String): List<Catalog> {
        /**
         * The owner is checked before any entry is read, so a foreign answer throws even when its
         * catalogs array is empty.
         */
        require(response.getString("userId") == userId) { "directory_owner_mismatch" }
        val values = response.getJSONArray("catalogs")
        /**
         * One malformed entry throws for the whole answer. An empty catalogs array gives an empty
         * list.
         */
        return (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            val state = value.getString("state")
            require(state in STATES) { "directory_state_invalid" }
            val delivery = value.getJSONObject("delivery")
            val activation = value.getJSONObject("activation")
            Catalog(
                submissionId = value.getString("submissionId"),
                applicationId = value.getString("applicationId"),
                revision = value.getInt("catalogRevision"),
                snapshotHash = value.getString("snapshotHash").also { require(HASH.matches(it)) { "directory_snapshot_hash_invalid" } },
                state = state,
                // A revoked catalog keeps no snapshot.
                snapshot = value.optJSONObject("snapshot")?.takeIf { state == "ACTIVE" },
                delivery = Delivery(
                    state = delivery.getString("state"),
                    lastRequestId = optionalString(delivery, "lastRequestId"),
                    revision = delivery.getInt("revision"),
                ),
                activation = Activation(
                    revision = activation.getInt("revision"),
                    lastRequestId = optionalString(activation, "lastRequestId"),
                    enabledGroups = objects(activation.getJSONArray("enabledGroups")).map {
                        // The wire keys are groupId and groupHash, the same keys activationBody()
                        // writes back.
                        GroupRef(it.getString("groupId"), it.getString("groupHash"))
                    },
                    background = activation.getBoolean("enableBackground"),
                ),
                groups = objects(value.getJSONArray("groups")).map {
                    Group(it.getString("groupId"), it.getString("groupHash"), it.getString("state"))
                },
            )
        }
    }

    /** The same answer with every activation paused: no group enabled, no background execution. */
    fun pausedCopy(response: JSONObject): JSONObject {
        // Parsing the text gives a deep copy, so the caller's response object is left unchanged.
        val copy = JSONObject(response.toString())
        val values = copy.getJSONArray("catalogs")
        for (index in 0 until values.length()) {
            // Every catalog's activation object must exist here, or getJSONObject throws.
            values.getJSONObject(index).getJSONObject("activation")
                .put("enabledGroups", JSONArray())
                .put("enableBackground", false)
        }
        return copy
    }

    /**
     * A null note is still written, as JSON null, so the key is always present.
     */
    fun receiptBody(catalog: Catalog, requestId: String, state: String, note: String?): JSONObject =
        identity(catalog, requestId)
            .put("state", state)
            .put("note", note ?: JSONObject.NULL)

    /**
     * The expectedActivationRevision sent here is what validateAck() checks: a request with 4
     * expects an ack with activationRevision 5.
     */
    fun activationBody(
        catalog: Catalog,
        requestId: String,
        expectedActivationRevision: Int,
        groups: List<Group>,
        background: Boolean,
    ): JSONObject = identity(catalog, requestId)
        .put("expectedActivationRevision", expectedActivationRevision)
        .put(
            "enabledGroups",
            JSONArray().apply { groups.forEach { put(JSONObject().put("groupId", it.id).put("groupHash", it.hash)) } },
        )
        .put("enableBackground", background)

    /** The ack must name the same catalog and request; an activation ack, the next revision. */
    fun validateAck(response: JSONObject, request: JSONObject, kind: String) {
        // optString and optInt fall back to defaults for missing keys, so a key absent from both
        // request and ack still compares as equal.
        val echoed = listOf("submissionId", "applicationId", "snapshotHash", "requestId").all {
            response.optString(it) == request.optString(it)
        } && response.optInt("catalogRevision") == request.optInt("catalogRevision")
        // An unknown kind never passes. A receipt ack must echo the requested state, and an
        // activation ack must report the expected revision plus one, compared as a Long.
        val recorded = when (kind) {
            "receipt" -> response.optString("state") == request.optString("state")
            "activation" -> response.optLong("activationRevision") == request.optInt("expectedActivationRevision") + 1L
            else -> false
        }
        // Both checks finish before anything is thrown, and every mismatch gives the same error
        // code.
        if (!echoed || !recorded) throw IllegalStateException("directory_ack_invalid")
    }

    /**
     * The keys that name the catalog and the request, shared by both body builders and compared by
     * validateAck().
     */
    private fun identity(catalog: Catalog, requestId: String): JSONObject = JSONObject()
        .put("submissionId", catalog.submissionId)
        .put("applicationId", catalog.applicationId)
        .put("snapshotHash", catalog.snapshotHash)
        .put("catalogRevision", catalog.revision)
        .put("requestId", requestId)

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map(array::getJSONObject)

    /**
     * A missing key and an explicit JSON null both give null.
     */
    private fun optionalString(value: JSONObject, key: String): String? =
        if (value.has(key) && !value.isNull(key)) value.getString(key) else null
}
