package org.fenvirex.communicator

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import java.util.Base64
import org.fenvirex.host.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactCardScreensTest {
    private val dialog get() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun typedNumberGoesToTheContactsApp() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent { ContactCardEditor(initialPhone = "+1 555 010 0100", dismiss = {}) }
            settle { "Save contact" in dialog.screenTexts() }
            dialog.click("Save contact")
            val created = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_INSERT, created.action)
            assertEquals("+15550100100", created.getStringExtra(ContactsContract.Intents.Insert.PHONE))
            dialog.click("Add details")
            assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        }
    }

    @Test
    fun savedCardShowsItsNumbersAndOpensTheEditor() {
        val context = RuntimeEnvironment.getApplication()
        ContactsProviderStandIn.install()
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        val identity = "VLD0:" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 1 })
        listOf(Phone.CONTENT_ITEM_TYPE to "555 0100", Note.CONTENT_ITEM_TYPE to FENVIREX_CONTACT_NOTE + identity).forEach { (mime, data) ->
            context.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("contact_id", 7); put("mimetype", mime); put("display_name", "Ada"); put("lookup", "k7"); put("data1", data)
            })
        }
        val contacts = PhoneContactsViewModel(context).apply { onForeground(true) }
        settle { contacts.state.book.findIdentity(identity) != null }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent {
                CompositionLocalProvider(LocalPhoneContacts provides contacts) { ContactCardDetails(identity = identity, dismiss = {}) }
            }
            settle { "Ada" in dialog.screenTexts() }
            assertTrue(dialog.screenTexts().containsAll(listOf("555 0100", identity, "Edit contact")))
            dialog.click("Edit contact")
            val edit = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_EDIT, edit.action)
            assertEquals(ContactsContract.Contacts.getLookupUri(7, "k7"), edit.data)
        }
    }
}
