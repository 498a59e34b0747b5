package org.fenvirex.communicator

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Other apps and the reply notification reach the SMS editor through MainActivity's intents; one
 * class each, as a second start of MainActivity in one JVM can find the app's storage unreadable.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SmsEntryTest {
    protected val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        smsPhone(context)
    }

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

class SendToEntryTest : SmsEntryTest() {
    @Test
    fun sendToFromAnotherAppFillsTheComposerAndSendsNothing() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100?body=Hello%20there"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle { activity.sms.state.body.text == "Hello there" }
        assertEquals("+15550100", activity.sms.state.recipient.text)
        assertTrue(activity.sms.state.composing)
        assertTrue(activity.sms.state.outbox.isEmpty())
    }
}

class ReplyReviewEntryTest : SmsEntryTest() {
    @Test
    fun openedReplyReviewFillsTheEditor() {
        val id = SmsActions(context).stageReview("+15550123", "On my way")
        val intent = Intent(context, MainActivity::class.java)
            .setAction("org.fenvirex.communicator.OPEN_SMS_REVIEW")
            .putExtra("review_id", id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle { activity.sms.state.body.text == "On my way" }
        assertEquals("+15550123", activity.sms.state.recipient.text)
    }
}

class NotificationEntryTest : SmsEntryTest() {
    @Test
    fun notificationTargetOpensTheThreadAndMarksItRead() {
        SmsCore(context).receiveRecord(SmsIncomingReceipt("a".repeat(64), "+15550123", "Dinner?", System.currentTimeMillis(), 1))
        val message = SmsProvider(context).readMessages().single()
        val token = SmsActions(context).createTarget(message)
        val intent = Intent(context, MainActivity::class.java)
            .setAction("org.fenvirex.communicator.OPEN_SMS")
            .putExtra("open_id", token)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle { activity.sms.state.openThreadId == message.threadId && SmsProvider(context).readMessages().single().read }
        assertEquals(listOf("Dinner?"), activity.sms.state.conversationMessages.map { it.body })
    }
}
