/*
 * Tests of the unified inbox and its launch paths. unifiedInbox merges SMS threads, reply drafts
 * and Veilid contacts into one list sorted newest first, which filter and query then narrow. Other
 * tests cover LauncherLinks parsing, inbox key validation and keyboard shortcut mapping. Two
 * Compose tests under ShellTest drive draft rows by long press and tap, and swipe a row to the
 * archive, undo it and check that it stays.
 */
package org.fenvirex.communicator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.fenvirex.hardware.api.KeyboardNavigation
import org.fenvirex.hardware.api.NavigationInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnifiedInboxTest {
    /**
     * Only id, thread, address, body and time vary; the trailing arguments are fixed for every
     * message.
     */
    private fun sms(id: Long, thread: Long, address: String, body: String, at: Long) =
        SmsMessage(id, thread, address, body, at, 1, true, 0, 0)

    /**
     * Thread 1 at 1_000 has a reply draft at 4_000 for its address; thread 2 is at 3_000; the
     * draft at 2_000 is for an address that has no thread.
     */
    private val carrier = SmsUiState(
        loading = false,
        messages = listOf(sms(1, 1, "+15550101", "lunch at noon", 1_000), sms(2, 2, "+15550102", "concert tickets", 3_000)),
        replyDrafts = listOf(
            Draft("a", "+15550101", "on my way", DraftTransport.SMS_MMS, 4_000),
            Draft("b", "+15550103", "draft only", DraftTransport.SMS_MMS, 2_000),
        ),
    )
    /**
     * Ari's single message makes that contact's row the newest, asserted as 5_000 ms.
     */
    private val ari = VeilidContact(3, "Ari", "id-ari", "", true, true, listOf(VeilidMessage("m1", "incoming", "trail map", "", 5)))
    private val workspace = VeilidState(identity = "me", contacts = listOf(ari))

    @Test
    fun allConversationsAreListedNewestFirstWithDraftsInPlace() {
        val rows = unifiedInbox(carrier, workspace)
        // Newest first: the Veilid row at 5_000, thread 1 raised by its draft to 4_000, thread 2
        // at 3_000, and the threadless draft at 2_000 as its own sms-draft row.
        assertEquals(listOf("veilid:me:id-ari:3", "sms:1", "sms:2", "sms-draft:+15550103"), rows.map { it.key })
        val first = rows[1]
        // A reply draft for a thread's address becomes that row's preview and its newest time.
        assertEquals(listOf("on my way", "+15550101"), listOf(first.preview, first.address))
        assertTrue(first.draft)
        assertEquals(5_000L, rows[0].millis)
    }

    @Test
    fun filterAndSearchNarrowTheRows() {
        assertEquals(listOf("veilid:me:id-ari:3"), unifiedInbox(carrier, workspace, filter = InboxFilter.VEILID).map { it.key })
        assertTrue(unifiedInbox(carrier, workspace, filter = InboxFilter.SMS).none { it.route is InboxRoute.Private })
        // The query is trimmed and matched regardless of case, so "  TICKETS " finds only "concert
        // tickets".
        assertEquals(listOf("sms:2"), unifiedInbox(carrier, workspace, query = "  TICKETS ").map { it.key })
        assertEquals(listOf("veilid:me:id-ari:3"), unifiedInbox(carrier, workspace, query = "trail").map { it.key })
        // Without an identity only carrier rows remain.
        assertTrue(unifiedInbox(carrier, workspace.copy(identity = "")).all { it.route.isCarrier() })
    }

    @Test
    fun launcherLinksParseOnlyTheirOwnForm() {
        // A lowercase UUID; parsing rejects the same id in uppercase.
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        assertEquals(LauncherEntry.Conversation(id), LauncherLinks.parse(view(LauncherLinks.uri(LauncherEntry.Conversation(id)).toString())))
        assertEquals(LauncherEntry.NewMessage, LauncherLinks.parse(view("fenvirex://communicator/v1/new-message")))
        assertNull(LauncherLinks.parse(view("fenvirex://communicator/v1/conversation/" + id.uppercase())))
        // An extra path segment or an action other than VIEW makes parse return null.
        assertNull(LauncherLinks.parse(view("fenvirex://communicator/v1/inbox/extra")))
        assertNull(LauncherLinks.parse(Intent(Intent.ACTION_SEND, Uri.parse("fenvirex://communicator/v1/inbox"))))
        // Building a conversation link checks its id and throws for anything that is not a UUID.
        assertThrows(IllegalArgumentException::class.java) { LauncherLinks.uri(LauncherEntry.Conversation("not-an-id")) }
    }

    @Test
    fun inboxKeysAreCheckedBeforeTheyAreStored() {
        listOf("sms:12", "sms-draft:+15550100", "veilid:me:id-ari:3", "group:me:g1").forEach { validInboxKey(it) }
        // Each rejected key breaks the form differently: a non-numeric id, too few parts, an
        // unknown prefix, a newline inside a part.
        listOf("sms:x", "veilid:me:3", "mail:1", "group:me:g\n1").forEach { key ->
            assertThrows(IllegalArgumentException::class.java) { validInboxKey(key) }
        }
    }

    @Test
    fun inboxShortcutsGiveWayToATextFieldButTabStillMovesOn() {
        // The constructor's arguments are down time, event time, action, key code, repeat count
        // and meta state.
        fun down(code: Int, meta: Int = 0) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)
        val ctrlN = down(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON)
        assertEquals(NavigationInput.NEW_MESSAGE, KeyboardNavigation.key(ctrlN, editing = false))
        // While a text field is editing, Ctrl+N is left to the field, and key-up events map to
        // nothing.
        assertNull(KeyboardNavigation.key(ctrlN, editing = true))
        assertNull(KeyboardNavigation.key(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON), editing = false))
        // Tab and Shift+Tab still move focus while editing.
        assertEquals(NavigationInput.FOCUS_NEXT, KeyboardNavigation.key(down(KeyEvent.KEYCODE_TAB), editing = true))
        assertEquals(NavigationInput.FOCUS_PREVIOUS, KeyboardNavigation.key(down(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON), editing = true))
    }
}

