package com.zalvato.threeendapp

import com.zalvato.threeendapp.standin.StandInAndroidKeyStore
import com.zalvato.threeendapp.standin.ThreeEndStandInServer

/** The host's part for every test: a fresh AndroidKeyStore and the running API stand-in. */
object ThreeEndTestHost {
    @JvmStatic
    fun prepare() {
        StandInAndroidKeyStore.install()
        ThreeEndStandInServer.ensureStarted()
    }
}
