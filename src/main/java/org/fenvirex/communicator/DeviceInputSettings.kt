package org.fenvirex.communicator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref
import org.fenvirex.hardware.api.CommunicatorHardware
import org.fenvirex.hardware.api.Support

/**
 * Device input settings: what the keyboard, scroll input and phone maker features report, watched
 * while the screen is started.
 */
@Composable
internal fun DeviceInputSettings(hardware: CommunicatorHardware, lifecycle: Lifecycle, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    var capabilities by remember(hardware) { mutableStateOf(hardware.capabilities()) }
    DisposableEffect(hardware, lifecycle) {
        val holder = Ref.ObjectRef<AutoCloseable?>()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (holder.element == null) {
                    holder.element = hardware.observeCapabilities { capabilities = it }
                }
                Lifecycle.Event.ON_STOP -> holder.element?.let { listener ->
                    holder.element = null
                    closeResource(listener)
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        ListenerDisposable(lifecycle, observer, holder)
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row {
                TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
                Text(stringResource(R.string.m9_title), style = MaterialTheme.typography.titleLarge)
            }
            Text(stringResource(R.string.m9_android_reports), style = MaterialTheme.typography.labelLarge)
            SupportRow(R.string.m9_keyboard, capabilities.alphabeticKeyboard)
            SupportRow(R.string.m9_scroll, capabilities.scrollAxes)
            Text(stringResource(R.string.m9_oem), style = MaterialTheme.typography.labelLarge)
            SupportRow(R.string.m9_touch_scroll, capabilities.oem.touchKeyboardScroll)
            SupportRow(R.string.m9_led, capabilities.oem.signalLed)
            SupportRow(R.string.m9_hub, capabilities.oem.messageHub)
            SupportRow(R.string.m9_keys, capabilities.oem.programmableKeys)
            Text(stringResource(R.string.m9_shortcuts), style = MaterialTheme.typography.labelLarge)
            Text(stringResource(R.string.m9_shortcut_detail))
            Text(stringResource(R.string.m9_editor_detail))
            if (capabilities.alphabeticKeyboard != Support.SUPPORTED) Text(stringResource(R.string.m9_fallback))
        }
    }
}

@Composable
private fun SupportRow(label: Int, support: Support) {
    Row(Modifier.fillMaxWidth()) {
        Text(stringResource(label), Modifier.weight(1f))
        Text(
            stringResource(
                when (support) {
                    Support.SUPPORTED -> R.string.m9_available
                    Support.UNSUPPORTED -> R.string.m9_not_detected
                    Support.UNKNOWN -> R.string.m9_not_verified
                    Support.REQUIRES_USER_CONFIGURATION -> R.string.m9_setup
                },
            ),
        )
    }
}
