package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared composable label lambdas used by the unified inbox screen. Each label is one instance
 * held by this object, so a screen passing it as slot content gets the same value on every
 * recomposition. stringResource runs inside the lambda at composition time, so the text follows
 * the current locale.
 */
object ComposableSingletonsUnifiedInboxScreens {

    internal val smsMarkUnreadText: @Composable () -> Unit =
        { Text(stringResource(R.string.sms_mark_unread)) }

    internal val inboxSelectAllText: @Composable () -> Unit =
        { Text(stringResource(R.string.inbox_select_all)) }

    internal val launcherAddText: @Composable () -> Unit =
        { Text(stringResource(R.string.launcher_add)) }

    internal val inboxSelectText: @Composable () -> Unit =
        { Text(stringResource(R.string.inbox_select)) }

    internal val inboxArchivedText: @Composable () -> Unit =
        { Text(stringResource(R.string.inbox_archived)) }

    internal val settingsText: @Composable () -> Unit =
        { Text(stringResource(R.string.settings)) }

    /**
     * The RowScope receiver fits row-shaped slots such as a button's content. A plain () ->
     * Unit lambda cannot fill those slots, which is why launcher_add exists in both forms.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.retry)) }

    internal val smsTryRecoveryLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.sms_try_recovery)) }

    internal val launcherAddLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.launcher_add)) }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    internal val launcherPinDetailText: @Composable () -> Unit =
        { Text(stringResource(R.string.launcher_pin_detail)) }

    internal val veilidCloseLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.veilid_close)) }

    internal val replyDraftsText: @Composable () -> Unit =
        { Text(stringResource(R.string.m8_reply_drafts)) }

    /**
     * The LazyItemScope receiver means this label can only be invoked inside a lazy list item.
     */
    internal val replyEmptyText: @Composable LazyItemScope.() -> Unit =
        { Text(stringResource(R.string.m8_reply_empty)) }

    internal val discardReplyLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.m8_discard_reply)) }

    internal val useReplyLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.m8_use_reply)) }

    internal val reviewReplyText: @Composable () -> Unit =
        { Text(stringResource(R.string.m8_review_reply)) }
}
