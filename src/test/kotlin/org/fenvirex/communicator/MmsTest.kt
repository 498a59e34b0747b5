/*
 * Exercises the MMS path end to end against MmsCarrierStandIn: composing and parsing PDUs within
 * size limits, sending a draft through the carrier to the sent box, and failing and reviewing a
 * refused send. It also covers receiving, downloading and saving media, marking read and deleting,
 * notifications, the conversation screen, and the view model's drafts, attachments and shares.
 * Receivers work on their own threads, so tests poll with await, which advances the main looper
 * clock and returns the first non-null value. Each test starts from smsPhone and a cleared
 * carrier, and the looper is idled after it.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import java.time.Duration
import java.util.UUID
import org.fenvirex.host.MmsCarrierStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MmsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Subscription id passed to every send, delivery, download and carrier answer here.
     */
    private val sub = 1
    /**
     * Four fixed leading bytes, then 2,000 bytes whose values cycle as toByte wraps. It is
     * compared byte for byte after each round trip.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(2_000) { it.toByte() }

    @Before
    fun carrierPhone() {
        smsPhone(context)
        MmsCarrierStandIn.clear()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the value is there; the receivers work on their own threads. */
    private fun <T : Any> await(value: () -> T?): T {
        // Up to 1,000 passes of 5 ms looper time plus a 5 ms sleep, then it fails with timed out.
        repeat(1_000) {
            // Advancing the clock also runs delayed work, such as the draft's debounced save.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            value()?.let { return it }
            Thread.sleep(5)
        }
        error("timed out")
    }

    /**
     * Waits until exactly one record with this id is in the given state. singleOrNull gives null
     * for none or several, so the polling continues.
     */
    private fun row(id: String, state: MmsState) = await { MmsCore(context).records().singleOrNull { it.id == id && it.state == state } }

    /**
     * Reads the message box column of the provider row with this id, which shows which folder the
     * message is in.
     */
    private fun box(provider: Long): Int = context.contentResolver.query(
        Uri.parse("content://mms/$provider"), arrayOf(Telephony.Mms.MESSAGE_BOX), null, null, null,
    )!!.use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun composedPduParsesBackToTheSameMessage() {
        // Two recipients, the first written with spaces, and a part name with directories in it.
        // The last argument caps the message at 300 KiB.
        val pdu = MmsCodec.compose(context, listOf("+1 555 0101", "+15550100"), "Lunch?", listOf(MmsPart("image/png", "../x/cat.png", png)), UUID.randomUUID().toString(), 300 * 1024)
        val parsed = MmsCodec.outgoing(pdu)
        // The spaced number comes back as +15550101, listed after +15550100.
        assertEquals(MmsCodec.addresses("+15550100;+15550101"), parsed.to)
        assertEquals("Lunch?", parsed.body)
        // Only the base name of the part survives. The directory parts of ../x/cat.png are
        // dropped.
        assertEquals(listOf("image/png" to "cat.png"), parsed.parts.map { it.mime to it.name })
        assertTrue(parsed.parts.single().data.contentEquals(png))
    }

    @Test
    fun sizeLimitsRefuseOversizedMessages() {
        val token = UUID.randomUUID().toString()
        // Media alone over the limit, and a message whose headers and text push it over.
        assertThrows(IllegalArgumentException::class.java) {
            // 40,001 media bytes against a 40,000-byte limit.
            MmsCodec.compose(context, listOf("+15550100"), "", listOf(MmsPart("image/png", "a.png", ByteArray(40_001))), token, 40_000)
        }
        val full = assertThrows(IllegalArgumentException::class.java) {
            // 39,000 media bytes fit on their own, but 2,000 text characters plus the headers take
            // the message over 40,000.
            MmsCodec.compose(context, listOf("+15550100"), "x".repeat(2_000), listOf(MmsPart("image/png", "a.png", ByteArray(39_000))), token, 40_000)
        }
        assertEquals("MMS exceeds your carrier's size limit.", full.message)
        // notice rejects input one byte over MAX_BYTES.
        assertThrows(IllegalArgumentException::class.java) { MmsCodec.notice(ByteArray(MmsCodec.MAX_BYTES + 1)) }
        assertThrows(IllegalArgumentException::class.java) {
            // Twenty-one recipients, +155501000 through +155501020, are more than compose accepts.
            MmsCodec.compose(context, List(21) { "+1555010${it.toString().padStart(2, '0')}" }, "hi", emptyList(), token, 40_000)
        }
        // A row that load would refuse is not written, so the store stays readable.
        val store = MmsStore(context)
        assertThrows(IllegalArgumentException::class.java) {
            // A detail of 201 characters is refused by save, which throws before writing.
            store.save(listOf(MmsRecord(token, MmsState.FAILED, sub, "+15550100", detail = "x".repeat(201))))
        }
        assertEquals(emptyList<MmsRecord>(), store.load())
    }

    @Test
    fun sendGoesThroughTheCarrierToSent() {
        val core = MmsCore(context)
        val draft = core.saveDraft("+15550100", "On my way", null)
        // The returned record is a HANDOFF whose provider row sits in the outbox.
        val handoff = core.send(draft.id, draft.address, draft.body, sub)
        assertEquals(MmsState.HANDOFF, handoff.state)
        assertEquals(Telephony.Mms.MESSAGE_BOX_OUTBOX, box(handoff.provider!!))
        // The draft record is gone once the message is handed off.
        assertTrue(core.records().none { it.id == draft.id })
        // The carrier's answer moves the record to SENT and its provider row to the sent box.
        assertTrue(MmsCarrierStandIn.answer(context, sub))
        val sent = row(handoff.id, MmsState.SENT)
        assertEquals(Telephony.Mms.MESSAGE_BOX_SENT, box(sent.provider!!))
        // The transaction id the carrier saw is the one stored on the hand-off record.
        assertEquals(handoff.transaction, String(MmsCarrierStandIn.sent.single().transactionId))
    }

    @Test
    fun refusedSendFailsAndIsReviewedIntoANewDraft() {
        val core = MmsCore(context)
        val draft = core.saveDraft("+15550100", "Again?", null)
        val handoff = core.send(draft.id, draft.address, draft.body, sub)
        // The next carrier answer fails with an HTTP error code.
        MmsCarrierStandIn.refuseNext = SmsManager.MMS_ERROR_HTTP_FAILURE
        assertTrue(MmsCarrierStandIn.answer(context, sub))
        val failed = row(handoff.id, MmsState.FAILED)
        assertEquals(Telephony.Mms.MESSAGE_BOX_FAILED, box(failed.provider!!))
        // reviewRetry turns the failed record into a new DRAFT with the same body and address.
        val retry = core.reviewRetry(failed.id, true)
        assertEquals(MmsState.DRAFT, retry.state)
        assertEquals("Again?", retry.body)
        assertEquals(failed.address, retry.address)
    }

    /** A message from +15550177 with text and a picture, noticed, downloaded and received. */
    private fun receive(): MmsRecord {
        MmsCarrierStandIn.deliver(context, "+15550177", listOf("+15550100"), listOf(Triple("text/plain", "text.txt", "Photo attached".toByteArray()), Triple("image/png", "p.png", png)), sub)
        // The incoming notice is recorded on a receiver thread, so it is awaited.
        val notice = await { MmsCore(context).records().singleOrNull { it.state == MmsState.NOTICE } }
        assertEquals("+15550177", notice.address)
        MmsCore(context).download(notice.id)
        // download sets the record to DOWNLOADING at once, before the carrier answers.
        assertEquals(MmsState.DOWNLOADING, MmsCore(context).records().single { it.id == notice.id }.state)
        assertTrue(MmsCarrierStandIn.answer(context, sub))
        return row(notice.id, MmsState.RECEIVED)
    }

    @Test
    fun noticeIsDownloadedIntoTheInboxAndItsMediaSaved() {
        val received = receive()
        assertEquals("Photo attached", received.body)
        assertEquals(Telephony.Mms.MESSAGE_BOX_INBOX, box(received.provider!!))
        // The provider shows one message with the text as its body and the picture as its only
        // listed part.
        val message = MmsProvider(context).read().single()
        assertEquals("Photo attached", message.body)
        val (part, mime) = message.mms!!.parts.single()
        assertEquals("image/png", mime)
        // Saving the part copies the bytes the carrier sent to the chosen document.
        val destination = File(context.cacheDir, "saved.png")
        val failed = mutableStateOf(true)
        // failed starts true, so the assertion below proves saveCarrierMedia cleared it.
        runBlocking { saveCarrierMedia(context, Uri.parse("content://mms/part/$part"), Uri.fromFile(destination), failed) }
        assertFalse(failed.value)
        assertTrue(destination.readBytes().contentEquals(png))
    }

    @Test
    fun receivedThreadIsMarkedReadAndDeleted() {
        receive()
        val thread = MmsProvider(context).read().single().threadId
        // A received message starts unread.
        assertFalse(MmsProvider(context).read().single().read)
        MmsProvider(context).markRead(thread, true)
        assertTrue(MmsProvider(context).read().single().read)
        MmsProvider(context).delete(thread)
        assertTrue(MmsProvider(context).read().isEmpty())
    }

    @Test
    fun unreadMmsIsNotifiedOpenedAndDismissed() {
        receive()
        val notifications = context.getSystemService(NotificationManager::class.java)
        // The message's notification is found by its sms-thread- tag prefix.
        val posted = await { shadowOf(notifications).activeNotifications.singleOrNull { it.tag?.startsWith("sms-thread-") == true } }
        val open = shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals("org.fenvirex.communicator.OPEN_MMS", open.action)
        // The open_id extra of the content intent leads back to the message's thread.
        val thread = MmsNotifications(context).open(open.getStringExtra("open_id")!!)!!
        assertEquals(MmsProvider(context).read().single().threadId, thread.id)
        // Sending the delete intent acts as the user dismissing it, and the await waits until it
        // is no longer active.
        posted.notification.deleteIntent.send()
        await { shadowOf(notifications).activeNotifications.none { it.tag == posted.tag }.takeIf { it } }
        // A dismissed message is not posted again.
        MmsNotifications(context).reconcile()
        assertTrue(shadowOf(notifications).activeNotifications.none { it.tag == posted.tag })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun conversationScreenDownloadsANotice() {
        MmsCarrierStandIn.deliver(context, "+15550177", listOf("+15550100"), listOf(Triple("text/plain", "t.txt", "Seen this?".toByteArray())), sub)
        val model = MmsViewModel(context)
        // The view model picks up the incoming notice itself. The test waits for it to appear in
        // model.records.
        val notice = await { model.records.singleOrNull { it.state == MmsState.NOTICE } }
        model.openRecord(notice.id)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MmsConversation(model) {} }
        // takeIf gives null until Download shows, so await keeps polling.
        await { activity.screenTexts().takeIf { "Download" in it } }
        activity.click("Download")
        await { MmsCore(context).records().singleOrNull { it.id == notice.id && it.state == MmsState.DOWNLOADING } }
        assertTrue(MmsCarrierStandIn.answer(context, sub))
        assertEquals("Seen this?", row(notice.id, MmsState.RECEIVED).body)
        await { activity.screenTexts().takeIf { "Received" in it } }
    }

    @Test
    fun downloadOfAnUnknownLocationFails() {
        val core = MmsCore(context)
        MmsCarrierStandIn.deliver(context, "+15550177", listOf("+15550100"), listOf(Triple("text/plain", "t.txt", "hi".toByteArray())), sub)
        val notice = await { core.records().singleOrNull { it.state == MmsState.NOTICE } }
        // After the clear, the carrier no longer holds the message at the notice's location, so
        // the download answer fails.
        MmsCarrierStandIn.clear()
        core.download(notice.id)
        assertTrue(MmsCarrierStandIn.answer(context, sub))
        // The failed record keeps the notice's location.
        assertEquals(notice.location, row(notice.id, MmsState.FAILED).location)
    }

    @Test
    fun viewModelOpensAndSavesTheEditedDraft() {
        val other = MmsCore(context).saveDraft("+15550111", "Other", null)
        val model = MmsViewModel(context)
        model.open("+15550100", "Hi")
        val opened = await { model.current }
        assertEquals("Hi", opened.body)
        // Waits until the other draft is in the model's records before switching to it.
        await { model.records.firstOrNull { it.id == other.id } }
        model.body("Hi there")
        // Another draft opened before the debounced save has run: the edit still lands in its own draft.
        model.openRecord(other.id)
        await { MmsCore(context).findDraft("+15550100")?.takeIf { it.body == "Hi there" } }
        assertEquals("Other", MmsCore(context).records().single { it.id == other.id }.body)
    }

    @Test
    fun mediaIsAttachedToTheDraftAndRemoved() {
        // A file whose first bytes are #!AMR and a newline, followed by 1,000 zero bytes.
        val clip = File(context.cacheDir, "clip.amr").apply { writeBytes("#!AMR\n".toByteArray() + ByteArray(1_000)) }
        val uri = Uri.parse("content://media.test/clip")
        // Registers ClipProvider under the media.test authority so the content uri resolves to it.
        // file is set before attach reads it.
        Robolectric.setupContentProvider(ClipProvider::class.java, "media.test")
        ClipProvider.file = clip
        val model = MmsViewModel(context)
        model.open("+15550100", "Listen")
        await { model.current }
        model.attach(uri)
        val attached = await { model.current?.takeIf { it.attachment.isNotEmpty() } }
        // The attached type is audio/amr, the type ClipProvider.getType reports.
        assertEquals("audio/amr", attached.mime)
        assertTrue(MmsCore(context).draftPart(MmsCore(context).records().single { it.id == attached.id })!!.data.contentEquals(clip.readBytes()))
        model.removeMedia()
        await { model.current?.takeIf { it.attachment.isEmpty() && it.mime.isEmpty() } }
    }

    /** The app that shares a clip: one audio file under its own authority. */
    class ClipProvider : ContentProvider() {
        /**
         * Shared by every instance, so the test can point the provider at the file it wrote.
         */
        companion object { lateinit var file: File }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "audio/amr"
        /**
         * Serves the same file read-only for any uri. The other operations return null or zero.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun shareToARecipientWithADraftIsAppended() {
        val model = MmsViewModel(context)
        model.open("+15550100", "First")
        await { model.current?.takeIf { !model.busy } }
        // A share for a recipient who already has a draft is accepted, but the model then fills
        // shareAddress and waits for a choice instead of replacing the draft.
        assertTrue(model.importExternal(ExternalMms("+15550100", "Second", null), UUID.randomUUID().toString()))
        await { model.current?.takeIf { it.shareAddress.isNotEmpty() && !model.busy } }
        model.appendSharedDraft()
        // appendSharedDraft joins the two bodies with a blank line.
        val merged = await { model.current?.takeIf { it.body == "First\n\nSecond" } }
        // Only one draft remains afterwards, the merged one.
        assertEquals(listOf(merged.id), MmsCore(context).records().filter { it.state == MmsState.DRAFT }.map { it.id })
    }

    @Test
    fun sharedTextBecomesADraft() {
        // An mmsto uri whose body query is percent-encoded.
        val share = Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:+15550100?body=From%20a%20share"))
        assertTrue(MmsExternal.handles(share))
        val model = MmsViewModel(context)
        val id = UUID.randomUUID().toString()
        assertTrue(model.importExternal(MmsExternal.parse(share), id))
        // acceptedShareId equals the id passed to importExternal once the share is taken.
        await { model.acceptedShareId?.takeIf { it == id } }
        assertEquals("From a share", model.current!!.body)
        // Both sides go through addresses and address before they are compared, so formatting
        // differences do not fail the check.
        assertEquals(MmsCodec.address(listOf("+15550100")), MmsCodec.address(MmsCodec.addresses(model.current!!.address)))
    }
}
