package com.zalvato.threeendapp.account

import android.os.Looper
import com.zalvato.threeendapp.ThreeEndTestHost
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal const val ORIGIN = ThreeEndTestHost.ORIGIN

/** Runs the main looper while the screens' workers post back, until [done] holds; [shown] names what is seen. */
internal fun settleUntil(what: String, shown: () -> String = { "" }, done: () -> Boolean) {
    repeat(1200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what; shown: ${shown()}")
}

/** A stand-in call (see StandInAccount.kt), as an operator would make it. */
internal fun standIn(path: String) {
    ThreeEndTestHost.standIn("POST", path)
}
