/*
 * Holds fixed composable lambdas that each show one localized string in a Text, ready to pass as
 * content slots on the account and identity screens. Each is a top-level val, so one lambda
 * instance is created and the same one is passed on every use rather than a new one per
 * recomposition. stringResource resolves the text during composition, so it follows the current
 * locale and configuration.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Takes no receiver, so it fits plain () -> Unit slots but not those that expect RowScope content.
 */
internal val veilidIdentityName: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.veilid_identity_name))
}

/**
 * The RowScope receiver lets this lambda and every one below fill Row-based content slots.
 */
internal val accountSetUpText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.account_set_up))
}

internal val veilidDeviceLinkExistingText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.veilid_device_link_existing))
}

internal val accountNotNowText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.account_not_now))
}

internal val accountEnableNotificationsText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.account_enable_notifications))
}

internal val accountContinueText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.account_continue))
}

internal val retryTextButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.retry))
}

internal val veilidCreateText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.veilid_create))
}

internal val veilidShareText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.veilid_share))
}

internal val veilidRichShareText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.veilid_rich_share))
}

internal val accountConnectionDetailsText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.account_connection_details))
}

internal val veilidCopyCardText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.veilid_copy_card))
}

internal val veilidCloseText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.veilid_close))
}
