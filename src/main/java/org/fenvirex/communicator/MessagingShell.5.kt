package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

// Composables and click handlers behind the message recipient picker's buttons and import card.
@Composable
private fun dismissAndRefocusButton(requester: FocusRequester, pickerShown: MutableState<Boolean>) {
    TextButton(onClick = { dismissAndRefocus(pickerShown, requester) }) {
        Text(stringResource(R.string.shell_cancel))
    }
}

private fun dismissAndRefocus(pickerShown: MutableState<Boolean>, requester: FocusRequester) {
    // The picker is hidden first, then focus goes back to the requester's field.
    setPickerShown(pickerShown, false)
    requester.requestFocus()
}

private fun clearRoute(recipient: MutableState<InboxRoute?>) {
    setRoute(recipient, null)
}

@Composable
private fun privateConversationButton(
    sms: SmsViewModel,
    veilid: VeilidViewModel,
    onPrivatePhone: () -> Unit,
    select: (InboxRoute) -> Unit,
    manager: VeilidGroupViewModel,
    scope: CoroutineScope,
    recipient: MutableState<InboxRoute?>,
    firstFlag: MutableState<Boolean>,
    secondFlag: MutableState<Boolean>
) {
    TextButton(
        onClick = { startPrivateConversation(recipient, sms, veilid, onPrivatePhone, select, manager, scope, firstFlag, secondFlag) },
    ) { Text(stringResource(R.string.shell_ok)) }
}

private fun startPrivateConversation(
    recipient: MutableState<InboxRoute?>,
    sms: SmsViewModel,
    veilid: VeilidViewModel,
    onPrivatePhone: () -> Unit,
    select: (InboxRoute) -> Unit,
    manager: VeilidGroupViewModel,
    scope: CoroutineScope,
    firstFlag: MutableState<Boolean>,
    secondFlag: MutableState<Boolean>
) {
    // The route must be read before the state is cleared, because clearing makes it null. The `!!`
    // throws if the button is clicked while no recipient is set.
    val route = recipientRoute(recipient)!!
    // The state is cleared before the conversation starts. The already captured route is passed
    // on, so later code never sees a stale selection.
    setRoute(recipient, null)
    privateConversation(sms, veilid, onPrivatePhone, select, manager, scope, firstFlag, secondFlag, recipient, route, true)
}

@Composable
private fun clearRouteButton(recipient: MutableState<InboxRoute?>) {
    TextButton(onClick = { clearRouteOnDismiss(recipient) }) {
        Text(stringResource(R.string.shell_cancel))
    }
}

private fun clearRouteOnDismiss(recipient: MutableState<InboxRoute?>) {
    setRoute(recipient, null)
}

private fun hideImportIfIdle(veilid: VeilidViewModel, importShown: MutableState<Boolean>) {
    // A running import is never dismissed. The dialog stays open until `busy` clears.
    if (!veilid.busy) setImportDialogShown(importShown, false)
}

@Composable
private fun importCardColumn(veilid: VeilidViewModel) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = veilid.importCard,
            onValueChange = veilid::editImportCard,
            modifier = Modifier.fillMaxWidth().messageFieldFocus(),
            enabled = !veilid.busy,
            label = { Text(stringResource(R.string.veilid_import_card)) },
            minLines = 3,
            maxLines = 6,
        )
        if (veilid.problem) {
            Text(text = stringResource(R.string.veilid_problem), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun importButton(veilid: VeilidViewModel, importPending: MutableState<Boolean>) {
    TextButton(
        enabled = !veilid.busy && veilid.importCard.isNotBlank(),
        onClick = { importContact(veilid, importPending) },
    ) { Text(stringResource(R.string.shell_ok)) }
}

private fun importContact(veilid: VeilidViewModel, importPending: MutableState<Boolean>) {
    // The pending flag is set before the import starts, so it is already true even if the import
    // finishes at once.
    setImportPending(importPending, true)
    veilid.importContact()
}

@Composable
private fun cancelImportButton(veilid: VeilidViewModel, importShown: MutableState<Boolean>) {
    TextButton(enabled = !veilid.busy, onClick = { hideImport(importShown) }) {
        Text(stringResource(R.string.shell_cancel))
    }
}

private fun hideImport(importShown: MutableState<Boolean>) {
    setImportDialogShown(importShown, false)
}

private fun pickGroupRoute(
    manager: VeilidGroupViewModel,
    groupMenuShown: MutableState<Boolean>,
    onPrivatePhone: () -> Unit,
    select: (InboxRoute) -> Unit,
    veilid: VeilidViewModel
) {
    setGroupMenuShown(groupMenuShown, false)
    // The menu is hidden either way. Navigation happens only when a group is selected, and it goes
    // to that group's id under the current identity.
    manager.currentGroup?.let {
        onPrivatePhone()
        select(InboxRoute.Group(veilid.state.identity, it.id))
    }
}
