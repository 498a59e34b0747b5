package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared label content for the buttons and dialogs of the device screens.
internal object ComposableSingletonsVeilidDeviceScreens {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons. Entries without it fit
     * slots that take a plain composable, such as dialog titles and text. Each entry is one shared
     * instance held by the object, so passing it keeps the argument equal across recompositions.
     * The string is looked up on each composition, so the label follows a change of language.
     */
    val veilidDeviceProfileConfirmationActionLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_action),
        )
    }

    val veilidDeviceRemoveLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_remove),
        )
    }

    val veilidDeviceReviewRequestLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_review_request),
        )
    }

    val veilidDeviceUseInvitationLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_use_invitation),
        )
    }

    val veilidDeviceResumeApprovalLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_resume_approval),
        )
    }

    val veilidDeviceLinkAnotherLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_link_another),
        )
    }

    val veilidDeviceFinishLinkLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_finish_link),
        )
    }

    val veilidDeviceCancelLinkLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_link),
        )
    }

    /**
     * Has no receiver, so it cannot be passed where RowScope content is required.
     */
    val veilidDeviceProfileConfirmationTitleText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_title),
        )
    }

    val veilidDeviceProfileConfirmationLaterLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_later),
        )
    }

    val veilidDeviceProfileConfirmationSaveDetailText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_save_detail),
        )
    }

    val veilidDeviceCancelTitleText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_title),
        )
    }

    /**
     * Shows the same cancel string as cancelLabel and cancelLabel. Each of the three
     * must be changed on its own.
     */
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel),
        )
    }

    val veilidDeviceNameText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_name),
        )
    }

    val veilidDeviceConfirmLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_confirm),
        )
    }

    val veilidDeviceHistorySettingText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_history_setting),
        )
    }

    val veilidDeviceKeepLinkLabel: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_keep_link),
        )
    }

    val veilidDeviceCancelDetailText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_detail),
        )
    }

}
