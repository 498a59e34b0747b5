package org.fenvirex.communicator

import android.Manifest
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
