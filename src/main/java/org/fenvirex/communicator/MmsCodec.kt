/*
 * Converts between raw MMS PDU bytes and the app's MmsNotice, DecodedMms and MmsPart values, and
 * enforces size, part-count, recipient and MIME limits along the way. Incoming bytes go through
 * parsed, are cast to the expected PDU type, and then have their addresses normalized by
 * recipients and their body split by content. compose builds a SendReq with the caller's UUID
 * token as the transaction id. sentResponse later accepts a confirmation only if it carries that
 * same id. The object holds no state beyond its constants.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri
import com.android.messaging.mmslib.pdu.EncodedStringValue
import com.android.messaging.mmslib.pdu.GenericPdu
import com.android.messaging.mmslib.pdu.MultimediaMessagePdu
import com.android.messaging.mmslib.pdu.NotificationInd
import com.android.messaging.mmslib.pdu.PduBody
import com.android.messaging.mmslib.pdu.PduComposer
import com.android.messaging.mmslib.pdu.PduParser
import com.android.messaging.mmslib.pdu.PduPart
import com.android.messaging.mmslib.pdu.RetrieveConf
import com.android.messaging.mmslib.pdu.SendConf
import com.android.messaging.mmslib.pdu.SendReq
import java.security.MessageDigest
import java.util.UUID

/** MMS PDU parsing and composing with bounded sizes and part counts. */
object MmsCodec {
    const val MAX_PARTS = 32
    /**
     * 700 * 1024 = 716800 bytes. This caps the raw PDU in parsed, the running total of part data
     * in content and the caller's limit in compose.
     */
    const val MAX_BYTES = 700 * 1024

    /**
     * content throws on any part that is not SMIL, plain text or one of these types, and compose
     * requires every attachment to be one of them.
     */
    val mediaTypes = setOf(
        "image/jpeg",
        "image/png",
        "image/gif",
        "image/webp",
        "video/mp4",
        "video/3gpp",
        "audio/amr",
        "audio/3gpp",
        "audio/mpeg",
        "audio/mp4",
        "text/vcard",
        "text/x-vcard",
    )

    /**
     * Strips any "/TYPE=" suffix, validates each address and maps it to its phoneDisplayKey, then
     * removes duplicates and sorts. Two inputs that differ only by a "/TYPE=PLMN" suffix therefore
     * collapse into one entry.
     */
    fun recipients(values: List<String>): List<String> {
        val normalized =
            values.map {
                require(it.length <= 256)
                val value = it.substringBefore("/TYPE=").trim()
                require(value.isNotEmpty() && SmsCore.validDestination(value) && phoneDisplayKey(value) != null)
                phoneDisplayKey(value)!!
            }
                .distinct()
                .sorted()
        // The count is checked after duplicates are removed, so an empty list, or more than 20
        // distinct numbers, fails.
        require(normalized.size in 1..20)
        return normalized
    }

    /**
     * Because the list is sorted, the same set of recipients always gives the same joined string,
     * whatever the input order.
     */
    fun address(values: List<String>): String =
        recipients(values).joinToString(";")

    /**
     * Accepts either ';' or ',' as a separator and drops blank pieces before validating.
     */
    fun addresses(value: String): List<String> =
        recipients(value.split(';', ',').map(String::trim).filter(String::isNotEmpty))

    private fun text(value: EncodedStringValue?): String =
        value?.string.orEmpty().also { require(it.length <= 16000) }

    private fun bytes(value: ByteArray?): String = value?.toString(Charsets.UTF_8).orEmpty()

    private fun parsed(data: ByteArray): GenericPdu {
        require(data.size in 1..MAX_BYTES)
        // A null parse result becomes an IllegalStateException. A PDU of the wrong type is
        // rejected by each caller's as? cast.
        return PduParser(data, true).parse() ?: error("MMS data could not be read.")
    }

    fun notice(data: ByteArray): MmsNotice {
        val notice = parsed(data) as? NotificationInd ?: error("Not an MMS notification")
        val location = bytes(notice.contentLocation)
        val uri = Uri.parse(location)
        // The content location must be an http or https URL of 1 to 2048 characters, with a host
        // and with no user info or fragment.
        require(location.length in 1..2048 && uri.scheme in setOf("http", "https") && !uri.host.isNullOrEmpty() && uri.userInfo == null && uri.fragment == null)
        require(notice.messageSize in 1..MAX_BYTES.toLong())
        val id = bytes(notice.transactionId)
        require(id.length in 1..200 && id.none(Character::isISOControl))
        // The sender here is only trimmed and truncated, not validated through recipients as
        // retrieve does.
        return MmsNotice(id, location, notice.messageSize, text(notice.from).substringBefore("/TYPE=").take(256))
    }

    fun retrieve(data: ByteArray): DecodedMms {
        val retrieved = parsed(data) as? RetrieveConf ?: error("Not an MMS retrieval")
        // A missing From header reads as "", which recipients rejects. single() holds because one
        // input can normalize to at most one entry.
        val sender = recipients(listOf(text(retrieved.from))).single()
        val targets = (retrieved.to.orEmpty().toList() + retrieved.cc.orEmpty()).map(::text)
        // A retrieval with no To or Cc is allowed, which calling recipients on an empty list would
        // not permit.
        val others = if (targets.isEmpty()) emptyList() else recipients(targets)
        val (body, media) = content(retrieved)
        // The PDU date is in seconds. This bound keeps the multiplication by 1000 below from
        // overflowing a Long.
        require(retrieved.date in 0..Long.MAX_VALUE / 1000)
        return DecodedMms(
            from = sender,
            to = others,
            body = body,
            parts = media,
            timestamp = retrieved.date * 1000,
            messageId = bytes(retrieved.messageId).take(256),
        )
    }

