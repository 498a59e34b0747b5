package org.fenvirex.communicator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun DestinationRow(title: String, subtitle: String, carrier: Boolean?, open: () -> Unit, address: String? = null, group: Boolean = false) {
    // A null carrier uses the neutral outline color instead of a transport accent.
    val accent = if (carrier == null) MaterialTheme.colorScheme.outline else transportAccent(carrier)
    // The phone book is consulted only when carrier is true; false or null leaves contact null, so
    // the title is shown as given. The lookup key is address when present, else title.
    val contact = if (carrier == true) currentPhoneBook().find(address ?: title) else null
    // If the contact's name equals the title, the subtitle stays unchanged; e.g. title "A", name
    // "Bo", subtitle "hi" gives "A · hi".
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
            // Two lines leave room for the address prefix.
            Text(resolved, style = MaterialTheme.typography.bodySmall, color = accent, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun MessagingSettings(onBack: () -> Unit, onAccount: () -> Unit, onAppearance: () -> Unit, onKeyboard: () -> Unit, onOutbox: () -> Unit, onRole: () -> Unit, onPermissions: () -> Unit, access: SmsAccessState?) = MessagePage(stringResource(R.string.settings), onBack) {
    // Keys include every callback the content captures, so a new lambda instance rebuilds the list
    // content.
    val content: LazyListScope.() -> Unit = remember(onAccount, onAppearance, onKeyboard, onOutbox, access, onRole, onPermissions) {
        { messagingSettingsLazyContent(access, onAccount, onAppearance, onKeyboard, onOutbox, onRole, onPermissions) }
    }
    LazyColumn(content = content)
}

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
        // When requestDefault is null, choosing the default does nothing.
        DefaultSmsRow(state = state, onChooseDefault = { it.requestDefault?.invoke() }, onSystemSettings = onRole)
        // A null state hides the outbox row, as does canWrite being false.
        if (state?.canWrite == true) { SettingsDivider(); SettingsRow(stringResource(R.string.outbox), stringResource(R.string.outbox_help_hidden), SettingsGlyph.Outbox, defaultSms = false, action = onOutbox) }
        SectionHead(stringResource(R.string.settings_app), top = 12.dp)
        SettingsRow(stringResource(R.string.appearance), stringResource(R.string.appearance_help), SettingsGlyph.Theme, defaultSms = false, action = onAppearance)
        SettingsRow(stringResource(R.string.keyboard), stringResource(R.string.keyboard_help), SettingsGlyph.Keyboard, defaultSms = false, action = onKeyboard)
    }
}
