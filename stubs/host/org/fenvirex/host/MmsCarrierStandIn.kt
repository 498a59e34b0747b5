// Stands in for the carrier's side of MMS (the MMSC and the phone's MMS service), which Robolectric
// lacks. Robolectric's ShadowSmsManager records sendMultimediaMessage and downloadMultimediaMessage
// with their content URIs and PendingIntents; answer() reads the request through the given URI and
// replies through the given PendingIntent: an m-send-conf echoing the request's transaction id for
// a send, or, for a download, the m-retrieve-conf composed from the message held at that location.
// deliver() is the other direction: the carrier takes a message for this phone, keeps it under a
// new location and hands the m-notification-ind to the app as a WAP push. The start and the tests
// use it; the app's main code never does.
package org.fenvirex.host

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import com.google.android.mms.pdu.EncodedStringValue
import com.google.android.mms.pdu.PduBody
import com.google.android.mms.pdu.PduComposer
import com.google.android.mms.pdu.PduParser
import com.google.android.mms.pdu.PduPart
import com.google.android.mms.pdu.SendReq
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import org.robolectric.Shadows.shadowOf

object MmsCarrierStandIn {
    /** A message held by the carrier: the sender, the recipients and the parts (mime, name, data). */
    class Held(val from: String, val to: List<String>, val parts: List<Triple<String, String, ByteArray>>, val dateSeconds: Long)

    private val mailbox = mutableMapOf<String, Held>()

    /** When set, the carrier refuses the next request with this SmsManager.MMS_ERROR_* code. */
    var refuseNext: Int? = null

    /** Messages this phone sent through the carrier, in order. */
    val sent = mutableListOf<SendReq>()

    /**
     * Takes a message for this phone, keeps it under a new location and broadcasts its
     * notification to the app's WAP-push receiver. Returns the notification PDU.
     */
    fun deliver(context: Context, from: String, to: List<String>, parts: List<Triple<String, String, ByteArray>>, sub: Int): ByteArray {
        val id = UUID.randomUUID().toString()
        val location = "https://mmsc.carrier.invalid/m/$id"
        val held = Held(from, to, parts, System.currentTimeMillis() / 1000)
        mailbox[location] = held
        val notice = notification(id, location, from, retrieveConf(context, held, id).size.toLong())
        // The phone delivers WAP pushes as an ordered broadcast, so the receiver may set a result.
        context.sendOrderedBroadcast(
            Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setComponent(ComponentName(context.packageName, "${context.packageName}.MmsNoticeReceiver"))
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", notice)
                .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", sub),
            null,
        )
        return notice
    }

    /**
     * Answers what the app last asked of the carrier on this subscription's SmsManager. Returns
     * false when nothing was asked.
     */
    fun answer(context: Context, sub: Int): Boolean {
        // The app may have asked through the system service's manager or the static one.
        val shadow = listOf(
            context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(sub),
            SmsManager.getSmsManagerForSubscriptionId(sub),
        ).map { shadowOf(it) }.firstOrNull { it.lastSentMultimediaMessageParams != null || it.lastDownloadedMultimediaMessageParams != null }
            ?: return false
        refuseNext?.let { code ->
            val pending = shadow.lastSentMultimediaMessageParams?.sentIntent ?: shadow.lastDownloadedMultimediaMessageParams?.downloadedIntent ?: return false
            shadow.clearLastSentMultimediaMessageParams(); shadow.clearLastDownloadedMultimediaMessageParams()
            refuseNext = null
            pending.send(context, code, Intent())
            return true
        }
        shadow.lastSentMultimediaMessageParams?.let { request ->
            shadow.clearLastSentMultimediaMessageParams()
            val pdu = checkNotNull(context.contentResolver.openInputStream(request.contentUri)).use { it.readBytes() }
            val sendReq = PduParser(pdu, true).parse() as? SendReq
            if (sendReq == null) {
                request.sentIntent!!.send(context, SmsManager.MMS_ERROR_INVALID_APN, Intent())
                return true
            }
            sent += sendReq
            val messageId = sha256(pdu).take(32)
            request.sentIntent!!.send(context, Activity.RESULT_OK, Intent().putExtra(SmsManager.EXTRA_MMS_DATA, sendConf(sendReq.transactionId, messageId)))
            return true
        }
        shadow.lastDownloadedMultimediaMessageParams?.let { request ->
            shadow.clearLastDownloadedMultimediaMessageParams()
            val held = mailbox[request.locationUrl]
            if (held == null) {
                request.downloadedIntent!!.send(context, SmsManager.MMS_ERROR_HTTP_FAILURE, Intent())
                return true
            }
            val data = retrieveConf(context, held, request.locationUrl.substringAfterLast('/'))
            checkNotNull(context.contentResolver.openOutputStream(request.contentUri, "w")).use { it.write(data) }
            request.downloadedIntent!!.send(context, Activity.RESULT_OK, Intent())
            return true
        }
        return false
    }