    fun outgoing(data: ByteArray): DecodedMms {
        val req = parsed(data) as? SendReq ?: error("Not an outgoing MMS")
        val (body, media) = content(req)
        // Outgoing PDUs have no decoded sender, timestamp or message id, so these are "", 0 and
        // "".
        return DecodedMms("", recipients(req.to.orEmpty().map(::text)), body, media, 0, "")
    }

    private fun content(pdu: MultimediaMessagePdu): Pair<String, List<MmsPart>> {
        val body = checkNotNull(pdu.body)
        require(body.partsNum in 1..MAX_PARTS)
        var total = 0
        val text = mutableListOf<String>()
        val media = mutableListOf<MmsPart>()
        repeat(body.partsNum) { index ->
            val part = body.getPart(index)
            val type = bytes(part.contentType).lowercase()
            // A part with no data counts as zero bytes but is still handled by its type.
            val data = part.data ?: ByteArray(0)
            total += data.size
            require(total <= MAX_BYTES)
            when (type) {
                "application/smil" -> Unit

                "text/plain" -> {
                    // 106 is the MIBenum for UTF-8.
                    val charset = if (part.charset > 0) part.charset else 106
                    val raw = EncodedStringValue(charset, data).string
                    require(raw.length <= 16000)
                    text += raw
                }

                else -> {
                    // An unknown type throws IllegalStateException, unlike the
                    // IllegalArgumentException from the require checks.
                    check(type in mediaTypes) {
                        "Unsupported MMS part; original PDU is retained for recovery."
                    }
                    // The name is taken from the filename first, then the name, then the content
                    // location.
                    val name = safeName(bytes(part.filename ?: part.name ?: part.contentLocation), index)
                    media += MmsPart(type, name, data)
                }
            }
        }
        // Each text part fits within 16000 characters on its own, but the parts joined with
        // newlines must also fit.
        val joinedText = text.joinToString("\n")
        require(joinedText.length <= 16000)
        return joinedText to media
    }

    fun compose(
        context: Context,
        targets: List<String>,
        body: String,
        media: List<MmsPart>,
        token: String,
        limit: Int,
    ): ByteArray {
        // Throws IllegalArgumentException unless the token is a UUID. The token then becomes the
        // transaction id that sentResponse compares against.
        UUID.fromString(token)
        val to = recipients(targets)
        require(body.length <= 16000 && (body.isNotBlank() || media.isNotEmpty()) && media.size <= 10)
        require(limit in 1..MAX_BYTES)
        // Only the attachments are checked here. Headers and text are counted when the composed
        // PDU is checked against the same limit.
        require(media.sumOf { it.data.size.toLong() } <= limit)
        val request =
            SendReq().apply {
                this.to = to.map(::EncodedStringValue).toTypedArray()
                // Placeholder sender address to be inserted on sending.
                from = EncodedStringValue("insert-address-token")
                transactionId = token.toByteArray(Charsets.US_ASCII)
                // The date is stored in seconds, the same unit retrieve multiplies by 1000.
                date = System.currentTimeMillis() / 1000
                contentType = "application/vnd.wap.multipart.mixed".toByteArray(Charsets.US_ASCII)
                messageClass = "personal".toByteArray(Charsets.UTF_8)
                // 60 * 60 * 24 * 7 = 604800 seconds, one week.
                expiry = 60 * 60 * 24 * 7
                deliveryReport = 129
                readReport = 129
            }
        request.body =
            PduBody().apply {
                // This tests isNotEmpty, not isNotBlank, so a whitespace-only body sent with media
                // still produces a text part.
                if (body.isNotEmpty()) {
                    add("text/plain", "text.txt", body.toByteArray(Charsets.UTF_8))
                }
                media.forEachIndexed { index, part ->
                    require(part.mime in mediaTypes)
                    add(part.mime, safeName(part.name, index), part.data)
                }
            }
        return checkNotNull(PduComposer(context, request).make())
            .also { require(it.size <= limit) { "MMS exceeds your carrier's size limit." } }
    }

    /**
     * Writes the same name into both name and contentLocation, and sets a UTF-8 charset only on
     * text/plain parts.
     */
    private fun PduBody.add(type: String, name: String, bytes: ByteArray) {
        addPart(
            PduPart().apply {
                contentType = type.toByteArray(Charsets.US_ASCII)
                this.name = name.toByteArray(Charsets.UTF_8)
                contentLocation = name.toByteArray(Charsets.UTF_8)
                data = bytes
                if (type == "text/plain") charset = 106
            },
        )
    }

    fun sentResponse(data: ByteArray, transaction: String): String {
        val conf = parsed(data) as? SendConf ?: error("Missing MMS send confirmation")
        // The confirmation must echo the transaction id given to compose.
        require(bytes(conf.transactionId) == transaction && conf.responseStatus == 128)
        val id = bytes(conf.messageId)
        require(id.length in 1..256)
        return id
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte.
     */
    fun hash(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * Keeps the last path segment and drops other characters. For example, "../dir/pic (1).jpg"
     * becomes "pic 1.jpg", and a name with nothing left becomes "attachment-3" at index 3.
     */
    fun safeName(name: String, index: Int): String =
        name.substringAfterLast('/').substringAfterLast('\\')
            .filter { it.isLetterOrDigit() || it in "._- " }
            .take(100)
            .ifBlank { "attachment-$index" }
}
