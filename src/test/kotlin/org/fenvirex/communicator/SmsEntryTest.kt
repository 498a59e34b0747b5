/*
 * Robolectric tests that start MainActivity with each kind of entry intent and wait until the SMS
 * or MMS screen state shows the expected draft or conversation. The kinds are a smsto share from
 * another app, a staged reply review, an SMS notification target and a posted MMS notification.
 * Every class inherits the same setup: before each test smsPhone grants the permissions, the SMS
 * role and a SIM. After each test the main looper is drained, so work posted during the test runs
 * before teardown. Each test polls with settle instead of asserting straight after setup().
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.fenvirex.host.MmsCarrierStandIn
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
 * Other apps and the notifications reach the SMS and MMS screens through MainActivity's intents; one
 * class each, as a second start of MainActivity in one JVM can find the app's storage unreadable.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SmsEntryTest {
    /**
     * A getter, so the Application is fetched each time the property is read.
     */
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
        // The body query parameter is percent-decoded, so %20 becomes a space: the recipient
        // should read +15550100 and the body "Hello there".
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100?body=Hello%20there"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle { activity.sms.state.body.text == "Hello there" }
        assertEquals("+15550100", activity.sms.state.recipient.text)
        assertTrue(activity.sms.state.composing)
        // A share link only fills the composer; an empty outbox shows that nothing was queued
        // without a review.
        assertTrue(activity.sms.state.outbox.isEmpty())
    }
}

class ReplyReviewEntryTest : SmsEntryTest() {
    @Test
    fun openedReplyReviewFillsTheEditor() {
        // stageReview returns the id that MainActivity looks up through the review_id extra.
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
        // The receipt carries a 64-character hash, the sender, the body, the current time and
        // subscription 1, and is written straight into the provider.
        SmsCore(context).receiveRecord(SmsIncomingReceipt("a".repeat(64), "+15550123", "Dinner?", System.currentTimeMillis(), 1))
        val message = SmsProvider(context).readMessages().single()
        // createTarget turns the stored message into the token that the open_id extra carries.
        val token = SmsActions(context).createTarget(message)
        val intent = Intent(context, MainActivity::class.java)
            .setAction("org.fenvirex.communicator.OPEN_SMS")
            .putExtra("open_id", token)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Both must hold: the message's thread is open on screen, and the provider row has been
        // marked read by opening it.
        settle { activity.sms.state.openThreadId == message.threadId && SmsProvider(context).readMessages().single().read }
        assertEquals(listOf("Dinner?"), activity.sms.state.conversationMessages.map { it.body })
    }
}

class MmsNotificationEntryTest : SmsEntryTest() {
    @Test
    fun receivedMmsNotificationOpensItsThreadAndMarksItRead() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MmsCarrierStandIn.clear()
        // An MMS from +15550177 to +15550100 with one text part, on subscription 1.
        MmsCarrierStandIn.deliver(context, "+15550177", listOf("+15550100"), listOf(Triple("text/plain", "text.txt", "Photo attached".toByteArray())), 1)
        // The download can only start once a record in the NOTICE state exists.
        settle { MmsCore(context).records().any { it.state == MmsState.NOTICE } }
        MmsCore(context).download(MmsCore(context).records().single().id)
        assertTrue(MmsCarrierStandIn.answer(context, 1))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Picks the one active notification whose tag starts with sms-thread-, or null if there is
        // none or more than one.
        fun posted() = notifications.activeNotifications.singleOrNull { it.tag?.startsWith("sms-thread-") == true }
        settle { posted() != null }
        // The activity is started with the exact intent saved in the notification's content
        // PendingIntent, as a tap would send it.
        val open = shadowOf(posted()!!.notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        val thread = MmsProvider(context).read().single().threadId
        settle { activity.mms.current?.thread == thread }
        // The message on screen is marked read, and its notification goes.
        settle { MmsProvider(context).read().single().read && posted() == null }
    }
}
