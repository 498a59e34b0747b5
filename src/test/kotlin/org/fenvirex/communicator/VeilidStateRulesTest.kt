/*
 * Tests the validation rules of the private state. VeilidState.parse must refuse out-of-range
 * snapshots and read the rich flags, and the group list row must hide an expired last message.
 * VeilidLocalCodeMailbox is driven with a fixed Unix time and a movable elapsed clock: it keeps at
 * most one code for the current identity and expires it by that clock. InboxArrivals must mark a
 * conversation unread only for messages that arrive while it is not shown.
 */
package org.fenvirex.communicator

import android.util.Base64
import java.util.UUID
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the private state rests on: what VeilidState.parse refuses, and the local-code mailbox. */
@RunWith(RobolectricTestRunner::class)
class VeilidStateRulesTest {
    /**
     * URL-safe Base64 with no padding and no line breaks, as used to build the grant card below.
     */
    private val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    @Test
    fun parseRejectsOutOfRangeStatesAndReadsTheRichFlags() {
        val member = JSONObject().put("identity_id", "i").put("device_id", "d")
        val group = { id: String -> JSONObject().put("id", id).put("title", "t").put("epoch", 0).put("members", JSONArray().put(member)) }
        // Builds a state with one contact holding one message whose attachment has the given size.
        val attachment = { size: Long ->
            JSONObject().put("contacts", JSONArray().put(JSONObject().put("id", 1).put("messages", JSONArray().put(
                JSONObject().put("id", "m").put("attachment", JSONObject().put("id", UUID.randomUUID().toString())
                    .put("name", "a").put("mime", "text/plain").put("size", size)),
            ))))
        }
        // Each snapshot must be refused. Retention of 14 days is rejected, as is a pairing with
        // only a stage or a group id in upper case. Also refused: nine members, more storage used
        // than allowed, storage without partial_ttl_days, a contact with no id, and attachment
        // sizes 0 and 8,388,609.
        listOf(
            JSONObject().put("retention_days", 14),
            JSONObject().put("device_pairing", JSONObject().put("stage", "ready_to_approve")),
            JSONObject().put("groups", JSONArray().put(group(UUID.randomUUID().toString().uppercase()))),
            JSONObject().put("groups", JSONArray().put(group(UUID.randomUUID().toString()).put("members", JSONArray(List(9) { member })))),
            JSONObject().put("attachment_storage", JSONObject().put("max_bytes", 10).put("used_bytes", 11).put("partial_ttl_days", 7)),
            JSONObject().put("attachment_storage", JSONObject().put("max_bytes", 10).put("used_bytes", 1)),
            JSONObject().put("contacts", JSONArray().put(JSONObject().put("name", "no id"))),
            attachment(0),
            attachment(8_388_609),
        ).forEach { bad -> assertThrows(bad.toString(), Exception::class.java) { VeilidState.parse(bad) } }
        val contact = VeilidState.parse(
            JSONObject().put("contacts", JSONArray().put(JSONObject().put("id", 3).put("rich_ready", true).put("rich_groups", true))),
        ).contacts.single()
        assertTrue(contact.richReady && contact.richGroups)
        // 8,388,608 bytes (8 MiB) is accepted, one byte below the refused 8,388,609.
        assertEquals(8_388_608, VeilidState.parse(attachment(8_388_608)).contacts.single().messages.single().attachment!!.size)
    }

    @Test
    fun theGroupListHidesAnExpiredLastMessage() {
        val expired = VeilidMessage("m", "incoming", "old news", "delivered", 0, expired = true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent { VeilidGroupRow(VeilidGroup("g", "Team", 0, true, false, false, emptyList(), listOf(expired))) {} }
            settle { "Team" in activity.screenTexts() }
            // Only the title and "Expired" are shown; the expired message's text "old news" is
            // not.
            assertEquals(listOf("Team", "Expired"), activity.screenTexts())
        }
    }

