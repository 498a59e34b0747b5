/*
 * Builds the messaging screens of a Compose UI: a recipient picker for a new message, a settings
 * list, and shared page and row layouts. It also holds plain helper functions that move a typed,
 * unaddressed message into a carrier MMS or a private or group conversation. The picker reads
 * SmsViewModel and VeilidViewModel state and passes its own MutableState holders (saving, text
 * kept, pending replacement, open contact card) to those helpers, so dialogs, rows and helpers
 * share one busy flag and one problem flag. Most actions set the saving flag before an
 * asynchronous call and clear it in the callback, calling onBack only when the call did not fail.
 * Colors come from transportAccent and MessageTransportTheme, which choose between a carrier
 * palette and another palette, each in a light and a dark form.
 */
package org.fenvirex.communicator

import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.size
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Carrier MMS can be staged only after loading ends, while no recipient is chosen, no action is
 * running and no review is open. The picker's MMS and attachment buttons and
 * openCarrierConversation all check this same rule.
 */
internal fun SmsUiState.canStageCarrierMms(): Boolean =
    !loading && recipient.text.isBlank() && !actionBusy && review == null

@Composable
internal fun transportAccent(carrier: Boolean): Color {
    // A surface luminance below one half counts as a dark theme, so each transport gets one accent
    // for dark surfaces and another for light surfaces.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return if (carrier) {
        if (dark) Color(0xFF8EB8FF) else Color(0xFF123F91)
    } else {
        if (dark) Color(0xFFBE9CF3) else Color(0xFF432080)
    }
}

/**
 * Re-themes its content for one transport by copying the enclosing color scheme and replacing only
 * the primary, container, background and surface colors; every other scheme entry and the
 * typography are inherited. Dark mode is judged from the enclosing theme's surface, the same way
 * transportAccent judges it, so the accent and the containers always agree on light or dark.
 */
@Composable
internal fun MessageTransportTheme(
    carrier: Boolean,
    content: @Composable () -> Unit,
) {
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = transportAccent(carrier),
            primaryContainer = if (carrier) {
                if (dark) Color(0xFF203C59) else Color(0xFFD8E7FF)
            } else {
                if (dark) Color(0xFF49316C) else Color(0xFFECDDFF)
            },
            onPrimaryContainer = if (dark) {
                Color(0xFFF4EDFF)
            } else if (carrier) {
                Color(0xFF153150)
            } else {
                Color(0xFF30124F)
            },
            background = if (dark) Color(0xFF111318) else Color(0xFFFAFAFC),
            surface = if (dark) Color(0xFF111318) else Color(0xFFFAFAFC),
            surfaceContainerHigh = if (dark) Color(0xFF20232A) else Color(0xFFF1F2F5),
            surfaceContainerHighest = if (dark) Color(0xFF292D35) else Color(0xFFE9EBF0),
        ),
        content = content,
    )
}

/**
 * Lays out a full-screen page with a back button and title row above the given content. Both the
 * system back gesture and the on-screen back button call onBack. The column is capped at 840 dp
 * wide and centered, and the Box pads out system bars and the keyboard so content never sits under
 * them.
 */
@Composable
internal fun MessagePage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 840.dp)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The 56 dp minimum height keeps the title row the same height as the picker's
                // header row.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MessagingAction(MessagingSymbol.Back, stringResource(R.string.back), onBack)
                    Text(title, style = MaterialTheme.typography.titleLarge)
                }
                content()
            }
        }
    }
}

