/*
 * Creates and disposes MediaPlayer instances for packaged raw tones played with alarm audio usage.
 * newPlayer returns a prepared, non-looping player, or releases it and rethrows; release stops and
 * frees a player and ignores any error.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

internal fun newPlayer(context: Context, rawResourceId: Int): MediaPlayer {
    val player = MediaPlayer()
    return try {
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        player.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$rawResourceId"))
        player.isLooping = false
        player.prepare()
        player
    } catch (error: Throwable) {
        // The caller never gets this player on failure, so it is freed here before the error
        // propagates.
        release(player)
        throw error
    }
}

internal fun release(player: MediaPlayer?) {
    if (player == null) return
    runCatching {
        if (player.isPlaying) player.stop()
        player.release()
    }
}
