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
    val lambda_1934279249: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_action),
        )
    }

    val lambda_1031177134: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_remove),
        )
    }

    val lambda_1090488042: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_review_request),
        )
    }

    val lambda_1710753172: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_use_invitation),
        )
    }

    val lambda_1955486760: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_resume_approval),
        )
    }

    val lambda_529708331: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_link_another),
        )
    }

    val lambda_189515839: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_finish_link),
        )
    }

    val lambda_964877254: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_link),
        )
    }

    /**
     * Has no receiver, so it cannot be passed where RowScope content is required.
     */
    val lambda_2090275972: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_title),
        )
    }

    val lambda_289916343: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_later),
        )
    }

    val lambda_390898621: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_save_detail),
        )
    }

    val lambda_394787739: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_title),
        )
    }

    /**
     * Shows the same cancel string as lambda_1513974361 and lambda_844827116. Each of the three
     * must be changed on its own.
     */
    val lambda_746769827: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel),
        )
    }

    val lambda_1417481720: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_name),
        )
    }

    /**
     * Shows the same label as lambda_1934279249 but is a separate value, so editing one leaves the
     * other unchanged.
     */
    val lambda_377465547: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_profile_confirmation_action),
        )
    }

    val lambda_1512209006: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_confirm),
        )
    }

    val lambda_74554808: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_history_setting),
        )
    }

    val lambda_1513974361: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel),
        )
    }

    val lambda_1519987242: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_keep_link),
        )
    }

    /**
     * Shows the same label as lambda_964877254 as a separate value.
     */
    val lambda_2107598164: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_link),
        )
    }

    val lambda_1419004964: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_cancel_detail),
        )
    }

    /**
     * Shows the same label as lambda_1512209006 as a separate value.
     */
    val lambda_477604449: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.veilid_device_confirm),
        )
    }

    val lambda_844827116: @Composable (RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel),
        )
    }
}