// The recipient picker screen: the back button, the recipient field, contact and group
// choices, and the dialogs that the picker can open.
@Composable
internal fun ColumnScope.MessageRecipientPicker(
    sms: SmsViewModel,
    veilid: VeilidViewModel,
    groups: VeilidGroupViewModel?,
    onBack: () -> Unit,
    onOpen: (InboxRoute) -> Unit,
    onAccount: () -> Unit,
) {
    // The raw typed query. It feeds the choice list, the save-contact button, the Send button's
    // check and the fallback address for Next and Send.
    val recipient = sms.state.recipientQuery.text
    // Kept as a MutableState object, not only as a delegated var, because the row content, the MMS
    // action and openPrivateConversation receive this holder and set it themselves.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Also set when typed text could not be carried into a private conversation or an MMS.
    val textKeptState = remember { mutableStateOf(false) }
    var textKept by textKeptState
    // Holds the private route whose different saved draft awaits confirmation; null means the
    // confirmation dialog is closed.
    val replacement = remember { mutableStateOf<InboxRoute?>(null) }
    // Delegates to the same holder that openPrivateConversation fills when a different saved draft
    // would be overwritten, so that helper can open this screen's dialog.
    var confirming by replacement
    var adding by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    var creatingGroup by remember { mutableStateOf(false) }
    var addingAttachment by remember { mutableStateOf(false) }
    val mms = LocalCarrierMms.current
    val input = remember { FocusRequester() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contacts = LocalPhoneContacts.current
    val book = currentPhoneBook()
    // Set just before the permission request and cleared when the result arrives. The contact list
    // is refreshed only when the result follows this screen's own request and was granted. While
    // it is set, the button shows the waiting label.
    var contactPermissionPending by remember { mutableStateOf(false) }
    val permissionRequester = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = contactPermissionPending
        contactPermissionPending = false
        if (pending && granted) contacts?.refresh()
    }
    var editingCard by remember { mutableStateOf(false) }
    val cardState = remember { mutableStateOf<RecipientChoice?>(null) }
    var cardChoice by cardState
    var contactProblem by remember { mutableStateOf(false) }
    // Handles the system contact picker's result. A cancelled pick or a result without a URI does
    // nothing.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            saving = true
            scope.launch {
                // Reads the phone number of the contact chosen in the system picker.
                val phone = withContext(Dispatchers.IO) {
                    context.contentResolver.query(
                        uri,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        null,
                        null,
                        null,
                    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                }
                // A null phone covers both a failed query and an empty cursor. In either case
                // saving ends and the contact problem line is shown.
                if (phone == null) {
                    saving = false
                    contactProblem = true
                } else {
                    // Saving is cleared whether or not the choice failed, but the picker closes
                    // through onBack only on success.
                    sms.chooseRecipient(phone) { failed ->
                        saving = false
                        if (!failed) onBack()
                    }
                }
            }
        }
    }
    val messages = sms.state.messages
    val drafts = sms.state.drafts
    val contactsState = veilid.state.contacts
    val contactGroups = veilid.state.groups
    val identity = veilid.state.identity
    // The list is built from the whole state objects, yet only these fields, the phone book and
    // the query are keys. A change in any other field of sms.state or veilid.state does not
    // rebuild the choices.
    val choices = remember(messages, drafts, contactsState, contactGroups, identity, book, recipient) {
        recipientChoices(sms.state, veilid.state, book, recipient)
    }
    BackHandler(onBack = onBack)
    // When loading ends, an unaddressed message is started and the recipient field takes focus.
    // Because the effect is keyed on loading, this runs again each time loading returns to false.
    LaunchedEffect(sms.state.loading) {
        if (!sms.state.loading) {
            sms.beginUnaddressedMessage()
            input.requestFocus()
        }
    }
    // Closes the import dialog once an import has finished without a problem.
    LaunchedEffect(importing, veilid.busy, veilid.importCard) {
        // The effect restarts when importing, busy or the card text changes, but it acts only once
        // the import is no longer busy. The add dialog closes only if there was no problem and the
        // card text is empty; otherwise it stays open with the error shown. Importing is reset in
        // both cases.
        if (importing && !veilid.busy) {
            if (!veilid.problem && veilid.importCard.isEmpty()) adding = false
            importing = false
        }
    }
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), Arrangement.Start, Alignment.CenterVertically) {
        MessagingAction(
            symbol = MessagingSymbol.Back,
            label = stringResource(R.string.back),
            onClick = onBack,
            enabled = !saving,
        )
        Text(stringResource(R.string.conversation_to), style = MaterialTheme.typography.titleMedium)
        TextField(
            value = sms.state.recipientQuery,
            onValueChange = sms::recipientQuery,
            modifier = Modifier.weight(1f).messageFieldFocus().focusRequester(input),
            enabled = !saving,
            placeholder = { Text(stringResource(R.string.messenger_recipient_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = {
                val address = choices.singleOrNull()?.address ?: recipient
                if (sms.canChooseRecipient(address)) {
                    saving = true
                    sms.chooseRecipient(address) { failed ->
                        saving = false
                        if (!failed) onBack()
                    }
                }
            }),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Clears any earlier contact problem before each attempt, so the line reflects only the
        // latest pick.
        MessagingAction(
            symbol = MessagingSymbol.Person,
            label = stringResource(R.string.messenger_pick_contact),
            onClick = {
                contactProblem = false
                try {
                    picker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                } catch (e: ActivityNotFoundException) {
                    contactProblem = true
                }
            },
            enabled = !saving,
        )
    }
    SmsProblems(sms)
    if (contactProblem) Text(stringResource(R.string.messenger_contact_problem), color = MaterialTheme.colorScheme.error)
    if (textKept) {
        Text(stringResource(R.string.conversation_text_kept), color = MaterialTheme.colorScheme.error)
    }
    if (saving) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // Shown only while a contacts source exists but reading it is not allowed. With no contacts
    // source at all, nothing about permissions appears.
    if (contacts != null && !contacts.state.allowed) {
        TextButton(onClick = {
            contactProblem = false
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // The permission is already granted, yet the contact list stays unreadable.
                contactProblem = true
            } else {
                // Pending is set before the launch so the result callback knows this request came
                // from this button.
                contactPermissionPending = true
                permissionRequester.launch(Manifest.permission.READ_CONTACTS)
            }
        }) {
            Text(stringResource(if (contactPermissionPending) R.string.contacts_waiting else R.string.contacts_allow))
        }
        Text(
            stringResource(R.string.contacts_local),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (contacts?.state?.unavailable == true) {
        Text(
            stringResource(R.string.contacts_unavailable),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (contacts?.state?.truncated == true) {
        Text(
            stringResource(R.string.contacts_more),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A typed phone number or public identity can be saved as a contact right away.
    if (phoneDisplayKey(recipient) != null || publicFenvirexId(recipient) != null) {
        TextButton(onClick = { editingCard = true }, enabled = !saving) {
            Text(stringResource(R.string.messenger_save_contact))
        }
    }
    if (editingCard) {
        // Each field is prefilled only if the query parses as that kind; a part that does not
        // parse starts empty.
        ContactCardEditor(
            initialPhone = phoneDisplayKey(recipient).orEmpty(),
            initialIdentity = publicFenvirexId(recipient).orEmpty(),
            dismiss = { editingCard = false },
        )
    }
    // A non-null choice opens the details dialog for that row, and dismissing it clears the
    // choice.
    cardChoice?.let { choice ->
        ContactCardDetails(
            initialName = choice.title,
            identity = choice.savedIdentity.orEmpty(),
            dismiss = { cardChoice = null },
        )
    }
    // Weight 1 lets the list fill the space between the header rows and the composer row at the
    // bottom.
    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        // The first item holds the add-contact button, plus the create-group button when a group
        // view model exists.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { adding = true }, enabled = !saving) {
                    Text(stringResource(R.string.veilid_contact_add))
                }
                if (groups != null) {
                    TextButton(onClick = { creatingGroup = true }, enabled = !saving) {
                        Text(stringResource(R.string.veilid_group_create))
                    }
                }
            }
        }
        // Null and empty identities are treated alike; in both cases an account button is offered.
        if (veilid.state.identity.isNullOrEmpty()) {
            item {
                TextButton(onClick = onAccount) { Text(stringResource(R.string.veilid_account)) }
            }
        }
        if (mms != null) {
            item {
                // Remembered per mms, sms and onBack. The state holders come from remember and
                // keep the same identity, so they need not be keys.
                val sendMms = remember(mms, sms, onBack) {
                    MessageRecipientPickerCarrierAction(mms, sms, savingState, textKeptState, onBack)
                }
                TextButton(
                    onClick = sendMms,
                    enabled = !saving &&
                        !mms.busy &&
                        sms.state.canStageCarrierMms(),
                ) { Text(stringResource(R.string.mms_start)) }
            }
        }
        // Built once for the current choices and called for each index. It receives this screen's
        // holders, so a row tap shares the saving, kept-text, replacement and card state with the
        // rest of the picker.
        val rowContent = MessageRecipientPickerItemContent(choices, sms, veilid, onBack, onOpen, groups, scope, savingState, textKeptState, replacement, cardState)
        items(choices.size) { index ->
            val choice = choices[index]
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Passes the lazy item scope through to the row content so it can use item-scope
                // modifiers.
                Box(Modifier.weight(1f)) { rowContent(this@items, index) }
                // The card button appears only for choices that have a saved identity.
                if (choice.savedIdentity != null) {
                    MessagingAction(
                        symbol = MessagingSymbol.Person,
                        label = choice.title,
                        onClick = { cardChoice = choice },
                    )
                }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Clears any earlier attachment before the dialog, and frees focus so the keyboard does
        // not stay on the recipient field behind the dialog.
        MessagingAction(
            symbol = MessagingSymbol.Plus,
            label = stringResource(R.string.veilid_attachment_add),
            onClick = {
                mms?.clearAttachment()
                // The attachment dialog owns the screen until it closes.
                input.freeFocus()
                addingAttachment = true
            },
            enabled = !saving && sms.state.canStageCarrierMms(),
        )
        OutlinedTextField(
            value = if (sms.state.recipient.text.isBlank()) sms.state.body else TextFieldValue(),
            onValueChange = sms::body,
            modifier = Modifier
                .weight(1f)
                .heightIn(max = LocalConversationComposerHeight.current)
                .messageFieldFocus(),
            enabled = !sms.state.loading &&
                sms.state.recipient.text.isBlank() &&
                !saving &&
                !sms.state.actionBusy,
            placeholder = { Text(stringResource(R.string.conversation_message_hint)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            maxLines = 5,
            minLines = 1,
            shape = RoundedCornerShape(24.dp),
        )
        // Sends using the same single-choice rule as Next. It is enabled only when no recipient is
        // set yet, the typed recipient is accepted, and the body has non-blank text.
        MessagingAction(
            symbol = MessagingSymbol.Send,
            label = stringResource(R.string.sms_flow_send),
            onClick = {
                val address = choices.singleOrNull()?.address ?: recipient
                saving = true
                sms.sendTo(address) { failed ->
                    saving = false
                    if (!failed) onBack()
                }
            },
            enabled = !saving &&
                sms.state.recipient.text.isBlank() &&
                sms.canChooseRecipient(recipient) &&
                !sms.state.body.text.isBlank(),
        )
    }
    // On confirm, textKept records whether non-blank typed text will be left behind, so the
    // warning line appears. Saving stays set until pickAttachment reports back, and the picker
    // closes only on success. Cancel returns focus to the recipient field.
    if (addingAttachment) AlertDialog(
        onDismissRequest = { addingAttachment = false },
        confirmButton = {
            TextButton(
                onClick = {
                    addingAttachment = false
                    textKept = sms.state.body.text.isNotBlank()
                    saving = true
                    mms?.pickAttachment(sms.state) { failed ->
                        saving = false
                        if (!failed) onBack()
                    }
                },
            ) { Text(stringResource(R.string.veilid_attachment_add)) }
        },
        dismissButton = {
            TextButton(onClick = {
                addingAttachment = false
                input.requestFocus()
            }) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.conversation_change_recipient)) },
        text = { Text(stringResource(R.string.conversation_text_left)) },
    )
    // Confirms replacing a private conversation's different saved draft with the typed text.
    if (confirming != null) AlertDialog(
        onDismissRequest = { confirming = null },
        confirmButton = {
            TextButton(onClick = {
                confirming?.let { route ->
                    // Confirming is cleared first so the dialog closes.
                    confirming = null
                    // Passing confirmed = true skips the saved-draft comparison, so the typed text
                    // replaces the saved draft.
                    openPrivateConversation(sms, veilid, onBack, onOpen, groups, scope, savingState, textKeptState, replacement, route, confirmed = true)
                }
            }) {
                Text(stringResource(R.string.conversation_change_recipient))
            }
        },
        dismissButton = {
            TextButton(onClick = { confirming = null }) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.conversation_change_recipient)) },
        text = { Text(stringResource(R.string.conversation_text_left)) },
    )
    // Dismissing the add dialog by either path clears the card text. Confirming sets importing, so
    // the effect above can close the dialog once the import is no longer busy. Cancel and the text
    // field are disabled while an import runs.
    if (adding) AlertDialog(
        onDismissRequest = {
            veilid.card("")
            adding = false
        },
        confirmButton = {
            TextButton(
                onClick = {
                    importing = true
                    veilid.importContact()
                },
                enabled = !veilid.busy && veilid.importCard.isNotBlank(),
            ) { Text(stringResource(R.string.veilid_import_contact)) }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    veilid.card("")
                    adding = false
                },
                enabled = !veilid.busy,
            ) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.veilid_contact_add)) },
        text = {
            OutlinedTextField(
                value = veilid.importCard,
                onValueChange = veilid::card,
                enabled = !veilid.busy,
                isError = veilid.problem,
            )
        },
    )
    // When the editor closes with a group selected, the Veilid state is refreshed, that group's
    // conversation opens and the picker closes. With no selection, only the editor closes.
    if (creatingGroup && groups != null) {
        VeilidGroupEditor(groups, onDismiss = {
            creatingGroup = false
            groups.selectedGroup?.let { conversation ->
                veilid.refresh()
                onOpen(InboxRoute.Group(veilid.state.identity, conversation))
                onBack()
            }
        })
    }
}

