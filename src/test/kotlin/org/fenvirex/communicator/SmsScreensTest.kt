package org.fenvirex.communicator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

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
