package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds Compose content lambdas as top-level vals, so each lambda instance is created once and the
 * same one is passed on every recomposition. None of them captures state; each resolves its text
 * through stringResource while composing, so a configuration or locale change is picked up without
 * rebuilding these lambdas. The RowScope receivers match button content slots, while the plain
 * lambdas suit label, title and text slots. Several entries read the same resource under different
 * names: cancel is used four times, and veilid_group_leave and veilid_group_discard_draft three
 * times each. Editing one of those strings changes every place that uses it.
 */
object ComposableSingletonsVeilidGroupScreens {

    /**
     * "Manage group" label.
     */
    val manageGroup: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_manage))
    }

    /**
     * "Discard draft" label.
     */
    val discardDraft: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_discard_draft))
    }

    /**
     * "Reply" text button content.
     */
    val richReply: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_rich_reply))
    }

    /**
     * "Join group" text button content.
     */
    val joinGroup: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_group_join))
    }

    /**
     * "Message" label.
     */
    val message: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_message))
    }

    /**
     * "Edit" text button content.
     */
    val editGroupButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_group_edit))
    }

    /**
     * "Close" text button content.
     */
    val closeButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_close))
    }

    /**
     * "Cancel" text button content.
     */
    val cancelButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * "Leave group" text button content.
     */
    val leaveGroupButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_group_leave))
    }

    /**
     * "Leave group" confirm button content in the leave dialog.
     */
    val leaveGroupConfirmButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_group_leave))
    }

    /**
     * Leave dialog title.
     */
    val leaveGroupText: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_leave))
    }

    /**
     * Leave dialog text.
     */
    val leaveGroupLimit: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_leave_limit))
    }

    /**
     * "Discard draft" confirm button content in the discard dialog.
     */
    val discardDraftButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.veilid_group_discard_draft))
    }

    /**
     * "Cancel" button content in the discard dialog.
     */
    val cancelDialogButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Discard dialog title.
     */
    val discardDraftText: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_discard_draft))
    }

    /**
     * Discard dialog text.
     */
    val discardLimit: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_discard_limit))
    }

    /**
     * "Cancel" text button content.
     */
    val cancelSheetButton: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * "Group name" label.
     */
    val groupName: @Composable (() -> Unit) = {
        Text(stringResource(R.string.veilid_group_name))
    }

    /**
     * "Cancel" text button content.
     */
    val cancelAction: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }
}
