package org.fenvirex.communicator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Carrier MMS can be staged only while nothing is loading, no recipient has been typed, no action
 * is running and no review is open.
 */
internal fun SmsUiState.canStageCarrierMms(): Boolean =
    !loading && recipient.text.isBlank() && !actionBusy && review == null

@Composable
internal fun transportAccent(carrier: Boolean): Color {
    // Dark means surface luminance below 0.5; the accent is light on dark surfaces and deep on
    // light ones.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return if (carrier) {
        if (dark) Color(0xFF8EB8FF) else Color(0xFF123F91)
    } else {
        if (dark) Color(0xFFBE9CF3) else Color(0xFF432080)
    }
}

@Composable
internal fun MessageTransportTheme(
    carrier: Boolean,
    content: @Composable () -> Unit,
) {
    // Reads the enclosing scheme's surface, not the one set below. transportAccent is also
    // evaluated as an argument before this theme applies, so both see the outer light/dark choice.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = transportAccent(carrier),
            primaryContainer = if (carrier) {
                if (dark) Color(0xFF203C59) else Color(0xFFD8E7FF)
            } else {
                if (dark) Color(0xFF49316C) else Color(0xFFECDDFF)
            },
            onPrimaryContainer = if (dark) {
                // In dark mode both transports share one onPrimaryContainer color.
                Color(0xFFF4EDFF)
            } else if (carrier) {
                Color(0xFF153150)
            } else {
                Color(0xFF30124F)
            },
            background = if (dark) Color(0xFF111318) else Color(0xFFFAFAFC),
            surface = if (dark) Color(0xFF111318) else Color(0xFFFAFAFC),
            surfaceContainerHigh = if (dark) Color(0xFF20232A) else Color(0xFFF1F2F5),
            surfaceContainerHighest = if (dark) Color(0xFF292D35) else Color(0xFFE9EBF0),
        ),
        content = content,
    )
}

@Composable
internal fun MessagePage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // System back and the toolbar back button both call the same onBack.
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 840.dp)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MessagingAction(MessagingSymbol.Back, stringResource(R.string.back), onBack)
                    Text(title, style = MaterialTheme.typography.titleLarge)
                }
                content()
            }
        }
    }
}
