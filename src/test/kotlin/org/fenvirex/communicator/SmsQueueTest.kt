/*
 * Robolectric tests of SmsCore's outgoing queue and of the incoming SMS path. On the outgoing side
 * they cover enqueueing keyed by token, handing a send to the subscription's SmsManager shadow,
 * sent reports, held and failed sends with their retry rules, sends scheduled through
 * JobScheduler, and boot recovery of a handoff that never got its callbacks. On the incoming side,
 * hand-built 3GPP PDUs go through SmsDeliverReceiver. The tests check duplicate delivery, storage
 * deferred while the role is missing, notification replies staged for review, and thread deletion
 * blocked by a pending send. Every core access builds a new SmsCore, so the assertions rest on
 * persisted state rather than on one object's memory. await polls the main looper until a
 * condition yields a value.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.job.JobScheduler
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsQueueTest {
    /**
     * Re-read on every use, as Robolectric supplies a new Application for each test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val sub = 1
    /**
     * A fresh SmsCore on each access; state shared between calls must come from its storage.
     */
    private val core get() = SmsCore(context)
    /**
     * The shadow of subscription 1's SmsManager; lastSentMultipartTextMessageParams records the
     * most recent handover, or null after clearing.
     */
    private val carrier get() = shadowOf(context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(sub))

    @Before
    fun phone() {
        smsPhone(context)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Adds or removes the SMS role that smsPhone granted, to drive the held and deferred paths.
     */
    private fun role(held: Boolean) = shadowOf(context.getSystemService(RoleManager::class.java)).run {
        if (held) addHeldRole(RoleManager.ROLE_SMS) else removeHeldRole(RoleManager.ROLE_SMS)
    }

    /**
     * Up to 1,000 rounds, each idling the main looper, testing the value and sleeping 5 ms, so
     * about 5 s of waiting before "timed out". It returns the first non-null value.
     */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(5)
        }
        error("timed out")
    }

    /**
     * single throws if the id is missing or appears twice, so this also checks that the outbox
     * holds no duplicates.
     */
    private fun queued(id: String) = core.snapshot().outbox.single { it.id == id }

    /**
     * By default the send is due 1 ms in the past, so the next processDue hands it over; each call
     * uses a new random token.
     */
    private fun enqueue(body: String = "See you at 6", due: Long = System.currentTimeMillis() - 1) =
        core.enqueue("+15550100", body, sub, due, UUID.randomUUID().toString())

    /**
     * Reads the SMS provider as (_ID, TYPE) pairs, optionally filtered by a raw selection such as
     * "type = 1".
     */
    private fun providerRows(where: String? = null): List<Pair<Long, Int>> = context.contentResolver.query(
        Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms._ID, Telephony.Sms.TYPE), where, null, null,
    )!!.use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getInt(1)) } }

    @Test
    fun dueSendIsHandedOverOnceAndTheSentReportReachesQueueAndProvider() {
        val token = UUID.randomUUID().toString()
        val due = System.currentTimeMillis() - 1
        // enqueue returns the token it was given as the outbox entry's id.
        assertEquals(token, core.enqueue("+15550100", "See you at 6", sub, due, token))
        // The same review confirmed twice queues one send; the same token with other text is refused.
        assertEquals(token, core.enqueue("+15550100", "See you at 6", sub, due, token))
        assertThrows(IllegalArgumentException::class.java) { core.enqueue("+15550100", "See you at 7", sub, due, token) }
        // Of the three enqueue calls with this token, only the first added an entry.
        assertEquals(1, core.snapshot().outbox.size)

        // The send is already due, so this call hands it to the carrier at once.
        core.processDue()
        val params = carrier.lastSentMultipartTextMessageParams
        assertEquals("+15550100", params.destinationAddress)
        assertEquals(listOf("See you at 6"), params.parts)
        assertEquals(SmsOutboxState.HANDOFF, queued(token).state)
        val providerId = checkNotNull(queued(token).providerId)
        // Handover writes exactly one provider row, typed as outbox, whose id is kept on the queue
        // entry.
        assertEquals(listOf(providerId to Telephony.Sms.MESSAGE_TYPE_OUTBOX), providerRows())

        carrier.clearLastSentMultipartTextMessageParams()
        // An entry already in HANDOFF is not handed over again; the cleared params stay null.
        core.processDue()
        assertNull(carrier.lastSentMultipartTextMessageParams)

        // The platform answers the sent PendingIntent as an ordered broadcast carrying the result code.
        val sent = shadowOf(params.sentIntents.single()).savedIntent
        // RESULT_OK is passed as the initial result code, the value the sent receiver reads.
        context.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null)
        // The report is processed asynchronously, so the test waits until the entry reaches SENT
        // before checking that the provider row's type follows it.
        await { queued(token).takeIf { it.state == SmsOutboxState.SENT } }
        assertEquals(listOf(providerId to Telephony.Sms.MESSAGE_TYPE_SENT), providerRows())
    }

    @Test
    fun heldSendResumesWithoutWarningButFailedSendNeedsDuplicateConfirmation() {
        val id = enqueue()
        role(false)
        // With the role removed, processDue parks the entry as HELD and gives nothing to the
        // carrier.
        core.processDue()
        assertEquals(SmsOutboxState.HELD, queued(id).state)
        assertNull(carrier.lastSentMultipartTextMessageParams)

        role(true)
        // A held entry never reached the carrier, so it can be retried without confirming the
        // duplicate risk and goes back to QUEUED.
        core.retry(id, confirmDuplicateRisk = false)
        assertEquals(SmsOutboxState.QUEUED, queued(id).state)
        core.processDue()
        val sent = shadowOf(carrier.lastSentMultipartTextMessageParams.sentIntents.single()).savedIntent
        // Calls the sent-report path directly with a generic failure instead of broadcasting,
        // which moves the entry to FAILED.
        core.sent(sent, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals(SmsOutboxState.FAILED, queued(id).state)

        // A failed entry can be neither cancelled nor retried silently; only a confirmed retry is
        // accepted.
        assertThrows(IllegalStateException::class.java) { core.cancel(id) }
        assertThrows(IllegalStateException::class.java) { core.retry(id, confirmDuplicateRisk = false) }
        core.retry(id, confirmDuplicateRisk = true)
        val outbox = core.snapshot().outbox
        // The confirmed retry adds a second entry and leaves the failed one as FAILED, keeping the
        // original's record.
        assertEquals(2, outbox.size)
        assertEquals(SmsOutboxState.FAILED, outbox.single { it.id == id }.state)
        assertEquals(SmsOutboxState.QUEUED, outbox.single { it.id != id }.state)
    }

    @Test
    fun laterSendWaitsForItsJobAndCanBeCancelled() {
        // Due a minute ahead, so processDue must schedule the send, not hand it over.
        val due = System.currentTimeMillis() + 60_000
        val id = enqueue(due = due)
        core.processDue()
        assertNull(carrier.lastSentMultipartTextMessageParams)
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // The pending job's due_at extra must equal the entry's due time.
        assertEquals(due, scheduler.getPendingJob(0x1008)!!.extras.getLong("due_at"))

        core.cancel(id)
        assertEquals(SmsOutboxState.CANCELLED, queued(id).state)
        // Cancelling also removes the pending job.
        assertNull(scheduler.getPendingJob(0x1008))
    }

    @Test
    fun interruptedHandoffBecomesUnknownAfterBootAndIsNeverResent() {
        val id = enqueue()
        val outbox = SmsOutbox(context)
        val ledger = outbox.load()
        // A handoff claimed by an earlier process whose callbacks never came.
        outbox.save(ledger.copy(outgoing = ledger.outgoing.map {
            it.copy(state = SmsOutboxState.HANDOFF, session = "earlier", handoffAt = 1, sent = listOf(null), delivery = listOf(null))
        }))
        // An explicit boot broadcast to SmsBootReceiver triggers recovery of stale handoffs.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(context, SmsBootReceiver::class.java)))
        await { SmsOutbox(context).load().outgoing.single().takeIf { it.state == SmsOutboxState.UNKNOWN } }

        // Whether the message left the phone is unknown, so processDue neither resends an UNKNOWN
        // entry nor allows it to be cancelled.
        core.processDue()
        assertNull(carrier.lastSentMultipartTextMessageParams)
        assertThrows(IllegalStateException::class.java) { core.cancel(id) }
    }

    /** A GSM SMS-DELIVER PDU in the 7-bit alphabet (plain letters, digits and spaces). */
    private fun deliverPdu(from: String, text: String): ByteArray {
        // Layout in order: SMSC length 0, first octet, sender length in digits, address type,
        // swapped digits, protocol id, data coding, a seven-octet timestamp, then the user data
        // length and the packed text.
        val out = ByteArrayOutputStream()
        val digits = from.removePrefix("+")
        out.write(0)
        // First octet of an SMS-DELIVER with TP-MMS set, with no user data header and no reply
        // path.
        out.write(0x04)
        out.write(digits.length)
        // Address type for an international number, which is why the leading + is stripped from
        // the digits.
        out.write(0x91)
        // Digits go two per octet, low nibble first, padded with F when the count is odd. For
        // "+15550123" the pairs "15", "55", "01" and "23" become 0x51, 0x55, 0x10 and 0x32.
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach {
            out.write((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16))
        }
        out.write(0)
        // Data coding 0 selects the GSM 7-bit default alphabet, whose letters, digits and space
        // sit at their ASCII positions.
        out.write(0)
        out.write(byteArrayOf(0x52, 0x10, 0x20, 0x30, 0x40, 0x50, 0x00))
        // For 7-bit text the length counts characters, not octets.
        out.write(text.length)
        var bits = 0
        var acc = 0
        // Septets are packed least significant bit first. For "Hi", 0x48 fills bits 0–6 and 0x69
        // is shifted in at bit 7, giving 0x34C8; 0xC8 is written, and 0x34 is left over and
        // flushed at the end.
        text.forEach { c ->
            acc = acc or ((c.code and 0x7f) shl bits)
            bits += 7
            while (bits >= 8) { out.write(acc and 0xff); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc and 0xff)
        return out.toByteArray()
    }

    /**
     * A deliver broadcast sent explicitly to SmsDeliverReceiver, with a one-PDU array from
     * +15550123, format 3gpp and subscription 1.
     */
    private fun delivery(text: String) = Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
        .setComponent(ComponentName(context, SmsDeliverReceiver::class.java))
        .putExtra("pdus", arrayOf(deliverPdu("+15550123", text)))
        .putExtra("format", "3gpp")
        .putExtra("subscription", sub)

    @Test
    fun deliveredSmsIsStoredOnceAndAnnouncedWithoutItsText() {
        context.sendBroadcast(delivery("Running late"))
        // Type 1 is the inbox type; the test waits for the first delivery to be stored.
        val id = await { providerRows("${Telephony.Sms.TYPE} = 1").singleOrNull()?.first }
        // The carrier repeats the broadcast: the receipt hash keeps a single provider row.
        context.sendBroadcast(delivery("Running late"))
        // A fixed pause lets the repeated broadcast be processed before the provider is checked
        // for a second row.
        Thread.sleep(200)
        assertEquals(listOf(id to Telephony.Sms.MESSAGE_TYPE_INBOX), providerRows())

        val message = SmsProvider(context).readMessages().single()
        assertEquals("Running late", message.body)
        val posted = await {
            shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
                .singleOrNull()?.takeIf { it.extras.getCharSequence("android.title") != null }
        }
        // No extra of the posted notification contains the message body.
        assertFalse(posted.extras.toString().contains("Running late"))
        // Each thread's notification is tagged sms-thread- followed by its thread id.
        assertEquals("sms-thread-${message.threadId}", shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications.single().tag)
    }

    @Test
    fun failedDeliveryIsKeptAndRecoveredLater() {
        role(false)
        context.sendBroadcast(delivery("Call me"))
        // Without the role the message cannot be stored, so it waits as one pending receipt.
        await { SmsActions(context).pendingCount().takeIf { it == 1 } }
        assertTrue(providerRows().isEmpty())

        role(true)
        // recoverSms returns how many pending receipts it stored, here 1, and the pending count
        // drops to 0.
        assertEquals(1, SmsActions(context).recoverSms())
        assertEquals(0, SmsActions(context).pendingCount())
        assertEquals("Call me", SmsProvider(context).readMessages().single().body)
    }

    @Test
    fun notificationReplyIsStagedForReviewNotSent() {
        context.sendBroadcast(delivery("Dinner"))
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val reply = await { manager.allNotifications.singleOrNull()?.actions?.singleOrNull() }
        val fillIn = Intent()
        // The reply text is placed under the RemoteInput key SmsNotifications.REPLY_TEXT, as the
        // system does when the user types a reply.
        RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn, Bundle().apply { putCharSequence(SmsNotifications.REPLY_TEXT, "On my way") })
        reply.actionIntent.send(context, 0, fillIn)

        val review = await { SmsActions(context).reviewDrafts().singleOrNull() }
        assertEquals("+15550123" to "On my way", review.recipient to review.body)
        // The staged reply gets its own notification, tagged sms-review- followed by the review
        // id.
        await { manager.activeNotifications.singleOrNull { it.tag == "sms-review-${review.id}" } }
        // Replying from a notification hands nothing to the carrier.
        assertNull(carrier.lastSentMultipartTextMessageParams)
    }

    @Test
    fun conversationIsKeptWhileASendToItIsPending() {
        // Stores a message from the same address the send below goes to, so both share a thread.
        core.receiveRecord(SmsIncomingReceipt("d".repeat(64), "+15550100", "Running late?", 1, sub))
        val thread = SmsProvider(context).readMessages().single().threadId
        val id = enqueue(due = System.currentTimeMillis() + 60_000)
        // While a queued send targets the thread, deleteThread refuses; after cancelling, the
        // thread and its provider rows can be removed.
        assertThrows(IllegalStateException::class.java) { core.deleteThread(thread) }
        core.cancel(id)
        core.deleteThread(thread)
        assertTrue(providerRows().isEmpty())
    }
}
