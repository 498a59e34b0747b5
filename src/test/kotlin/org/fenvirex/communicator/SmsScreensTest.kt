package org.fenvirex.communicator

import android.Manifest
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The SMS inbox page shows one list under its own title row; a thread shows without it. */
class SmsInboxPageTest : ShellTest() {
    @Test
    fun inboxListsEachConversationOnceAndAThreadShowsAlone() {
        received()
        val activity = started()
        settle { "Dinner?" in activity.screenTexts() }
        val inbox = activity.screenTexts()
        assertEquals(1, inbox.count { it == "Dinner?" })
        assertTrue(context.getString(R.string.sms_new) in inbox)
        activity.click("Dinner?")
        settle { activity.sms.state.openThreadId != null && context.getString(R.string.m8_all) !in activity.screenTexts() }
        assertEquals(1, activity.screenTexts().count { it == "Dinner?" })
    }
}

/** With the SMS role held and a permission missing, the inbox card asks for the SMS permissions. */
class SmsAccessCardTest : ShellTest() {
    @Test
    fun allowSmsAccessRequestsThePermissions() {
        shadowOf(context).denyPermissions(Manifest.permission.RECEIVE_SMS)
        val activity = started()
        val allow = context.getString(R.string.sms_request_permissions)
        settle { allow in activity.screenTexts() }
        activity.click(allow)
        assertTrue(Manifest.permission.RECEIVE_SMS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}

/** In an SMS thread, Up selects the message before the newest. */
class SmsThreadKeyboardTest : ShellTest() {
    @Test
    fun upSelectsThePreviousMessage() {
        received()
        SmsCore(context).receiveRecord(SmsIncomingReceipt("c".repeat(64), "+15550123", "At eight", System.currentTimeMillis() + 1, 1))
        val activity = started()
        settle { "At eight" in activity.screenTexts() }
        activity.click("At eight")
        settle { "Dinner?" in activity.screenTexts() }
        // The window has no focus under Robolectric: the key goes straight to the focused Compose node.
        val up = android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP)
        settle { checkNotNull(activity.window.decorView.composeView()).sendKeyEvent(KeyEvent(up)) }
        fun selected(node: SemanticsNode): List<SemanticsNode> =
            node.children.flatMap(::selected) + listOfNotNull(node.takeIf { it.config.getOrElse(SemanticsProperties.Selected) { false } })
        settle { selected(activity.window.decorView.semanticsRoot()).any { "Dinner?" in it.texts() } }
    }
}
