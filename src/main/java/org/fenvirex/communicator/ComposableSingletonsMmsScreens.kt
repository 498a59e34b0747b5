/*
 * Holds ready-made composable lambdas for the MMS screens, each drawing either one icon or one
 * text label read from string resources. Each val is created once with the object, so callers get
 * the same lambda instance every time. The text is looked up inside the lambda during composition,
 * so it follows the current locale.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsMmsScreens {
    /**
     * Draws the Close symbol, and its content description is looked up at composition, so screen
     * readers hear the localized remove-recipient label.
     */
    val removeRecipientIcon: @Composable () -> Unit = {
        MessagingIcon(
            symbol = MessagingSymbol.Close,
            contentDescription = stringResource(R.string.mms_remove_recipient)
        )
    }
    val recipientsText: @Composable () -> Unit = {
        Text(stringResource(R.string.mms_recipients))
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons. The lambdas without a
     * receiver fit slots that take a plain composable, such as dialog titles and bodies.
     */
    val downloadButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_download))
    }
    val finishDownloadButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_finish_download))
    }
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.queue_review_retry))
    }
    val shareWithoutAttachmentText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_share_without_attachment))
    }
    val draftMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.draft_message))
    }
    /**
     * Uses the same resource as draftMessageText; only the RowScope receiver differs, so this one
     * fits a button slot.
     */
    val draftMessageButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.draft_message))
    }
    val shareAppendButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_share_append))
    }
    val shareOtherRecipientButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_share_other_recipient))
    }
    val shareConflictTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.mms_share_conflict_title))
    }
    val shareConflictBodyText: @Composable () -> Unit = {
        Text(stringResource(R.string.mms_share_conflict_body))
    }
    val sendText: @Composable () -> Unit = {
        Text(stringResource(R.string.mms_send))
    }
    val sendButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_send))
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val reviewButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sms_review))
    }
    val retryWarningText: @Composable () -> Unit = {
        Text(stringResource(R.string.mms_retry_warning))
    }
    /**
     * Shows the same text as cancelButtonText, but as a separate instance, so changing one label
     * leaves the other alone.
     */
    val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * Shows the same text as retryButtonText but takes no receiver, for slots that take a plain
     * composable.
     */
    val retryText: @Composable () -> Unit = {
        Text(stringResource(R.string.queue_review_retry))
    }
    val saveMediaButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mms_save_media))
    }
}
