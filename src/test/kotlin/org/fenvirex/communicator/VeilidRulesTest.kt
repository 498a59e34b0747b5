/*
 * Checks the size limits the private-messaging code enforces, using the VeilidNativeStandIn node
 * and a VeilidAttachmentRepository fed by a scripted command. The first test sends oversized
 * native requests and builds an oversized snapshot, expecting each to throw. The second serves
 * attachment chunks of chosen sizes and expects copies and voice staging outside the limits to
 * fail.
 */
package org.fenvirex.communicator

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.fenvirex.host.VeilidNativeStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The bounds the private-messaging jobs rest on: native request/response sizes and attachment reads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VeilidNativeStandIn::class])
class VeilidRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * URL-safe Base64 with no padding and no line breaks, used here to encode each chunk's
     * data_b64.
     */
    private val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    @Test
    fun nativeRequestsAndResponsesAreBoundedInUtf8Bytes() = runBlocking<Unit> {
        AndroidKeyStoreStandIn.install()
        VeilidNativeStandIn.reset()
        NativeSecrets.initialize(app)
        // 90,000 three-byte characters are 270,000 bytes: over 256 KiB though under it in chars.
        val request = JSONObject().put("op", "import_contact").put("card", "\u20ac".repeat(90_000))
        assertThrows(IllegalArgumentException::class.java) { runBlocking { VeilidNative.execute(app, request) } }
        // A short request passes the size check and gets a normal answer; the invalid card only
        // makes ok false.
        assertEquals(false, VeilidNative.execute(app, JSONObject().put("op", "import_contact").put("card", "x")).getBoolean("ok"))
        // A peer's flood of long messages makes the local snapshot exceed 4 MiB.
        val local = VeilidNativeStandIn.local
        val bob = VeilidNativeStandIn.peer("bob")
        local.rootAuthorized = { true }
        local.handle(JSONObject().put("op", "create_identity").put("name", "Ada"))
        bob.handle(JSONObject().put("op", "create_identity").put("name", "Bob"))
        local.handle(JSONObject().put("op", "import_contact").put("card", bob.handle(JSONObject().put("op", "share")).getString("card")))
        bob.handle(JSONObject().put("op", "import_contact").put("card", local.handle(JSONObject().put("op", "share")).getString("card")))
        // Marked verified directly on Bob's side so that his sends to us are accepted.
        bob.contacts.single().verified = true
        // 270 messages of 16,000 characters are 4,320,000 bytes of text alone, above 4 MiB
        // (4,194,304).
        repeat(270) {
            bob.handle(JSONObject().put("op", "send").put("contact_id", 1).put("text", "y".repeat(16_000)).put("message_id", UUID.randomUUID().toString()))
        }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { VeilidNative.execute(app, JSONObject().put("op", "snapshot")) } }
    }

    @Test
    fun attachmentReadsAreBoundedByChunkTotalAndExpectedSize() = runBlocking<Unit> {
        val id = UUID.randomUUID().toString()
        // Serves the given chunk sizes in order; the last one carries eof.
        fun repository(vararg chunks: Int) = VeilidAttachmentRepository(app, command = { request ->
            val index = request.getInt("index")
            JSONObject().put("ok", true).put("eof", index == chunks.lastIndex)
                .put("data_b64", Base64.encodeToString(ByteArray(chunks[index]) { 7 }, flags))
        })
        // 49,152 + 1 bytes with an expected size of 49,153 succeeds and returns the byte count. A
        // first chunk of 49,153 fails below.
        assertEquals(49_153L, repository(49_152, 1).copyVerified(id, ByteArrayOutputStream(), 49_153))
        listOf(
            { runBlocking { repository(49_153).copyVerified(id, ByteArrayOutputStream(), null) } },
            { runBlocking { repository(10, 0, 10).copyVerified(id, ByteArrayOutputStream(), null) } },
            { runBlocking { repository(0).copyVerified(id, ByteArrayOutputStream(), null) } },
            { runBlocking { repository(10).copyVerified(id, ByteArrayOutputStream(), 11) } },
            { runBlocking { repository(*IntArray(171) { 49_152 } + 1).copyVerified(id, ByteArrayOutputStream(), null) } },
            { runBlocking { repository(10).copyVerified("not-a-uuid", ByteArrayOutputStream(), null) } },
            { runBlocking { repository(10).stageVoice(ByteArray(44), 1) } },
        ).forEach { assertThrows(Exception::class.java) { it() } }
    }
}
