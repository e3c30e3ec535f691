/*
 * Keeps a cached directory catalog in step with the server and sends two kinds of requests,
 * delivery receipts and group activations, through one stored outbox slot. Each public entry point
 * runs under one lock, checks that the session is still current, fetches and parses the catalog,
 * and then reconciles any stored pending request against the server's view before sending anything
 * new. A request is saved before it is sent. It stays in the outbox until a later catalog shows it
 * recorded or no longer shows its entry as active, so an interrupted send is retried or reported
 * instead of being dropped.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract.Catalog
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract.activationBody
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract.parseCatalog
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract.pausedCopy
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract.receiptBody
import com.zalvato.threeendapp.core.ThreeEndSu3DirectoryContract.validateAck
import java.util.UUID

internal object ThreeEndSu3DirectorySync {
    /**
     * JVM monitors are reentrant, so activate can call synchronize while it already holds this
     * lock.
     */
    private val lock = Any()

    /**
     * Works offline: it returns the stored catalog passed through pausedCopy, or an empty list
     * when nothing is stored, but still throws if the session has changed.
     */
    fun local(context: Context, session: ThreeEndSession): List<Catalog> = synchronized(lock) {
        checkCurrent(context, session)
        ThreeEndSu3DirectoryStore(context).load(session)?.let {
            parseCatalog(pausedCopy(it.catalog), session.userId)
        }.orEmpty()
    }

    fun synchronize(
        context: Context,
        session: ThreeEndSession,
        api: ThreeEndApiClient = ThreeEndApiClient(session.baseUrl)
    ): List<Catalog> = synchronized(lock) {
        checkCurrent(context, session)
        val store = ThreeEndSu3DirectoryStore(context)
        // The previous state supplies the pending request to reconcile and the fallback written
        // back if the fetch fails.
        val old = store.load(session)
        // Only a failed fetch or parse pauses the cached catalog.
        val (response, catalogs) = try {
            val fetched = api.chonghe3DirectoryCatalog(session.token)
            fetched to parseCatalog(fetched, session.userId)
        } catch (e: Exception) {
            // The stored pending request is kept through the copy; only the catalog is marked
            // paused before the error propagates.
            old?.let { store.save(session, it.copy(catalog = pausedCopy(it.catalog))) }
            throw e
        }
        // Checked again because the session may have been replaced or expired during the network
        // call.
        checkCurrent(context, session)
        var remaining: ThreeEndSu3DirectoryStore.Pending? = null
        // The outbox is rewritten with the fresh response and whatever is still unresolved. A
        // request that still targets the same catalog version is resent, and the caller gets a
        // re-fetched catalog.
        if (reconcilePending(
                catalogs,
                old?.pending,
                {
                    remaining = it
                    store.save(session, ThreeEndSu3DirectoryStore.State(response, it))
                }
            ) { sendPending(context, session, api, store, it) }
        ) {
            return@synchronized refreshed(context, session, api, store)
        }
        // Reached when a request is still unresolved but no longer matches the entry's
        // application, snapshot or revision, so it cannot be safely resent.
        if (remaining != null) throw IllegalStateException(
            "directory_request_outcome_unknown"
        )
        // Only the first active entry that is not yet saved gets an automatic SAVED receipt per
        // call. Any others wait for later calls.
        val receipt = catalogs.firstOrNull {
            it.state == "ACTIVE" && it.delivery.state == "NOT_SAVED"
        }
        if (receipt != null) {
            val outgoing = ThreeEndSu3DirectoryStore.Pending(
                "receipt",
                receiptBody(receipt, UUID.randomUUID().toString(), "SAVED", null)
            )
            // Saved before sending so that a crash mid-request leaves it in the outbox for the
            // next reconcile.
            store.save(session, ThreeEndSu3DirectoryStore.State(response, outgoing))
            sendPending(context, session, api, store, outgoing)
            return@synchronized refreshed(context, session, api, store)
        }
        catalogs
    }

    fun activate(
        context: Context,
        session: ThreeEndSession,
        submissionId: String,
        selectedIds: Set<String>,
        background: Boolean,
        api: ThreeEndApiClient = ThreeEndApiClient(session.baseUrl)
    ): Catalog = synchronized(lock) {
        val current = synchronize(context, session, api)
        val store = ThreeEndSu3DirectoryStore(context)
        val stored = store.load(session) ?: throw IllegalStateException(
            "directory_store_missing"
        )
        // Refuses to queue an activation while another request occupies the single outbox slot.
        if (stored.pending != null) throw IllegalStateException(
            "directory_request_outcome_unknown"
        )
        // Zero matches and several matches both fail here.
        val catalog = current.singleOrNull { it.submissionId == submissionId && it.state == "ACTIVE" }
            ?: throw IllegalStateException("directory_not_available")
        if (catalog.delivery.state != "SAVED") throw IllegalStateException(
            "directory_not_saved"
        )
        // Each selected id must name a READY group. For example, selecting {a, b} where b is not
        // READY yields one group against two ids and is rejected.
        val groups = catalog.groups.filter { it.id in selectedIds && it.state == "READY" }
        if (groups.size != selectedIds.size) throw IllegalStateException(
            "directory_group_binding_invalid"
        )
        // The current activation revision is sent as the expected one; isRecorded later requires
        // the server's revision to be exactly one higher.
        val pending = ThreeEndSu3DirectoryStore.Pending(
            "activation",
            activationBody(
                catalog,
                UUID.randomUUID().toString(),
                catalog.activation.revision,
                groups,
                background
            )
        )
        // Only the pending slot changes; the stored catalog response is kept as is.
        store.save(session, stored.copy(pending = pending))
        sendPending(context, session, api, store, pending)
        refreshed(context, session, api, store).singleOrNull { it.submissionId == submissionId }
            ?: throw IllegalStateException("directory_not_available")
    }

    /**
     * Re-fetches without resending anything, and throws if the outbox still holds an unresolved
     * request. A normal return therefore means the server shows the request as recorded.
     */
    private fun refreshed(
        context: Context,
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        store: ThreeEndSu3DirectoryStore
    ): List<Catalog> {
        val response = api.chonghe3DirectoryCatalog(session.token)
        val catalog = parseCatalog(response, session.userId)
        checkCurrent(context, session)
        var remaining: ThreeEndSu3DirectoryStore.Pending? = null
        val stored = store.load(session)
        reconcilePending(catalog, stored?.pending, {
            remaining = it
            store.save(session, ThreeEndSu3DirectoryStore.State(response, it))
        }, null)
        if (remaining != null) {
            throw IllegalStateException("directory_request_outcome_unknown")
        }
        return catalog
    }

    /**
     * Persists whatever part of [pending] the server has not yet recorded and, when the
     * request still matches the catalog entry, hands it to [sendIfUnresolved].
     * Returns true if it was handed over.
     */
    internal fun reconcilePending(
        catalogs: List<Catalog>,
        pending: ThreeEndSu3DirectoryStore.Pending?,
        persist: (ThreeEndSu3DirectoryStore.Pending?) -> Unit,
        sendIfUnresolved: ((ThreeEndSu3DirectoryStore.Pending) -> Unit)?
    ): Boolean {
        val body = pending?.request
        val catalog = body?.let {
            catalogs.singleOrNull { it.submissionId == body.optString("submissionId") }
        }
        // True when the request's applicationId, snapshotHash and catalogRevision equal the
        // entry's, meaning it was built against this catalog version.
        val recorded = catalog?.let { current ->
            body?.let {
                current.applicationId == body.optString("applicationId") &&
                    current.snapshotHash == body.optString("snapshotHash") &&
                    current.revision == body.optInt("catalogRevision")
            } ?: false
        } ?: false
        val active = catalog?.state == "ACTIVE"
        // The request stays pending only while its entry exists and is active and the server does
        // not yet show it. A missing or inactive entry clears it.
        val unresolved = pending?.takeIf {
            catalog != null &&
                active &&
                (!recorded || !isRecorded(catalog, it))
        }
        // Always called; a null argument clears the stored outbox.
        persist(unresolved)
        // Only a request built against the current catalog version is resent; a mismatched one is
        // persisted but not sent.
        if (unresolved != null && recorded && sendIfUnresolved != null) {
            sendIfUnresolved(unresolved)
            return true
        }
        return false
    }

    internal fun isRecorded(
        catalog: Catalog,
        pending: ThreeEndSu3DirectoryStore.Pending
    ): Boolean {
        val body = pending.request
        if (catalog.state != "ACTIVE") return false
        // A request is matched by its requestId together with the state the server reports.
        return when (pending.kind) {
            "receipt" -> catalog.delivery.lastRequestId == body.optString("requestId") &&
                catalog.delivery.revision >= 1 &&
                catalog.delivery.state == body.optString("state")

            "activation" -> {
                // getJSONArray throws if enabledGroups is absent, so a malformed activation body
                // fails here instead of returning false.
                val requestGroups = (0 until body.getJSONArray("enabledGroups").length()).map {
                    val item = body.getJSONArray("enabledGroups").getJSONObject(it)
                    item.getString("groupId") to item.getString("groupHash")
                }
                // Groups are compared as an ordered list of id and hash pairs, so the same groups
                // in a different order do not count as recorded.
                catalog.activation.lastRequestId == body.optString("requestId") &&
                    catalog.activation.revision.toLong() ==
                    body.optInt("expectedActivationRevision") + 1L &&
                    catalog.activation.enabledGroups.map { it.id to it.hash } == requestGroups &&
                    catalog.activation.background == body.getBoolean("enableBackground")
            }

            else -> false
        }
    }

    private fun sendPending(
        context: Context,
        session: ThreeEndSession,
        api: ThreeEndApiClient,
        store: ThreeEndSu3DirectoryStore,
        pending: ThreeEndSu3DirectoryStore.Pending
    ) {
        // Checked right before the network call so that no request goes out under a stale session.
        checkCurrent(context, session)
        val response = when (pending.kind) {
            "activation" -> api.submitChonghe3DirectoryActivation(
                session.token,
                pending.request
            )

            "receipt" -> api.submitChonghe3DirectoryReceipt(session.token, pending.request)
            else -> throw IllegalStateException("directory_pending_invalid")
        }
        // A rejected or mismatched acknowledgement throws before the outbox check, leaving the
        // request stored for reconciliation.
        validateAck(response, pending.request, pending.kind)
        // The stored outbox must still hold this very request.
        if (store.load(session)?.pending?.request?.optString("requestId") !=
            pending.request.optString("requestId")
        ) {
            // This is thrown after the server has already answered, so the caller stops before
            // using a catalog that another writer's request may have changed.
            throw IllegalStateException("directory_outbox_changed")
        }
    }

    private fun checkCurrent(context: Context, session: ThreeEndSession) {
        // Fails both for an expired session and for one that the session store no longer holds as
        // current.
        if (session.isExpired() || !ThreeEndSessionStore(context).isCurrent(session)) {
            throw IllegalStateException("directory_session_changed")
        }
    }
}
