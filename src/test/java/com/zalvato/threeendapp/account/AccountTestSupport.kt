package com.zalvato.threeendapp.account

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal const val ORIGIN = "https://api.threeend.example"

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
    val connection = URL("$ORIGIN$path").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    assertTrue(connection.responseCode in 200..299)
}
