/*
 * Builds and checks contact cards that pair a phone number with a Fenvirex ID, and hands them to
 * the system contacts app. publicFenvirexId is the single validator for IDs: contactNoteIds uses
 * it to read IDs back from contact notes, and contactEditorIntent uses it to write them as a note
 * line with FENVIREX_CONTACT_NOTE in front. ContactCardDetails shows a card from
 * currentPhoneBook(), or one built from its arguments, and swaps itself for ContactCardEditor when
 * the user chooses to save or add details. Both dialogs launch the contacts app for a result and
 * call refresh on LocalPhoneContacts when it returns, so the shown data is read again after any
 * edit.
 */
package org.fenvirex.communicator

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Base64

// Prefix of the contact note line that carries a Fenvirex ID.
const val FENVIREX_CONTACT_NOTE = "Fenvirex ID: "

// Returns the trimmed ID only when it holds a canonical base64url 32-byte key.
fun publicFenvirexId(value: String): String? = try {
    val clean = value.trim()
    // The five-character prefix is cut off below, leaving exactly 43 base64url characters for the
    // key body.
    require(Regex("VLD0:[A-Za-z0-9_-]{43}").matches(clean))
    val bytes = Base64.getUrlDecoder().decode(clean.substring(5))
    // 43 characters carry 258 bits but 32 bytes need only 256, so the last character has two spare
    // bits; re-encoding and comparing rejects any body whose spare bits are not zero, leaving one
    // accepted spelling per key.
    require(
        bytes.size == 32 &&
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == clean.substring(5)
    )
    clean
} catch (_: IllegalArgumentException) {
    // Both the failed require calls and the decoder's own rejection arrive here, so callers only
    // ever see null for bad input.
    null
}

/**
 * Scans at most the first 16 KiB of a note. Only lines that begin exactly with the prefix count,
 * so an indented line is skipped. Duplicates are dropped before the cap, so up to 16 distinct
 * valid IDs come back in note order.
 */
fun contactNoteIds(note: String): List<String> =
    note.take(16 * 1024).lineSequence()
        .filter { it.startsWith(FENVIREX_CONTACT_NOTE) }
        .mapNotNull { publicFenvirexId(it.removePrefix(FENVIREX_CONTACT_NOTE)) }
        .distinct()
        .take(16)
        .toList()

fun contactEditorIntent(
    name: String,
    phone: String,
    identity: String,
    existing: Boolean,
): Intent {
    // Enforces the same name limits as the editor field, so a name from the dialog always passes
    // and any other caller gets IllegalArgumentException.
    require(name.length <= 160 && name.none { it.isISOControl() })
    // A non-blank phone must produce a display key, and that key, not the raw text, is what the
    // contacts app receives; a blank phone is simply left out.
    val displayPhone = phone.takeIf(String::isNotBlank)?.let {
        requireNotNull(phoneDisplayKey(it))
    }
    val id = identity.takeIf(String::isNotBlank)?.let {
        requireNotNull(publicFenvirexId(it))
    }
    // At least one address must survive, so a card holding only a name is refused.
    require(displayPhone != null || id != null)
    return Intent(
        if (existing) Intent.ACTION_INSERT_OR_EDIT
        else Intent.ACTION_INSERT
    ).apply {
        // With existing set, the intent targets a single contact item, so the contacts app lets
        // the user pick a contact to add to; otherwise it opens a form for a new raw contact.
        type = if (existing) ContactsContract.Contacts.CONTENT_ITEM_TYPE
               else ContactsContract.RawContacts.CONTENT_TYPE
        // The name is sent only for a new contact and never when adding to an existing one.
        name.takeIf { !existing && it.isNotBlank() }?.let {
            putExtra(ContactsContract.Intents.Insert.NAME, it.trim())
        }
        displayPhone?.let {
            putExtra(ContactsContract.Intents.Insert.PHONE, it)
        }
        id?.let {
            // The ID travels as a Note data row whose text starts with the same prefix that
            // contactNoteIds looks for, so a saved ID can be read back.
            val note = ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                put(ContactsContract.CommonDataKinds.Note.NOTE, FENVIREX_CONTACT_NOTE + it)
            }
            putParcelableArrayListExtra(
                ContactsContract.Intents.Insert.DATA, arrayListOf(note)
            )
        }
    }
}

