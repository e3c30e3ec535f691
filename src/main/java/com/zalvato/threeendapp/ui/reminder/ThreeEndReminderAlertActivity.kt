/*
 * Shows a ringing reminder's title and body from the intent, and finishes when the intent holds no
 * readable stop request. The stop button sends that request as an explicit broadcast to
 * ThreeEndEstablishedReminderReceiver and then closes the screen. While open, the activity
 * registers itself with ThreeEndReminderAlertSurfaceRegistry under its presentation id and leaves
 * it in onDestroy.
 */
package com.zalvato.threeendapp.ui.reminder

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndEstablishedReminderReceiver
import com.zalvato.threeendapp.core.ThreeEndReminderStopContract

/**
 * Shows a ringing reminder (opened from its card or as the full-screen intent). The stop button
 * sends the same stop request as the card's stop icon.
 */
class ThreeEndReminderAlertActivity : Activity() {
    private var presentationId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lock-screen and screen-on flags are set only when the intent asks for them and the
        // API is level 27 or higher, where these methods exist.
        if (intent.getBooleanExtra(ThreeEndReminderAlertContract.EXTRA_SCREEN_WAKE, false) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        ) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        setContentView(R.layout.activity_reminder_alert)
        val request = ThreeEndReminderStopContract.read(intent)
        // An empty id means the registry calls are skipped.
        presentationId = request?.presentationId.orEmpty()
        requireViewById<TextView>(R.id.tvReminderAlertTitle).text =
            intent.getStringExtra(ThreeEndReminderAlertContract.EXTRA_TITLE).orEmpty()
        requireViewById<TextView>(R.id.tvReminderAlertContent).text =
            intent.getStringExtra(ThreeEndReminderAlertContract.EXTRA_BODY).orEmpty()
        // Stopping sends the request only if one was read, and closes the screen either way.
        requireViewById<Button>(R.id.btnReminderAlertStop).setOnClickListener {
            if (request != null) {
                sendBroadcast(
                    Intent(this, ThreeEndEstablishedReminderReceiver::class.java)
                        .setAction(ThreeEndEstablishedReminderReceiver.ACTION_STOP)
                        .setPackage(packageName)
                        .also { ThreeEndReminderStopContract.put(it, request) },
                )
            }
            finish()
        }
        // Without a readable stop request there is nothing to show.
        if (request == null) {
            finish()
            return
        }
        // The registry call in onDestroy takes the same id and instance, so attach and detach stay
        // paired.
        if (presentationId.isNotEmpty()) ThreeEndReminderAlertSurfaceRegistry.attach(presentationId, this)
    }

    override fun onDestroy() {
        if (presentationId.isNotEmpty()) ThreeEndReminderAlertSurfaceRegistry.detach(presentationId, this)
        super.onDestroy()
    }
}