    @Test
    fun theMailboxKeepsOneLiveCodeForTheCurrentIdentity() {
        // clock is elapsed time in milliseconds and is moved by the test, while unix stays a fixed
        // Unix time in seconds.
        var clock = 1_000L
        val unix = 1_700_000_000L
        val mailbox = VeilidLocalCodeMailbox(unixSeconds = { unix }, now = { clock })
        val state = VeilidState(identity = "me", device = "phone")
        val ok = { card: String -> JSONObject().put("ok", true).put("card", card) }
        val invitation = JSONObject().put("body", JSONObject().put("challenge", "c").put("expires_at_unix", unix + 120)).toString()
        // Device codes need an expiry; without one the card is ignored.
        mailbox.observe("pairing_invitation", ok(JSONObject().put("body", JSONObject()).toString()), state)
        assertNull(mailbox.codes.value)
        mailbox.observe("pairing_invitation", ok(invitation), state)
        val code = mailbox.codes.value!!
        assertEquals(VeilidLocalCodeKind.Invitation, code.kind)
        // The expiry is the card's remaining seconds carried onto the elapsed clock: (unix + 120 −
        // unix) × 1,000 + 1,000 = 121,000.
        assertEquals(clock + 120_000, code.expiresAt)
        // A grant card on another op is recognised by its prefix; its lifetime is capped at 600 s.
        val grant = "FENVIREX-LINK-1:" + Base64.encodeToString(
            JSONObject().put("grant", JSONObject().put("body", JSONObject().put("expires_at_unix", unix + 3_600))).toString().toByteArray(), flags,
        )
        mailbox.observe("pairing_resume_grant", ok(grant), state)
        assertEquals(VeilidLocalCodeKind.Grant, mailbox.codes.value!!.kind)
        // The grant asks for 3,600 s but gets 600 s, so expiresAt is 1,000 + 600,000 = 601,000.
        assertEquals(clock + 600_000, mailbox.codes.value!!.expiresAt)
        // A stale id does not dismiss the newer code; another identity's state drops it.
        mailbox.dismiss(code.id)
        assertEquals(VeilidLocalCodeKind.Grant, mailbox.codes.value!!.kind)
        mailbox.observe("snapshot", JSONObject().put("ok", true), state.copy(identity = "other"))
        assertNull(mailbox.codes.value)
        // A contact card lasts ten minutes and expires with the elapsed clock.
        mailbox.observe("share", ok("{\"body\":{}}"), state)
        assertEquals(VeilidLocalCodeKind.Contact, mailbox.codes.value!!.kind)
        // Moves the elapsed clock by the full maximum age. The next observation, even of a failed
        // snapshot, finds the code too old and drops it.
        clock += VeilidLocalCodeMailbox.MAX_AGE_MILLIS
        mailbox.observe("snapshot", JSONObject().put("ok", false), state)
        assertNull(mailbox.codes.value)
        mailbox.observe("share", ok("{\"body\":{}}"), state)
        // A cancelled pairing clears the code that is shown.
        mailbox.observe("pairing_cancel", JSONObject().put("ok", true), state)
        assertNull(mailbox.codes.value)
    }

    @Test
    fun arrivalsMarkTheirConversationUnreadUnlessItIsOnScreen() {
        AndroidKeyStoreStandIn.install()
        val arrivals = InboxArrivals(RuntimeEnvironment.getApplication())
        fun state(vararg ids: String) = VeilidState(
            identity = "me",
            contacts = listOf(VeilidContact(7, "Bob", "bob-id", "", true, true, ids.map { VeilidMessage(it, "incoming", "hi", "received", 1) })),
        )
        val bob = InboxRoute.Private("me", 7, "bob-id")
        // The first state seen only records what is already there.
        arrivals.observe(state("a"))
        assertEquals(emptySet<String>(), arrivals.status.value.keys)
        // The new message "b" marks Bob's conversation unread under its local unread key.
        arrivals.observe(state("a", "b"))
        assertEquals(setOf(localUnreadKey(bob)), arrivals.status.value.keys)
        // Showing Bob's conversation clears his mark, and "c", which arrives while it is shown,
        // marks nothing.
        arrivals.show(bob)
        assertEquals(emptySet<String>(), arrivals.status.value.keys)
        arrivals.observe(state("a", "b", "c"))
        assertEquals(emptySet<String>(), arrivals.status.value.keys)
    }
}