@Composable
fun ContactCardEditor(
    initialName: String = "",
    initialPhone: String = "",
    initialIdentity: String = "",
    dismiss: () -> Unit,
) {
    // The starting name is cleaned and cut to 160 characters so it already meets the rule that
    // contactEditorIntent requires.
    val name = rememberSaveable {
        mutableStateOf(initialName.filter { !it.isISOControl() }.take(160))
    }
    val phone = rememberSaveable { mutableStateOf(initialPhone) }
    val identity = rememberSaveable { mutableStateOf(initialIdentity) }
    // The failure flag uses remember rather than rememberSaveable, so unlike the three fields it
    // is not kept when the activity is recreated.
    val unavailable = remember { mutableStateOf(false) }
    val refreshContacts = LocalPhoneContacts.current
    // The result of the editor is ignored; any return just asks the phone contact list, if one is
    // provided, to refresh.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refreshContacts?.refresh() }

    // IllegalArgumentException here comes from the require and requireNotNull checks in
    // contactEditorIntent; like a missing activity or a refused permission, it shows the
    // unavailable message instead of crashing.
    fun edit(existing: Boolean) {
        try {
            launcher.launch(contactEditorIntent(
                name.value, phone.value, identity.value, existing
            ))
            unavailable.value = false
        } catch (_: ActivityNotFoundException) {
            unavailable.value = true
        } catch (_: SecurityException) {
            unavailable.value = true
        } catch (_: IllegalArgumentException) {
            unavailable.value = true
        }
    }

    val phoneInvalid = phone.value.isNotBlank() && phoneDisplayKey(phone.value) == null
    val idInvalid = identity.value.isNotBlank() && publicFenvirexId(identity.value) == null
    // Enabled only when each non-blank field is valid and at least one of them is filled. For
    // example, a blank phone with a valid ID is ready, while a blank phone with a bad ID is not.
    val ready = (phone.value.isBlank() || phoneDisplayKey(phone.value) != null) &&
        (identity.value.isBlank() || publicFenvirexId(identity.value) != null) &&
        (phone.value.isNotBlank() || identity.value.isNotBlank())
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.contact_card)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An edit that would exceed 160 characters or add a control character is dropped,
                // leaving the previous text in place.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = {
                        if (it.length <= 160 && it.none(Char::isISOControl)) name.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.contact_card_name)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { if (it.length <= 256) phone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.contact_card_phone)) },
                    isError = phoneInvalid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = identity.value,
                    onValueChange = { if (it.length <= 256) identity.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.contact_card_identity)) },
                    isError = idInvalid,
                    singleLine = false,
                    maxLines = 3,
                )
                Text(
                    stringResource(R.string.contact_card_review),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The code notice follows the typed ID field, not whether that ID is valid.
                if (identity.value.isNotBlank()) {
                    Text(
                        stringResource(R.string.contact_card_code_required),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (unavailable.value) {
                    Text(
                        stringResource(R.string.contact_card_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                TextButton(
                    onClick = { edit(false) },
                    enabled = ready,
                ) { Text(stringResource(R.string.contact_card_save)) }
                TextButton(
                    onClick = { edit(true) },
                    enabled = ready,
                ) { Text(stringResource(R.string.contact_card_add_details)) }
            }
        },
    )
}

// Accepts only content://com.android.contacts/contacts/lookup/<key>/<id> URIs.
fun safeContactLookup(value: String): Boolean = try {
    val uri = Uri.parse(value)
    val parts = uri.pathSegments
    value.length <= 2048 &&
        uri.scheme == "content" &&
        uri.authority == ContactsContract.AUTHORITY &&
        uri.query == null &&
        uri.fragment == null &&
        parts.size == 4 &&
        parts[0] == "contacts" &&
        parts[1] == "lookup" &&
        parts[2].isNotBlank() &&
        parts[2].none(Char::isISOControl) &&
        parts[3].toLongOrNull()?.let { it > 0L } == true
} catch (_: Exception) {
    false
}

fun savedContactEditorIntent(lookup: String): Intent {
    require(safeContactLookup(lookup))
    return Intent(Intent.ACTION_EDIT, Uri.parse(lookup))
}

@Composable
fun ContactCardDetails(
    initialName: String = "",
    phone: String = "",
    identity: String = "",
    connected: Boolean = false,
    dismiss: () -> Unit,
) {
    val editing = rememberSaveable { mutableStateOf(false) }
    val unavailable = remember { mutableStateOf(false) }
    val refreshContacts = LocalPhoneContacts.current
    // card is null when the phone book has no match, and the dialog then falls back to its own
    // arguments.
    val card = currentPhoneBook().card(phone, identity)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refreshContacts?.refresh() }
    // While editing, the editor replaces this dialog; its dismiss returns here instead of closing
    // the whole card.
    if (editing.value) {
        ContactCardEditor(
            initialName = card?.name ?: initialName,
            initialPhone = phone,
            initialIdentity = identity,
            dismiss = { editing.value = false },
        )
        return
    }
    // The card's saved numbers win; otherwise the given phone is shown once if phoneDisplayKey
    // accepts it, with id 0 and the initial name, and an invalid phone leaves the list empty.
    val numbers = card?.phones?.ifEmpty { null }
        ?: phone.takeIf { phoneDisplayKey(it) != null }?.let {
            listOf(PhoneContact(0, initialName, it))
        }.orEmpty()
    // Same rule for IDs, and the fallback keeps the trimmed ID that publicFenvirexId returns.
    val identities = card?.identities?.ifEmpty { null }
        ?: publicFenvirexId(identity)?.let {
            listOf(PhoneContact(0, initialName, "", identity = it))
        }.orEmpty()
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(card?.name?.takeIf(String::isNotBlank)
            ?: initialName.takeIf(String::isNotBlank)
            ?: stringResource(R.string.contact_card)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The heading joins the phone label with any saved label, so a blank label gives
                // just the phone label.
                numbers.forEach {
                    ContactCardAddress(
                        listOf(stringResource(R.string.contact_card_phone), it.label)
                            .filter(String::isNotBlank)
                            .joinToString(" · "),
                        it.displayNumber,
                        transportAccent(true),
                    )
                }
                identities.forEach {
                    ContactCardAddress(
                        stringResource(R.string.contact_card_identity),
                        it.identity.orEmpty(),
                        transportAccent(false),
                    )
                }
                // The code notice appears only for an unconnected contact that has at least one ID
                // to show.
                if (!connected && identities.isNotEmpty()) {
                    Text(
                        stringResource(R.string.contact_card_code_required),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (unavailable.value) {
                    Text(
                        stringResource(R.string.contact_card_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The edit button appears only for a card with a lookup URI, and that URI is
                // checked again by savedContactEditorIntent before it is launched.
                card?.lookup?.let { lookup ->
                    TextButton(onClick = {
                        try {
                            launcher.launch(savedContactEditorIntent(lookup))
                            unavailable.value = false
                        } catch (_: ActivityNotFoundException) {
                            unavailable.value = true
                        } catch (_: SecurityException) {
                            unavailable.value = true
                        } catch (_: IllegalArgumentException) {
                            unavailable.value = true
                        }
                    }) { Text(stringResource(R.string.contact_card_edit)) }
                }
                // With no saved card this offers to save a new one; otherwise it offers to add
                // these details to a contact.
                TextButton(onClick = { editing.value = true }) {
                    Text(stringResource(
                        if (card == null) R.string.contact_card_save
                        else R.string.contact_card_add_details
                    ))
                }
            }
        },
    )
}

@Composable
private fun ContactCardAddress(
    label: String,
    address: String,
    color: Color,
) {
    // The address sits in a SelectionContainer so the user can select and copy a number or ID,
    // while the colored label stays plain text.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = color, style = MaterialTheme.typography.labelMedium)
        SelectionContainer {
            Text(address, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
