/*
 * Starts the phone's sound, vibration or notification, each reporting whether it started.
 */
package com.zalvato.threeendapp.core

interface ThreeEndSu3PhoneChannelStarter {
    fun startSound(): Boolean
    fun startVibration(): Boolean
    fun postNotification(screenWake: Boolean): Boolean
}
