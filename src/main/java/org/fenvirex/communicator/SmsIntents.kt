package org.fenvirex.communicator

import android.content.Intent
import android.net.Uri

/**
 * Only ACTION_SENDTO with an sms/smsto/mms/mmsto URI and no stream or clip
 * data is read; everything else is ignored, never partially interpreted.
 */
object SmsIntents {
    private val smsSchemes = setOf("sms", "smsto", "mms", "mmsto")
    private const val MAX_RAW_URI = 4096

    /** (destination, body) when the intent is a valid quick reply, else null. */
    fun prefill(intent: Intent): Pair<String, String>? {
        return try {
            if (intent.action != Intent.ACTION_SENDTO) return null
            // Intents claimed by MmsExternal are never prefilled here.
            if (MmsExternal.handles(intent)) return null
            // Plain quick-reply text intents only.
            if (intent.clipData != null || intent.hasExtra(Intent.EXTRA_STREAM)) return null
            val uri = intent.data ?: return null
            if (uri.scheme !in smsSchemes || uri.toString().length > MAX_RAW_URI) return null
            // Split before decoding, so an escaped '?' or '&' never acts as a separator.
            val ssp = uri.encodedSchemeSpecificPart ?: ""
            val address = Uri.decode(ssp.substringBefore('?'))
            // Empty when the URI has no '?', so queryBody stays null.
            val query = ssp.substringAfter('?', "")
            val queryBody = query.split('&')
                .firstOrNull { Uri.decode(it.substringBefore('=')) == "body" }
                ?.let { Uri.decode(it.substringAfter('=', "")) }
            // Order is the sms_body extra, then EXTRA_TEXT, then the URI body parameter, else
            // empty.
            val extraBody = intent.getStringExtra("sms_body")
                ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                ?: queryBody
                ?: ""
            // Anything the composer cannot hold is refused, not truncated or reinterpreted.
            if (address.isNotEmpty() && !SmsCore.validDestination(address)) return null
            if (extraBody.length > 16_000) return null
            // Text with unpaired surrogates cannot encode to UTF-8, so it is refused.
            if (!Charsets.UTF_8.newEncoder().canEncode(extraBody)) return null
            address to extraBody
        } catch (_: Exception) {
            // Any exception while reading the intent means no prefill.
            null
        }
    }
}
