/*
 * setUp installs the feedback sync as the controlled application would, signs in a new user, shows
 * ThreeEndFeedbackDialog over a blank Activity and keeps the AlertDialog it made. The tests then
 * use its buttons, text field and texts. One sends a rated message, has a reply posted by a
 * standIn call, and waits for the dialog's live poll to show the reply and report it read. The
 * other checks that empty text cannot be sent and that the text is capped at 100 characters.
 */
package com.zalvato.threeendapp.feedback

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.api
import com.zalvato.threeendapp.ThreeEndTestHost.descendants
import com.zalvato.threeendapp.core.ThreeEndFeedback
import com.zalvato.threeendapp.core.ThreeEndFeedbackSync
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.ui.feedback.ThreeEndFeedbackDialog
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ThreeEndFeedbackTest {
    private lateinit var app: Application
    private lateinit var session: ThreeEndSession
    private lateinit var dialog: AlertDialog

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        app = RuntimeEnvironment.getApplication()
        // What ThreeEndControlledApplication.onCreate does once its controlled-install check passed.
        ThreeEndFeedbackSync.install(app)
        session = ThreeEndTestHost.signIn("fb-" + UUID.randomUUID().toString().take(8), logInAfterRegistering = true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ThreeEndFeedbackDialog.show(activity, true)
        // Idles the main looper so the dialog exists before getLatestDialog is called.
        idleMain()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun feedbackWithARatingAndTextIsSentAndListedWithItsReply() {
        button("满意").performClick()
        input().setText("定位很准")
        button("提交").performClick()
        // Waits for the sent message to be listed with its delivered marker "（已送达）".
        await { texts().any { it.contains("满意｜定位很准（已送达）") } }
        val item = api.feedbackList(session.token).getJSONArray("items").getJSONObject(0)
        // The "满意" rating is stored on the server as "satisfied".
        assertEquals("satisfied", item.getString("satisfaction"))

        // A reply is posted for the server id of the newest message.
        ThreeEndTestHost.standIn("POST", "/standin/feedback/reply", JSONObject().put("messageId", item.getLong("id")).put("text", "谢谢，已记下"))
        // The dialog's live poll picks the reply up and shows it under the message.
        await {
            // Each round moves the looper's clock on by LIVE_POLL_MS, so the dialog's poll timer
            // fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ThreeEndFeedbackDialog.LIVE_POLL_MS))
            texts().any { it.contains("服务 ") && it.endsWith("：谢谢，已记下") }
        }
        // Seen in the open dialog, the reply is confirmed read to the stand-in.
        await { api.feedbackList(session.token).getInt("unreadReplies") == 0 }
    }

    @Test
    fun emptyOrOverlongTextIsRefusedByTheDialog() {
        val submit = button("提交")
        // Submit starts disabled while the text is empty; the click is still made to show that it
        // queues nothing in the outbox.
        assertFalse(submit.isEnabled)
        submit.performClick()
        idleMain()
        assertTrue(ThreeEndFeedback.read(app, session.userId).outbox.isEmpty())

        // 101 characters are cut to 100, and the counter reads "100/100".
        input().setText("长".repeat(101))
        assertEquals(100, input().text.length)
        assertTrue(texts().contains("100/100"))
    }

    /**
     * single throws unless the dialog has exactly one EditText.
     */
    private fun input(): EditText = descendants(dialog.window!!.decorView).filterIsInstance<EditText>().single()

    private fun button(label: String): Button =
        descendants(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == label }

    private fun texts(): List<String> = descendants(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(done: () -> Boolean) {
        repeat(200) {
            idleMain()
            // runCatching counts an exception in done as not yet, so a failed server read is
            // retried. 200 rounds of 50 ms give about 10 seconds plus the work itself.
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
