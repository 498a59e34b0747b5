/*
 * Holds prebuilt composable lambdas that each render one localized string, kept as values so
 * screens can pass them straight into slot parameters. Each lambda's receiver type decides where
 * it fits: RowScope ones fill button content slots, LazyItemScope ones are list items, and
 * receiverless ones fill any plain composable slot. Text comes from string resources when the
 * lambda runs, so it follows the current locale.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * Because these are vals on an object, each lambda is created once and the same instance is handed
 * to every caller on every recomposition.
 */
internal object DraftScreensComposables {
    /**
     * Has no receiver, so it can be passed to any slot typed as a plain composable lambda.
     */
    val deleteDraftTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_draft_title))
    }
    val deleteDraftDetail: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_draft_detail))
    }
    /**
     * Material3 Button content is a RowScope lambda, which is why button labels here take that
     * receiver.
     */
    val deleteDraftButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_draft))
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val welcomeTitle: @Composable LazyItemScope.() -> Unit = {
        ScreenHeading(stringResource(R.string.welcome_title))
    }
    val sampleInboxEntry: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sample_inbox_entry))
    }
    val sendingUnavailable: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.sending_unavailable))
    }
    val openDraftsFailed: @Composable LazyItemScope.() -> Unit = {
        StatusText(stringResource(R.string.open_drafts_failed), true)
    }
    val retryButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
    /**
     * The heading semantics let accessibility services jump between headings; titleMedium sets its
     * size apart from the plain entries below it.
     */
    val localDraftsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.local_drafts),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val draftCountLimit: @Composable LazyItemScope.() -> Unit = {
        StatusText(stringResource(R.string.draft_count_limit), true)
    }
    /**
     * bodyLarge gives the empty-list message more weight than the other plain Text items.
     */
    val emptyDrafts: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.empty_drafts), style = MaterialTheme.typography.bodyLarge)
    }
    val draftsLocalDetail: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.drafts_local_detail))
    }
    val newDraftButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.new_draft))
    }
    val settingsButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings))
    }
    val backButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }
    /**
     * Renders the same delete_draft string as deleteDraftButton, so editing that resource changes
     * both labels.
     */
    val deleteDraftMenuButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_draft))
    }

    /**
     * Receiverless like the other transport and field labels, so it fits plain composable slots
     * rather than button rows.
     */
    val transportSms: @Composable () -> Unit = {
        Text(stringResource(R.string.transport_sms))
    }
    val transportVeilid: @Composable () -> Unit = {
        Text(stringResource(R.string.transport_veilid))
    }
    val recipientLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.recipient))
    }
    val draftMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.draft_message))
    }
    val saveDraftButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_draft))
    }
    val smsReviewButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sms_review))
    }
    /**
     * Shows the same back string as backButton; the two remain separate values.
     */
    val backButtonSecondary: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }

    val accountSettingsButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.account_settings))
    }
    val changeLanguageButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_language))
    }
}