    fun clear() { mailbox.clear(); sent.clear(); refuseNext = null }

    /** m-retrieve-conf: the framework composes the multipart body as for m-send-req; the header then names it a retrieval and carries a message id. */
    private fun retrieveConf(context: Context, held: Held, id: String): ByteArray {
        val req = SendReq().apply {
            from = EncodedStringValue(held.from)
            to = held.to.map(::EncodedStringValue).toTypedArray()
            transactionId = id.toByteArray(Charsets.US_ASCII)
            date = held.dateSeconds
            contentType = "application/vnd.wap.multipart.mixed".toByteArray(Charsets.US_ASCII)
            body = PduBody().apply {
                held.parts.forEach { (mime, name, data) ->
                    addPart(PduPart().apply {
                        contentType = mime.toByteArray(Charsets.US_ASCII)
                        this.name = name.toByteArray(Charsets.UTF_8)
                        contentLocation = name.toByteArray(Charsets.UTF_8)
                        if (mime == "text/plain") charset = 106
                        this.data = data
                    })
                }
            }
        }
        val composed = checkNotNull(PduComposer(context, req).make())
        check(composed[0] == 0x8C.toByte() && composed[1] == 0x80.toByte())
        return ByteArrayOutputStream().apply {
            write(0x8C); write(0x84) // X-Mms-Message-Type: m-retrieve-conf
            write(0x8B); text("carrier-$id") // Message-ID
            write(composed, 2, composed.size - 2)
        }.toByteArray()
    }

    private fun notification(id: String, location: String, from: String, size: Long): ByteArray =
        ByteArrayOutputStream().apply {
            write(0x8C); write(0x82) // X-Mms-Message-Type: m-notification-ind
            write(0x98); text(id) // X-Mms-Transaction-ID
            write(0x8D); write(0x92) // X-Mms-MMS-Version 1.2
            val sender = from.toByteArray(Charsets.UTF_8)
            write(0x89); length(sender.size + 2); write(0x80); write(sender); write(0) // From: address-present
            write(0x8A); write(0x80) // X-Mms-Message-Class: personal
            write(0x8E); long(size) // X-Mms-Message-Size
            val expiry = ByteArrayOutputStream().apply { write(0x81); long(7L * 24 * 60 * 60) }.toByteArray()
            write(0x88); length(expiry.size); write(expiry) // X-Mms-Expiry: relative
            write(0x83); text(location) // X-Mms-Content-Location
        }.toByteArray()

    private fun sendConf(transaction: ByteArray, messageId: String): ByteArray =
        ByteArrayOutputStream().apply {
            write(0x8C); write(0x81) // X-Mms-Message-Type: m-send-conf
            write(0x98); write(transaction); write(0) // X-Mms-Transaction-ID
            write(0x8D); write(0x92) // X-Mms-MMS-Version 1.2
            write(0x92); write(0x80) // X-Mms-Response-Status: Ok
            write(0x8B); text(messageId) // Message-ID
        }.toByteArray()

    private fun ByteArrayOutputStream.text(value: String) { write(value.toByteArray(Charsets.US_ASCII)); write(0) }

    private fun ByteArrayOutputStream.length(value: Int) {
        if (value < 31) { write(value); return }
        write(31)
        val groups = generateSequence(value) { it ushr 7 }.takeWhile { it > 0 }.map { it and 0x7F }.toList().reversed()
        groups.forEachIndexed { i, g -> write(if (i < groups.size - 1) g or 0x80 else g) }
    }

    private fun ByteArrayOutputStream.long(value: Long) {
        val bytes = generateSequence(value) { it ushr 8 }.takeWhile { it > 0 }.map { (it and 0xFF).toInt() }.toList().reversed()
            .ifEmpty { listOf(0) }
        write(bytes.size); bytes.forEach(::write)
    }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
}
