/*
 * Wraps a row's content so that a horizontal swipe past a threshold archives the row. The dismiss
 * state lives for as long as this call stays in composition. When the state settles on a swipe
 * direction, an effect calls a stable handler. That handler runs the newest archive callback only
 * if swiping is still enabled, then animates the row back. Behind the row, an archive icon and
 * label sit on the side where the swipe starts.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun InboxSwipe(
  enabled: Boolean,
  onArchive: () -> Unit,
  content: @Composable () -> Unit,
) {
  // Dismiss only after the row travels 40% of the swipe distance, so a 400 px distance needs 160
  // px. Remembered, not saved: a row that comes back (undo of its archive) starts settled.
  val density = LocalDensity.current
  val dismissState = remember { SwipeToDismissBoxState(SwipeToDismissBoxValue.Settled, density, positionalThreshold = { it * 0.4f }) }
  // Read through State so the long-lived handler sees the latest flag and callback without being
  // rebuilt.
  val currentEnabled = rememberUpdatedState(enabled)
  val currentOnArchive = rememberUpdatedState(onArchive)
  val scope = rememberCoroutineScope()
  // Keyed only on the state and scope, so the same lambda survives recomposition; the swipe
  // direction argument is ignored.
  val onDismiss = remember(dismissState, scope) {
    { _: SwipeToDismissBoxValue ->
      if (currentEnabled.value) {
        currentOnArchive.value()
      }
      // Move the row back to its resting position after the swipe.
      scope.launch { dismissState.reset() }
      // The lambda must yield Unit rather than the Job returned by launch.
      Unit
    }
  }
  // Reruns on each settled value: archiving happens once at StartToEnd or EndToStart, and the
  // rerun after reset to Settled does nothing.
  LaunchedEffect(dismissState.currentValue) {
    if (dismissState.currentValue != SwipeToDismissBoxValue.Settled) onDismiss(dismissState.currentValue)
  }
  // Gestures follow the enabled flag; the handler checks the flag again in case it changed while
  // the row was moving.
  SwipeToDismissBox(
    state = dismissState,
    backgroundContent = {
      val isStartToEnd = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
      Box(
        modifier = Modifier.fillMaxSize()
          .background(MaterialTheme.colorScheme.secondaryContainer)
          .clearAndSetSemantics { }
          .padding(horizontal = 20.dp),
        contentAlignment = if (isStartToEnd) Alignment.CenterStart else Alignment.CenterEnd,
      ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          MessagingIcon(MessagingSymbol.Archive, null, Modifier.size(24.dp))
          Text(stringResource(R.string.inbox_archive))
        }
      }
    },
    gesturesEnabled = enabled,
  ) {
    // The opaque surface hides the archive background until the row slides aside.
    Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface), contentAlignment = Alignment.TopStart) {
      content()
    }
  }
}