/**
 * Shows one tappable destination row with an avatar, a title and a subtitle. A null carrier gives
 * the neutral outline color. Only carrier rows are looked up in the phone book, by address or else
 * by title, and a match supplies the display name and photo.
 */
@Composable
fun DestinationRow(title: String, subtitle: String, carrier: Boolean?, open: () -> Unit, address: String? = null, group: Boolean = false) {
    val accent = if (carrier == null) MaterialTheme.colorScheme.outline else transportAccent(carrier)
    val contact = if (carrier == true) currentPhoneBook().find(address ?: title) else null
    val display = contact?.name ?: title
    // When a contact name replaces the title, the raw address moves into the subtitle.
    val resolved = if (contact != null && display != title) "${address ?: title} · $subtitle" else subtitle
    Row(
        Modifier.fillMaxWidth().clickable(onClick = open).heightIn(min = 72.dp).padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(display, carrier, contact?.photo, group)
        Column(Modifier.weight(1f)) {
            Text(display, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(resolved, style = MaterialTheme.typography.bodySmall, color = accent, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The lazy content lambda is remembered with the callbacks and access state as keys, so the list
 * content is rebuilt only when one of them changes.
 */
@Composable
internal fun MessagingSettings(onBack: () -> Unit, onAccount: () -> Unit, onAppearance: () -> Unit, onKeyboard: () -> Unit, onOutbox: () -> Unit, onRole: () -> Unit, onPermissions: () -> Unit, access: SmsAccessState?) = MessagePage(stringResource(R.string.settings), onBack) {
    val content: LazyListScope.() -> Unit = remember(onAccount, onAppearance, onKeyboard, onOutbox, access, onRole, onPermissions) {
        { messagingSettingsLazyContent(access, onAccount, onAppearance, onKeyboard, onOutbox, onRole, onPermissions) }
    }
    LazyColumn(content = content)
}

/**
 * All entries sit in a single lazy item. The messaging section lists account, the permission
 * guide, the default-SMS role, the outbox when writing is possible, and notification light
 * settings; then the app section lists appearance and keyboard.
 */
private fun LazyListScope.messagingSettingsLazyContent(
    state: SmsAccessState?,
    onAccount: () -> Unit,
    onAppearance: () -> Unit,
    onKeyboard: () -> Unit,
    onOutbox: () -> Unit,
    onRole: () -> Unit,
    onPermissions: () -> Unit,
) {
    item {
        SectionHead(stringResource(R.string.settings_messaging))
        SettingsRow(stringResource(R.string.account), stringResource(R.string.account_help), SettingsGlyph.Person, defaultSms = false, action = onAccount)
        PermissionGuideRow(state = state, onAction = onPermissions)
        // onChooseDefault ignores the passed state and calls onRole, so both branches of
        // DefaultSmsRow run the same callback here.
        DefaultSmsRow(state = state, onChooseDefault = { onRole() }, onSystemSettings = onRole)
        // The outbox entry and its divider appear only when the access state reports that SMS can
        // be written.
        if (state?.canWrite == true) { SettingsDivider(); SettingsRow(stringResource(R.string.outbox), stringResource(R.string.outbox_help_hidden), SettingsGlyph.Outbox, defaultSms = false, action = onOutbox) }
        NotificationLightSettings()
        SectionHead(stringResource(R.string.settings_app), top = 12.dp)
        SettingsRow(stringResource(R.string.appearance), stringResource(R.string.appearance_help), SettingsGlyph.Theme, defaultSms = false, action = onAppearance)
        SettingsRow(stringResource(R.string.keyboard), stringResource(R.string.keyboard_help), SettingsGlyph.Keyboard, defaultSms = false, action = onKeyboard)
    }
}

/**
 * Maps each settings entry to the MessagingSymbol drawn for it. Outbox reuses the Send symbol,
 * Theme the Settings symbol and Keyboard the More symbol.
 */
internal enum class SettingsGlyph(val symbol: MessagingSymbol) {
    Person(MessagingSymbol.Person),
    Outbox(MessagingSymbol.Send),
    Theme(MessagingSymbol.Settings),
    Keyboard(MessagingSymbol.More),
}

/**
 * The top padding separates a later section head from the rows above it; the first head passes
 * none.
 */
@Composable
private fun SectionHead(title: String, top: Dp = 0.dp) = Text(
    title,
    Modifier.padding(top = top, bottom = 4.dp),
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.titleSmall,
)

@Composable
private fun SettingsDivider() = HorizontalDivider(Modifier.padding(vertical = 4.dp))

/** One settings entry: glyph, title and detail; the default-SMS entries use the carrier accent. */
@Composable
private fun SettingsRow(title: String, detail: String, glyph: SettingsGlyph, defaultSms: Boolean, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = action).heightIn(min = 56.dp).padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text labels the row. Default-SMS
        // rows use the carrier accent; other rows use the current content color.
        MessagingIcon(glyph.symbol, null, Modifier.size(24.dp), tint = if (defaultSms) transportAccent(true) else LocalContentColor.current)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Shown while the default-SMS role is held but SMS access is not complete. */
@Composable
private fun PermissionGuideRow(state: SmsAccessState?, onAction: () -> Unit) {
    // A null state returns early, so nothing is shown before access is known. The row also hides
    // once writing is possible.
    if (state == null || !state.roleHeld || state.canWrite) return
    SettingsRow(stringResource(R.string.sms_permission_title), stringResource(R.string.sms_request_permissions), SettingsGlyph.Person, defaultSms = true, action = onAction)
}

/** On a phone: asks for the default-SMS role while it is not held, else opens the system setting. */
@Composable
private fun DefaultSmsRow(state: SmsAccessState?, onChooseDefault: (SmsAccessState) -> Unit, onSystemSettings: () -> Unit) {
    // Devices without telephony get no default-SMS row at all.
    if (state == null || !state.hasTelephony) return
    SettingsRow(
        stringResource(R.string.sms_role_title),
        stringResource(if (state.roleHeld) R.string.sms_role_detail else R.string.sms_request_role),
        SettingsGlyph.Person,
        defaultSms = true,
        action = { if (state.roleHeld) onSystemSettings() else onChooseDefault(state) },
    )
}

/**
 * Hands the unaddressed body and the typed recipients to the MMS view model. It returns silently
 * when no MMS view model exists, and only raises the problem flag when a send is running, MMS is
 * busy or staging is not allowed.
 */
internal fun openCarrierConversation(
    carrierMms: MmsViewModel?,
    smsViewModel: SmsViewModel,
    sending: MutableState<Boolean>,
    transferProblem: MutableState<Boolean>,
    showConversation: () -> Unit
) {
    val viewModel = carrierMms ?: return
    if (sending.value || viewModel.busy || !smsViewModel.state.canStageCarrierMms())
        { transferProblem.value = true; return }
    val body = smsViewModel.state.body.text
    // Recipients are parsed by MmsCodec and joined with ";". Any exception while parsing gives an
    // empty string, so MMS opens with no recipient instead of failing.
    val to = try {
        MmsCodec.addresses(smsViewModel.state.recipientQuery.text).joinToString(";")
    } catch (expected: Exception) { "" }
    sending.value = true
    transferProblem.value = false
    // The body captured before opening is passed to clearUnaddressedMessage after sending. A
    // transfer problem clears sending and raises the flag without clearing anything.
    viewModel.open(
        to,
        body,
        onTransferProblem = {
            sending.value = false
            transferProblem.value = true
        },
        onSent = {
            smsViewModel.clearUnaddressedMessage(body)
            sending.value = false
            showConversation()
        }
    )
}

/**
 * Records a denial and refreshes the contact list whether or not permission was granted; with no
 * contacts view model, only the flag changes.
 */
internal fun contactsPermissionResult(
    contacts: PhoneContactsViewModel?,
    contactsDenied: MutableState<Boolean>,
    granted: Boolean
) {
    contactsDenied.value = !granted
    contacts?.refresh()
}

/**
 * Refuses, returning false, when the address is not accepted or a send is running. Otherwise it
 * closes the picker, starts composing and chooses the recipient. Success is read back from the
 * state right after the call: the recipient must be chosen, equal the trimmed address, and no
 * external draft may be present.
 */
internal fun chooseNumber(
    smsViewModel: SmsViewModel,
    onBack: () -> Unit,
    sending: MutableState<Boolean>,
    address: String
): Boolean {
    if (!smsViewModel.canChooseRecipient(address) || sending.value) return false
    onBack()
    smsViewModel.compose()
    smsViewModel.chooseRecipient(address)
    return smsViewModel.state.recipientChosen &&
        smsViewModel.state.recipient.text == address.trim() &&
        smsViewModel.state.externalDraft == null
}

/**
 * Returns false when the value does not parse as a phone number. Otherwise it prefers the first
 * carrier choice whose address has the same display key, keeping that choice's own address form,
 * and falls back to the key itself. For example, a typed number whose key matches a carrier
 * choice's key selects that choice's address.
 */
internal fun chooseMatchingNumber(
    value: String,
    matches: List<RecipientChoice>,
    smsViewModel: SmsViewModel,
    onBack: () -> Unit,
    sending: MutableState<Boolean>
): Boolean {
    val key = phoneDisplayKey(value) ?: return false
    val address = matches.firstOrNull {
        it.carrier && phoneDisplayKey(it.address.orEmpty()) == key
    }?.address ?: key
    return chooseNumber(smsViewModel, onBack, sending, address)
}

/**
 * Moves the typed body into a private or group draft, then opens that conversation. It does
 * nothing while sending or when the route is no longer current, and it raises the problem flag
 * when a recipient is already set.
 */
internal fun openPrivateConversation(
    smsViewModel: SmsViewModel,
    veilidViewModel: VeilidViewModel,
    onBack: () -> Unit,
    showConversation: (InboxRoute) -> Unit,
    groupViewModel: VeilidGroupViewModel?,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    transferProblem: MutableState<Boolean>,
    pendingReplacement: MutableState<InboxRoute?>,
    route: InboxRoute,
    confirmed: Boolean = false
) {
    if (sending.value || !route.isCurrent(smsViewModel.state, veilidViewModel.state)) return
    if (smsViewModel.state.recipient.text.isNotBlank()) {
        transferProblem.value = true
        return
    }
    val body = smsViewModel.state.body.text
    // Only a truly empty body skips the transfer; a body of spaces counts as text and is carried
    // over.
    if (body.isEmpty()) { onBack(); showConversation(route); return }
    val savedDraft = when (route) {
        is InboxRoute.Private -> veilidViewModel.savedDrafts.firstOrNull {
            it.contact == route.contact && it.identity == route.identity
        }
        is InboxRoute.Group -> groupViewModel?.savedDrafts?.get(route.group)
        else -> return
    }
    // A saved draft with a pending item is never overwritten; the problem flag is raised instead.
    if (savedDraft?.pending != null) { transferProblem.value = true; return }
    // A different non-empty saved draft would be overwritten. The route is stored in
    // pendingReplacement and nothing is sent unless confirmed is true.
    if (!confirmed && savedDraft?.body?.isNotEmpty() == true && savedDraft.body != body) {
        pendingReplacement.value = route
        return
    }
    sending.value = true
    transferProblem.value = false
    // Each check that fails throws and is caught by the generic handler, which raises the problem
    // flag. Cancellation is rethrown so the scope can cancel, and finally clears sending in every
    // outcome.
    coroutineScope.launch {
        try {
            when (route) {
                is InboxRoute.Private -> {
                    // The draft must be ready. The contact is selected, the text is set and read
                    // back, and then persistence is awaited, so the text is stored in the private
                    // draft before it leaves the SMS draft.
                    check(veilidViewModel.draftReady)
                    veilidViewModel.contact(route.contact)
                    veilidViewModel.text(body)
                    check(veilidViewModel.messageText == body); veilidViewModel.awaitDraftPersistence()
                }
                is InboxRoute.Group -> {
                    val viewModel = groupViewModel
                    // A missing group view model fails the check and is reported as a transfer
                    // problem.
                    check(viewModel != null && viewModel.draftReady)
                    viewModel.select(route.group)
                    viewModel.text(body)
                    check(viewModel.text == body); viewModel.awaitDraftPersistence()
                }
                else -> error("Choose a private conversation")
            }
            // Checked again because the state may change while persistence is awaited. If the
            // route is no longer current, the SMS text is kept and the problem flag is raised.
            check(route.isCurrent(smsViewModel.state, veilidViewModel.state))
            smsViewModel.clearUnaddressedMessage(body)
            onBack()
            showConversation(route)
        } catch (expected: CancellationException) { throw expected }
          catch (expected: Exception) { transferProblem.value = true }
          finally { sending.value = false }
    }
}

/**
 * Runs chooseMatchingNumber for the keyboard's done action and discards its result.
 */
internal fun keyboardNumberDone(
    address: String,
    choices: List<RecipientChoice>,
    smsViewModel: SmsViewModel,
    onBack: () -> Unit,
    sending: MutableState<Boolean>
) {
    chooseMatchingNumber(address, choices, smsViewModel, onBack, sending)
}

/**
 * Picks by the phone content type. When no app can handle the intent, the flag is set; a
 * successful launch leaves the flag unchanged.
 */
internal fun launchPhonePicker(
    picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pickerUnavailable: MutableState<Boolean>
) {
    try {
        picker.launch(
            Intent(Intent.ACTION_PICK)
                .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
        )
    } catch (expected: ActivityNotFoundException) { pickerUnavailable.value = true }
}
