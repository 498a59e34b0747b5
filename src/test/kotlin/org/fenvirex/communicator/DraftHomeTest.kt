package org.fenvirex.communicator

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.fenvirex.host.ContactsProviderStandIn
import org.fenvirex.host.MmsProviderStandIn
import org.fenvirex.host.SmsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The drafts home inside MainActivity: its button to the inbox; a stored SMS draft is handed to the SMS editor, not sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DraftHomeTest {
    @Test
    fun reviewSmsFillsTheSmsEditor() {
        val context = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        ContactsProviderStandIn.install()
        SmsProviderStandIn.install()
        MmsProviderStandIn.install()
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        DraftStore(context).apply { load() }.save(
            listOf(Draft("7c9e6679-7425-40de-944b-e07fc1f90ae7", "+15550100", "running late", DraftTransport.SMS_MMS, 1))
        )
        // An explicit message entry skips the identity setup prompt, which would cover the drafts home.
        val entry = Intent(Intent.ACTION_VIEW).setClass(context, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, entry).setup().get()
        activity.showDrafts()
        settle { "running late" in activity.screenTexts() }
        // The button to the inbox says so and leads there.
        activity.click(context.getString(R.string.launcher_inbox))
        settle { context.getString(R.string.hint_search_conversation) in activity.screenTexts() }
        activity.showDrafts()
        settle { "running late" in activity.screenTexts() }
        activity.click("running late")
        settle { "Review SMS" in activity.screenTexts() }
        activity.click("Review SMS")
        settle { activity.sms.state.body.text == "running late" }
        assertEquals("+15550100", activity.sms.state.recipient.text)
        assertEquals(0, activity.sms.state.outbox.size)
    }
}
