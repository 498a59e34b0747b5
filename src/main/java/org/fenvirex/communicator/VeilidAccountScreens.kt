package org.fenvirex.communicator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun VeilidSettingsSwitch(label: Int, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

@Composable
private fun VeilidConnectionText(state: VeilidState) {
    Text(
        stringResource(
            when (state.connection) {
                "connected" -> R.string.veilid_connected
                "connecting" -> R.string.veilid_connecting
                "stopped" -> R.string.veilid_stopped
                else -> R.string.veilid_disconnected
            }
        ),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Account settings: identity, connection, contact card, notifications, privacy and linked
 * devices. Root operations (share, device codes) go through the given callbacks, which put the
 * device-credential prompt first.
 */
@Composable
internal fun VeilidAccountSettings(
    model: VeilidViewModel,
    onBack: () -> Unit,
    onAppSettings: () -> Unit,
    onSetup: () -> Unit,
    onHardware: () -> Unit,
    onAuthorizeDevice: (JSONObject) -> Unit,
    onNotifications: (() -> Unit)?,
    deviceLinkSetup: Boolean,
    onShare: () -> Unit = model::share,
    onShareRich: () -> Unit = model::shareRich,
    onDeviceLinkShown: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val state = model.state
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MessagingAction(MessagingSymbol.Back, stringResource(R.string.back), onBack)
                Text(
                    stringResource(R.string.account_settings),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge
                )
                MessagingAction(MessagingSymbol.Settings, stringResource(R.string.settings), onAppSettings)
            }
            if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (model.problem) {
                Text(stringResource(R.string.veilid_problem), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = VeilidAccountSettingsRefresh(model)::invoke, content = retryTextButtonText)
            }
            Text(stringResource(R.string.veilid_your_identity), style = MaterialTheme.typography.titleMedium)
            if (state.identity.isEmpty()) {
                Button(onClick = onSetup, enabled = !model.busy, content = accountSetUpText)
            } else {
                SelectionContainer { Text(state.identity, style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onShare, enabled = !model.busy, content = veilidShareText)
                    OutlinedButton(onClick = onShareRich, enabled = !model.busy, content = veilidRichShareText)
                }
            }
            HorizontalDivider()
            Text(stringResource(R.string.account_connection_details), style = MaterialTheme.typography.titleMedium)
            VeilidConnectionText(state)
            VeilidSettingsSwitch(R.string.account_auto_connect, model.autoConnect, !model.busy, VeilidAccountSettingsAutoConnect(model)::invoke)
            Text(stringResource(R.string.veilid_background_detail), style = MaterialTheme.typography.bodySmall)
            if (!state.running) TextButton(onClick = VeilidAccountSettingsStart(model)::invoke, enabled = !model.busy) {
                Text(stringResource(R.string.veilid_start))
            }
            onNotifications?.let { TextButton(onClick = it, content = accountEnableNotificationsText) }
            HorizontalDivider()
            Text(stringResource(R.string.veilid_rich_privacy), style = MaterialTheme.typography.titleMedium)
            val privacyEnabled = !model.busy && state.identity.isNotEmpty()
            VeilidSettingsSwitch(R.string.veilid_rich_read_receipts, state.readReceipts, privacyEnabled) { model.privacy(readReceipts = it) }
            VeilidSettingsSwitch(R.string.veilid_rich_typing_indicators, state.typingIndicators, privacyEnabled) { model.privacy(typingIndicators = it) }
            Text(stringResource(R.string.veilid_rich_history_retention))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    0 to R.string.veilid_rich_retention_forever,
                    7 to R.string.veilid_rich_retention_7,
                    30 to R.string.veilid_rich_retention_30,
                    90 to R.string.veilid_rich_retention_90
                ).forEach { (days, label) ->
                    FilterChip(
                        selected = state.retentionDays == days,
                        onClick = { model.privacy(retentionDays = days) },
                        enabled = privacyEnabled,
                        label = { Text(stringResource(label)) }
                    )
                }
            }
            Text(stringResource(R.string.veilid_rich_retention_detail), style = MaterialTheme.typography.bodySmall)
            state.attachmentStorage?.let { storage ->
                Text(stringResource(R.string.veilid_rich_attachment_storage), style = MaterialTheme.typography.titleSmall)
                LinearProgressIndicator(
                    progress = { (storage.usedBytes.toFloat() / storage.maxBytes).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            HorizontalDivider()
            VeilidDeviceSection(model, onAuthorizeDevice, deviceLinkSetup, onDeviceLinkShown)
            HorizontalDivider()
            TextButton(onClick = onHardware) { Text(stringResource(R.string.m9_title)) }
        }
    }
}

/**
 * First-run setup: a name, then the identity is created behind the device-credential prompt
 * (onCreate). Once it exists, Continue opens it.
 */
@Composable
internal fun VeilidAccountSetup(
    model: VeilidViewModel,
    onCreate: () -> Unit,
    onOpenIdentity: () -> Unit,
    onNotifications: (() -> Unit)?,
    onExit: () -> Unit,
    onLinkExisting: () -> Unit = {},
) {
    BackHandler(onBack = onExit)
    val created = model.state.identity.isNotEmpty()
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                stringResource(if (created) R.string.account_identity_ready else R.string.veilid_create_title),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineSmall
            )
            Text(stringResource(R.string.veilid_security_notice), style = MaterialTheme.typography.bodyMedium)
            if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (model.problem) Text(stringResource(R.string.veilid_problem), color = MaterialTheme.colorScheme.error)
            if (!model.ready) {
                Text(stringResource(R.string.account_loading))
                TextButton(onClick = VeilidAccountSettingsRefresh(model)::invoke, content = retryTextButtonText)
            }
            if (!created) {
                OutlinedTextField(
                    value = model.identityName,
                    onValueChange = VeilidAccountSetupName(model)::invoke,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = veilidIdentityName,
                    singleLine = true
                )
                Text(stringResource(R.string.veilid_credential_detail), style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = onCreate,
                    enabled = model.ready && !model.busy && model.identityName.isNotBlank(),
                    content = veilidCreateText
                )
                OutlinedButton(onClick = onLinkExisting, enabled = !model.busy, content = veilidDeviceLinkExistingText)
                TextButton(onClick = onExit, content = accountNotNowText)
            } else {
                Button(onClick = onOpenIdentity, content = accountContinueText)
            }
            onNotifications?.let { OutlinedButton(onClick = it, content = accountEnableNotificationsText) }
        }
    }
}

/** The one-time code on show (contact card or device-link code): copy or close. */
@Composable
internal fun VeilidSharedCardDialog(model: VeilidViewModel) {
    val card = model.sharedCard ?: return
    val clipboard = LocalClipboardManager.current
    val close = VeilidSharedCardDismiss(model)
    AlertDialog(
        onDismissRequest = close::invoke,
        confirmButton = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(card)) }, content = veilidCopyCardText)
        },
        dismissButton = { TextButton(onClick = close::invoke, content = veilidCloseText) },
        title = { Text(stringResource(model.sharedCardTitle)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // A device-link code is for the user's own device; only a contact card is for anyone.
                val detail = if (model.sharedCardTitle == R.string.veilid_share_title) R.string.veilid_share_detail else R.string.veilid_device_code_share_detail
                Text(stringResource(detail), style = MaterialTheme.typography.bodySmall)
                SelectionContainer { Text(card, style = MaterialTheme.typography.bodySmall) }
            }
        }
    )
}
