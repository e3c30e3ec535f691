/*
 * Asks the starter for each channel the command requests and returns the channels that started. A
 * starter that throws counts as not started.
 */
package com.zalvato.threeendapp.core

object ThreeEndSu3PhonePresentation {
    fun start(
        command: ThreeEndSu3CommandAdapter.Command,
        starter: ThreeEndSu3PhoneChannelStarter,
    ): Set<ThreeEndSu3DurableState.PhoneChannel> = buildSet {
        if (command.sound && succeeds { starter.startSound() }) add(
            ThreeEndSu3DurableState.PhoneChannel.SOUND,
        )
        if (command.vibration && succeeds { starter.startVibration() }) add(
            ThreeEndSu3DurableState.PhoneChannel.VIBRATION,
        )
        var wakeScreenPosted = false
        // A posted wake-screen notification also counts as the plain notification, so NOTIFICATION
        // is added without a second post.
        if (command.wakeScreen && succeeds { starter.postNotification(true) }) {
            wakeScreenPosted = true
            add(ThreeEndSu3DurableState.PhoneChannel.WAKE_SCREEN)
            if (command.notification) add(ThreeEndSu3DurableState.PhoneChannel.NOTIFICATION)
        }
        // A plain notification is tried only when no wake-screen post succeeded. For example, with
        // wakeScreen and notification set and the wake post failing, postNotification(false) is
        // tried.
        val notificationGranted = !wakeScreenPosted &&
            command.notification &&
            succeeds { starter.postNotification(false) }
        if (notificationGranted) add(ThreeEndSu3DurableState.PhoneChannel.NOTIFICATION)
    }

    private inline fun succeeds(start: () -> Boolean): Boolean = runCatching { start() }.getOrDefault(false)
}
