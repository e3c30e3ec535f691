/*
 * Plays one tone preview at a time through a single player held in this object, with play and stop
 * sharing the player and the pending stop task. play first clears any earlier preview, then starts
 * the new one and schedules stop after PREVIEW_MILLIS on the main looper.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

object ThreeEndA1TonePreview {
    private const val PREVIEW_MILLIS = 4_000L
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var stopRunnable: Runnable? = null

    fun play(context: Context, choice: ThreeEndA1ToneSettings.Choice): Boolean {
        stop()
        val application = context.applicationContext
        val started = runCatching {
            val current = newPlayer(application, choice.rawResourceId)
            // Stored before start, so a start that throws still leaves the player for the else
            // branch to release.
            player = current
            current.start()
            true
        }.getOrDefault(false)
        if (started) {
            val runnable = Runnable { stop() }
            stopRunnable = runnable
            handler.postDelayed(runnable, PREVIEW_MILLIS)
        } else {
            release(player)
            player = null
        }
        return started
    }

    fun isPlaying(): Boolean = runCatching { player?.isPlaying == true }.getOrDefault(false)

    fun stop() {
        // Cancelling the pending task keeps an older preview's timer from cutting a later one
        // short.
        stopRunnable?.let(handler::removeCallbacks)
        stopRunnable = null
        release(player)
        player = null
    }
}
