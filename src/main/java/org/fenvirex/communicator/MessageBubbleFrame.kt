/*
 * Shows a chat message as a rounded bubble, with a hidden label above it that joins the stamp and
 * transport text. One boolean state, revealed, decides whether the label shows. A long enough
 * horizontal drag flips it, and so does a custom accessibility action, so each path undoes the
 * other. The outer column aligns to centre, end or start by the system and outgoing flags. System
 * bubbles use theme colours, the others use richBubbleColor.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Carrier is checked first, so each of the four flag pairs gets its own fixed colour; system
 * bubbles never reach this.
 */
internal fun richBubbleColor(carrier: Boolean, outgoing: Boolean): Color = when {
    carrier && outgoing -> Color(0xFF123F91)
    carrier -> Color(0xFF174BA6)
    outgoing -> Color(0xFF432080)
    else -> Color(0xFF552A9D)
}

/** Rounded message bubble. Dragging sideways or the accessibility action toggles the stamp and transport label. */
@Composable
internal fun MessageBubbleFrame(
    carrier: Boolean,
    outgoing: Boolean,
    stamp: String,
    transport: String,
    modifier: Modifier = Modifier,
    system: Boolean = false,
    footer: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on stamp and transport, so showing different values resets the label to hidden;
    // otherwise it survives recomposition.
    var revealed by remember(stamp, transport) { mutableStateOf(false) }
    // Drag amounts arrive in pixels, so 48 dp is converted first; at density 2.0 this is 96 px.
    val revealThreshold = with(LocalDensity.current) { 48.dp.toPx() }
    // Dragging side-to-side beyond the threshold toggles the timestamp label.
    val showTimeLabel = stringResource(R.string.message_show_time)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Screen readers get the transport text as state even while the visual label is
                // hidden.
                stateDescription = transport
                customActions = listOf(
                    CustomAccessibilityAction(showTimeLabel) {
                        // Returning true reports the action as handled.
                        revealed = !revealed
                        true
                    },
                )
            }
            .pointerInput(stamp, transport, revealThreshold) {
                // The sum is signed, so at a 48 px threshold a drag of 60 px right then 30 px left
                // totals 30 and does not toggle, while 50 px left (abs 50) does.
                var drag = 0f
                detectHorizontalDragGestures(
                    onHorizontalDrag = { change, amount ->
                        change.consume()
                        drag += amount
                    },
                    onDragStart = { drag = 0f },
                    onDragEnd = {
                        if (abs(drag) >= revealThreshold) revealed = !revealed
                        drag = 0f
                    },
                    onDragCancel = { drag = 0f },
                )
            },
        horizontalAlignment = if (system) Alignment.CenterHorizontally
                              else if (outgoing) Alignment.End else Alignment.Start,
    ) {
        // Placed before the Surface, so the label sits above the bubble.
        if (revealed) {
            Text(
                "$stamp · $transport",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Takes 88% of the available width up to 520 dp: 400 dp gives 352 dp, 800 dp would give
        // 704 dp and is capped at 520.
        Surface(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth(0.88f),
            shape = RoundedCornerShape(20.dp),
            color = if (system) MaterialTheme.colorScheme.surfaceContainer else richBubbleColor(carrier, outgoing),
            contentColor = if (system) MaterialTheme.colorScheme.onSurface else Color.White,
        ) {
            // Content stays start-aligned inside the bubble whatever the outer alignment, with 5
            // dp between children.
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
        // The footer comes below the bubble and follows the outer column's alignment.
        footer()
    }
}
