package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Text button labels shared by the media screens. */
object ComposableSingletonsVeilidMediaScreens {

    /**
     * Each label is one shared lambda instance, so callers pass the same object. The string
     * resource is still read on every composition.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.veilid_attachment_save))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.veilid_close))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val stopVoiceLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.veilid_voice_stop))
    }
}
