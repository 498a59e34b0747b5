/*
 * Keeps at most one pending pairing or contact code, taken from successful operation responses and
 * published through a StateFlow. Each observe call first drops a stored code that belongs to
 * another identity or device or has expired. It then classifies the response card by operation or
 * content, reads the card's embedded expiry and stores a new code with a bounded lifetime. Both
 * observe and dismiss lock the instance, so updates to the code and the id counter are serialized.
 */
package org.fenvirex.communicator

import android.os.SystemClock
import android.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class VeilidLocalCodeMailbox(
    private val unixSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val pending = MutableStateFlow<VeilidLocalCode?>(null)
    val codes: StateFlow<VeilidLocalCode?> = pending
    private var sequence = 0L

    fun observe(operation: String, response: JSONObject, state: VeilidState) {
        synchronized(this) {
            // This is a monotonic millisecond time, compared with expiresAt, while nativeExpiresAt
            // is compared in wall-clock seconds.
            val received = now()
            // Drop a pending code that belongs to another identity/device or has expired.
            pending.value?.let { code ->
                if (code.identity != state.identity || code.device != state.device || code.expiresAt <= received ||
                    code.nativeExpiresAt?.let { it <= unixSeconds() } == true
                ) pending.value = null
            }
            // A failed response still runs the expiry sweep above but never replaces the code.
            if (!response.optBoolean("ok")) return
            if (operation == "pairing_cancel") { pending.value = null; return }
            val card = response.opt("card") as? String ?: return
            // An empty card, or one over 262,144 UTF-8 bytes, is ignored and any current code is
            // kept.
            if (card.isEmpty() || card.toByteArray().size > 262_144) return
            val kind = when (operation) {
                "pairing_prepare_request" -> VeilidLocalCodeKind.Request
                "pairing_invitation" -> VeilidLocalCodeKind.Invitation
                "pairing_approve" -> VeilidLocalCodeKind.Grant
                else -> when {
                    // Other operations classify the card by its content: first the link prefix,
                    // then the shape of the JSON envelope.
                    card.startsWith("FENVIREX-LINK-1:") -> VeilidLocalCodeKind.Grant
                    else -> {
                        val envelope = if (card.startsWith("{")) runCatching { JSONObject(card) }.getOrNull() else null
                        when {
                            envelope?.optJSONObject("body")?.has("challenge") == true -> VeilidLocalCodeKind.Invitation
                            envelope?.has("device_signature") == true -> VeilidLocalCodeKind.Request
                            else -> VeilidLocalCodeKind.Contact
                        }
                    }
                }
            }
            val nativeExpiry = nativeExpiry(card)
            // Only Contact codes may lack an embedded expiry; other kinds without one are
            // discarded.
            if (kind != VeilidLocalCodeKind.Contact && nativeExpiry == null) return
            // Example: an expiry 300 s ahead gives 300,000 ms, while 2,000 s ahead is capped at
            // 600,000 ms. With no expiry, MAX_AGE_MILLIS applies.
            val lifetime = nativeExpiry?.minus(unixSeconds())?.coerceAtMost(600L)?.times(1_000L) ?: MAX_AGE_MILLIS
            // An already passed native expiry makes the lifetime zero or negative, which clears
            // any code.
            if (lifetime <= 0L) {
                pending.value = null
                return
            }
            // The pre-incremented sequence gives each stored code a new id, so a late dismiss
            // cannot remove a newer code.
            pending.value = VeilidLocalCode(++sequence, state.identity, state.device, card, kind, received + lifetime, nativeExpiry)
        }
    }

    @Synchronized
    fun dismiss(id: Long) {
        if (pending.value?.id == id) { pending.value = null }
    }

    // Reads "expires_at_unix" from the card's body (or its nested invitation body); null if absent or unparsable.
    private fun nativeExpiry(card: String): Long? = runCatching {
        val json = when {
            card.startsWith("FENVIREX-LINK-1:") || card.startsWith("FENVIREX-RICH-1:") -> {
                // Decodes URL-safe, unpadded Base64 from the text after the first colon.
                val bytes = Base64.decode(card.substringAfter(':'), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                try {
                    JSONObject(String(bytes, Charsets.UTF_8))
                } finally {
                    // The decoded bytes are zeroed even when parsing throws.
                    bytes.fill(0)
                }
            }
            card.startsWith("{") -> JSONObject(card)
            else -> return@runCatching null
        }
        // Link cards nest the body under "grant". A nested invitation body, when present, takes
        // precedence.
        val body = (if (card.startsWith("FENVIREX-LINK-1:")) json.getJSONObject("grant").getJSONObject("body") else json.getJSONObject("body"))
            .let { it.optJSONObject("invitation")?.optJSONObject("body") ?: it }
        // A non-positive expiry counts as absent, and any missing key or parse error yields null.
        body.getLong("expires_at_unix").takeIf { it > 0 }
    }.getOrNull()

    companion object {
        // This is 600,000 ms, matching the 600-second cap in observe.
        const val MAX_AGE_MILLIS = 10L * 60L * 1_000L
    }
}
