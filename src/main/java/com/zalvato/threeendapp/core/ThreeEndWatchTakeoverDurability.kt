/*
 * Persists each watch takeover being monitored so that, after the process dies, resumePending can
 * finish or restart it. start computes a deadline, writes a JSON record keyed by event key to
 * private shared preferences, then begins monitoring. resumePending reads every stored record,
 * skips keys already monitored in this process, and asks the resume policy whether to complete the
 * batch now or monitor again. The running set is shared by these paths under its own lock, and
 * both monitor outcomes remove the key from it and delete the stored record.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalvato.threeendapp.core.watch.ThreeEndWatchLink
import com.zalvato.threeendapp.core.watch.ThreeEndWatchTakeoverMonitor
import org.json.JSONObject

object ThreeEndWatchTakeoverDurability {
    /**
     * Each key in this preferences file is an event key, and each value is a JSON record written
     * by save.
     */
    private const val PREFS = "three_end_watch_takeover_pending_v1"
    private const val TAG = "ThreeEndReminder"

    // Event keys currently being monitored in this process.
    private val running = mutableSetOf<String>()

    internal fun start(
        context: Context,
        item: ThreeEndWatchLink.ArmItem,
        request: ThreeEndReminderStopRequest,
    ) {
        // The callbacks and the preferences use the application context, not the caller's context.
        val app = context.applicationContext
        // The deadline is computed once and stored, so a later resume compares against this
        // deadline rather than a fresh one.
        val deadline = ThreeEndWatchTakeoverMonitor.deadlineFor(
            item,
            System.currentTimeMillis(),
        )
        // A failed save is only logged, so monitoring still starts, but this takeover cannot be
        // resumed after a process restart.
        runCatching {
            save(app, item, request, deadline)
        }.onFailure {
            Log.w(
                TAG,
                "watch_takeover_persist_fail ${it::class.java.simpleName}",
            )
        }
        monitor(app, item, request)
    }

    fun resumePending(
        context: Context,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        val store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The loop iterates a snapshot of the keys, so records removed inside the loop do not
        // disturb it.
        store.all.keys.toList().forEach { eventKey ->
            if (synchronized(running) { eventKey in running }) {
                return@forEach
            }
            // Malformed JSON, a missing required field or an unparsable URI becomes null here.
            val record = runCatching {
                decode(store.getString(eventKey, null))
            }.getOrNull()
            // An unreadable record is dropped so that it is not retried on every resume.
            if (record == null) {
                store.edit().remove(eventKey).apply()
                return@forEach
            }
            // For example, with a deadline of 1000, a now of 1000 gives COMPLETE and a now of 999
            // gives MONITOR.
            when (
                ThreeEndWatchTakeoverResumePolicy.decide(
                    record.deadlineMillis,
                    nowMillis,
                )
            ) {
                ThreeEndWatchTakeoverResumePolicy.Action.COMPLETE -> {
                    Log.i(
                        TAG,
                        "watch_takeover_resume_complete " +
                            "event=${eventKey.takeLast(16)}",
                    )
                    // A completion failure is only logged, and the record is still removed below,
                    // so it is not retried.
                    runCatching {
                        ThreeEndEstablishedReminderRuntime.completePresentationBatch(
                            app,
                            record.request,
                        )
                    }.onFailure {
                        Log.w(
                            TAG,
                            "watch_takeover_resume_fail ${it::class.java.simpleName}",
                        )
                    }
                    store.edit().remove(eventKey).apply()
                }

                ThreeEndWatchTakeoverResumePolicy.Action.MONITOR -> {
                    Log.i(
                        TAG,
                        "watch_takeover_resume_monitor " +
                            "event=${eventKey.takeLast(16)}",
                    )
                    // The record stays stored until finishMonitor removes it when this monitor
                    // ends.
                    monitor(app, record.item, record.request)
                }
            }
        }
    }

    private fun monitor(
        app: Context,
        item: ThreeEndWatchLink.ArmItem,
        request: ThreeEndReminderStopRequest,
    ) {
        // The event is marked running before the monitor starts, so a concurrent resumePending
        // skips it.
        synchronized(running) { running.add(item.eventKey) }
        ThreeEndWatchTakeoverMonitor.start(
            app,
            item,
            {
                // Here the exact acknowledgement runs, and the finally clears the key and record
                // even if it throws.
                try {
                    ThreeEndEstablishedReminderRuntime.acknowledgeExact(
                        app,
                        request,
                    )
                } finally {
                    finishMonitor(item, app)
                }
            },
            {
                // Here the presentation batch completes, and it is cleared the same way.
                try {
                    ThreeEndEstablishedReminderRuntime.completePresentationBatch(
                        app,
                        request,
                    )
                } finally {
                    finishMonitor(item, app)
                }
            },
        )
    }

    // Stops tracking the event and drops its persisted pending record.
    private fun finishMonitor(
        item: ThreeEndWatchLink.ArmItem,
        app: Context,
    ) {
        synchronized(running) { running.remove(item.eventKey) }
        runCatching {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(item.eventKey)
                .apply()
        }
    }

    private fun save(
        app: Context,
        item: ThreeEndWatchLink.ArmItem,
        request: ThreeEndReminderStopRequest,
        deadline: Long,
    ) {
        // The request is stored as an intent URI string so it fits in JSON, and decode reverses
        // this with parseUri and read.
        val requestUri = ThreeEndReminderStopContract
            .put(Intent(), request).toUri(Intent.URI_INTENT_SCHEME)
        val value = JSONObject()
            .put("eventKey", item.eventKey)
            .put("armAt", item.armAtMillis)
            .put("targetAt", item.targetAtMillis)
            .put("effectEnd", item.effectEndMillis)
            .put("title", item.title)
            .put("body", item.body)
            .put("sound", item.sound)
            .put("vibration", item.vibration)
            .put("request", requestUri)
            .put("deadline", deadline)
        // commit writes synchronously and reports success, and a false result throws through
        // check, which start catches.
        val saved = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(item.eventKey, value.toString())
            .commit()
        check(saved) { "watch_takeover_persist_failed" }
    }

    private fun decode(raw: String?): Record? {
        // The value is null when the key has no stored string.
        if (raw == null) return null
        val value = JSONObject(raw)
        // getString and getLong throw on missing required fields, while title, body, sound and
        // vibration fall back to empty or false.
        val item = ThreeEndWatchLink.ArmItem(
            value.getString("eventKey"),
            value.getLong("armAt"),
            value.getLong("targetAt"),
            value.getLong("effectEnd"),
            value.optString("title"),
            value.optString("body"),
            value.optBoolean("sound"),
            value.optBoolean("vibration"),
        )
        val intent = Intent.parseUri(value.getString("request"), Intent.URI_INTENT_SCHEME)
        // A request the contract cannot read makes the whole record null, and resumePending then
        // deletes it.
        val request = ThreeEndReminderStopContract.read(intent) ?: return null
        return Record(item, request, value.getLong("deadline"))
    }

    private data class Record(
        val item: ThreeEndWatchLink.ArmItem,
        val request: ThreeEndReminderStopRequest,
        val deadlineMillis: Long,
    )
}
