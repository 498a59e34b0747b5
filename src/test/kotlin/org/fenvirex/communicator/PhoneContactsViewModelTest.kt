/*
 * Checks PhoneContactsViewModel and PhoneBook against contact rows written through the content
 * resolver under Robolectric. The first test inserts raw Data rows with row() and then drives the
 * model. onForeground(true) loads only once READ_CONTACTS is granted, and settle() waits for
 * loading to end. The book is then queried by number, by identity and by card, and a photo is
 * decoded at the current epoch. A later insert shows a reload, and onForeground(false) shows the
 * book emptied. The second test builds a PhoneBook directly and checks the ordering and matching
 * of recipientChoices.
 */
package org.fenvirex.communicator

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.fenvirex.host.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneContactsViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A 32-byte value in URL-safe base64 without padding, which is 43 characters, after the VLD0:
     * prefix; the same string goes into Ada's note and is looked up again through findIdentity and
     * card.
     */
    private val identity = "VLD0:" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })

    @Before
    fun contacts() {
        ContactsProviderStandIn.install()
    }

    /**
     * ByteArray values stay blobs, so the PNG bytes reach data15 intact; every other value is
     * stored as its string, so Phone.TYPE_MOBILE goes in as text. The lookup key is "key" plus the
     * contact id, which the lookup URI assertion rebuilds as key1.
     */
    private fun row(contact: Long, mime: String, name: String, vararg data: Pair<String, Any>) {
        context.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("contact_id", contact)
            put("mimetype", mime)
            put("display_name", name)
            put("lookup", "key$contact")
            data.forEach { (column, value) -> if (value is ByteArray) put(column, value) else put(column, value.toString()) }
        })
    }

    @Test
    fun phoneBookReadsNumbersIdsAndPhotos() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        row(1, Phone.CONTENT_ITEM_TYPE, "Ada Lovelace", "data1" to "+1 (555) 010-0100", "data2" to Phone.TYPE_MOBILE)
        row(1, Note.CONTENT_ITEM_TYPE, "Ada Lovelace", "data1" to "met at the fair\n$FENVIREX_CONTACT_NOTE$identity")
        row(1, Photo.CONTENT_ITEM_TYPE, "Ada Lovelace", "data15" to png)
        // Bob's only phone row holds no digits, and the size check below expects it to be left out
        // of the book.
        row(2, Phone.CONTENT_ITEM_TYPE, "Bob", "data1" to "not a number")
        val model = PhoneContactsViewModel(context)
        model.onForeground(true)
        // Without READ_CONTACTS nothing is read.
        assertFalse(model.state.allowed)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        model.onForeground(true)
        settle { !model.state.loading }
        val book = model.state.book
        // Numbers are found whatever their formatting.
        val ada = book.find("+1 555 010 0100")!!
        assertEquals(listOf("Ada Lovelace", "+1 (555) 010-0100", "+15550100100"), listOf(ada.name, ada.displayNumber, ada.number))
        assertEquals(1, book.phones.size)
        assertEquals("Ada Lovelace", book.findIdentity(identity)?.name)
        val card = book.card("", identity)!!
        assertEquals(listOf("+15550100100"), card.phones.map { it.number })
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "key1").toString(), card.lookup)
        val photo = runBlocking { model.photo(ada.photo!!, model.state.epoch) }
        assertEquals(8, photo?.width)
        // A change in the provider reloads the book after the debounce.
        row(3, Phone.CONTENT_ITEM_TYPE, "Cy", "data1" to "555 0103")
        settle { model.state.book.find("5550103") != null }
        model.onForeground(false)
        assertNull(model.state.book.find("5550103"))
    }

    @Test
    fun recipientSearchMatchesNamesIdsAndFormattedNumbers() {
        val book = PhoneBook(listOf(
            PhoneContact(1, "Ada", "+15550100100", "+1 555-010-0100", "Mobile"),
            PhoneContact(1, "Ada", "", identity = identity),
        ))
        fun keys(query: String) = recipientChoices(SmsUiState(), VeilidState(), book, query).map { it.key }
        assertEquals(listOf("phone:+15550100100", "identity:$identity"), keys(""))
        assertEquals(listOf("phone:+15550100100"), keys("(555) 010"))
        // The lowercased first 12 characters of the identity still match it, while the phone row
        // drops out.
        assertEquals(listOf("identity:$identity"), keys(identity.take(12).lowercase()))
    }
}