/** The inbox row (its clickable part) that shows [text]. */
private fun Activity.row(text: String): SemanticsNode =
    checkNotNull(window.decorView.semanticsRoot().innermost { SemanticsActions.OnLongClick in it.config && text in it.texts() }) { "no row shows $text" }

/** A draft row of the unified inbox: a long press selects it, a tap opens it in the composer. */
class InboxDraftRowTest : ShellTest() {
    @Test
    fun draftRowIsSelectedByALongPressAndOpensOnATap() {
        // A staged review shows in the inbox as a draft row.
        SmsActions(context).stageReview("+15550123", "On my way")
        val activity = started()
        settle { "On my way" in activity.screenTexts() }
        // Runs the row's long-click action directly, which enters selection mode with one row
        // selected.
        activity.row("On my way").config[SemanticsActions.OnLongClick].action!!()
        val selected = context.getString(R.string.inbox_selected_count, 1)
        settle { selected in activity.screenTexts() }
        // In selection mode a tap takes the row out again; out of it a tap opens the draft.
        activity.click("On my way")
        settle { selected !in activity.screenTexts() }
        activity.click("On my way")
        settle { activity.sms.state.body.text == "On my way" }
        assertEquals("+15550123", activity.sms.state.recipient.text)
    }
}

/** A row swiped aside is archived; Undo brings it back for good. */
class InboxSwipeUndoTest : ShellTest() {
    @Test
    fun undoneSwipeArchiveKeepsTheRow() {
        received()
        val activity = started()
        // The same InboxOrganizationViewModel instance the activity uses, read through the
        // activity's ViewModelProvider.
        val organization = ViewModelProvider(activity)[InboxOrganizationViewModel::class.java]
        settle { "Dinner?" in activity.screenTexts() && organization.ready }
        // A slow drag over two thirds of the row, to the right.
        val bounds = activity.row("Dinner?").boundsInWindow
        val down = SystemClock.uptimeMillis()
        // Step n puts the finger at left + 10 + n × width / 15, so after 10 steps it has moved two
        // thirds of the row's width.
        fun touch(action: Int, step: Int) = activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, bounds.left + 10 + step * bounds.width / 15, bounds.center.y, 0),
        )
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        val undo = context.getString(R.string.inbox_undo)
        // The swipe has recorded one choice, marked archived, and offers Undo.
        settle { undo in activity.screenTexts() && organization.choices.values.single().archived }
        activity.click(undo)
        // Undo clears the pending undo and the busy flag and leaves no stored choice.
        settle { organization.archiveUndo == null && !organization.busy && organization.choices.isEmpty() }
        // The returning row is not archived again.
        repeat(500) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(2) }
        assertTrue(organization.choices.isEmpty() && undo !in activity.screenTexts())
    }
}
