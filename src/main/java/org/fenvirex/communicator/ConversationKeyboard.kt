/*
 * Adds keyboard control to a conversation screen that has a scrolling timeline of message ids and
 * a composer. The pane sees key events before its children do. It maps each event through
 * KeyboardNavigation.conversationKey to a selection move, a page scroll, focus switching, search,
 * reply or a caller callback. Every helper reads and writes one ConversationKeyboardState:
 * selected id, focus requesters, focus flags and the search query. The pane extends ColumnScope
 * because it uses weight, so it must be called inside a Column.
 */
package org.fenvirex.communicator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.fenvirex.hardware.api.ConversationInput
import org.fenvirex.hardware.api.KeyboardNavigation

/**
 * Stays Dp.Infinity outside the pane; inside it, the pane provides the computed composer height
 * cap.
 */
val LocalConversationComposerHeight = staticCompositionLocalOf { Dp.Infinity }

/**
 * Keyed by scope, so a new scope string gets a fresh state, and the old selection and search are
 * dropped.
 */
@Composable
internal fun rememberConversationKeyboard(scope: String): ConversationKeyboardState =
    remember(scope) { ConversationKeyboardState() }

/**
 * Registers composerFocus so the pane can move focus to the composer. It also copies the focus
 * into editorFocused, which the pane reads for key mapping and SWITCH_PANE.
 */
@Composable
internal fun Modifier.conversationEditor(keys: ConversationKeyboardState): Modifier = messageFieldFocus()
    .focusRequester(keys.composerFocus)
    .onFocusChanged {
    keys.editorFocused = it.isFocused
}

@Composable
internal fun Modifier.conversationSelection(
    keys: ConversationKeyboardState,
    id: String,
): Modifier {
    // The highlight needs both showSelection and a matching id, so a selected row stays plain
    // until a navigation key or a pane switch turns showSelection on.
    val selected = keys.showSelection && keys.selectedId == id
    return semantics { this.selected = selected }.then(
        if (selected) Modifier.border(
            2.dp,
            MaterialTheme.colorScheme.primary,
            RoundedCornerShape(20.dp),
        ) else Modifier,
    )
}

/**
 * The query is cleared as well as the flag, so reopening search starts empty. Focus returns to the
 * timeline, which then receives navigation keys again.
 */
private fun closeSearch(
    keys: ConversationKeyboardState,
    keyboard: SoftwareKeyboardController?,
): Unit {
    keys.query = ""
    keys.searching = false
    keys.timelineFocus.requestFocus()
    keyboard?.hide()
}

@Composable
internal fun ColumnScope.ConversationKeyboardPane(
    keys: ConversationKeyboardState,
    ids: List<String>,
    list: LazyListState,
    composerEnabled: Boolean,
    blocked: Boolean = false,
    initialComposer: Boolean = false,
    onReply: (String) -> Boolean = { false },
    onAttach: () -> Boolean = { false },
    onUnread: () -> Boolean = { false },
    onMenu: () -> Boolean = { false },
    content: @Composable ColumnScope.() -> Unit,
): Unit {
    // Scrolling is suspending, so key handlers launch it in this scope rather than blocking the
    // event callback.
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // Back is intercepted only while searching; otherwise it reaches the outer handler.
    BackHandler(enabled = keys.searching) {
        closeSearch(keys, keyboard)
    }
    // composerEnabled is read but is not a key, so a change to it alone does not refocus.
    LaunchedEffect(keys, initialComposer) {
        if (initialComposer && composerEnabled) {
            keys.composerFocus.requestFocus()
        } else {
            keys.timelineFocus.requestFocus()
            keyboard?.hide()
        }
    }
    // Keeps the selection on an existing id: a missing one falls back to the last id, or to null
    // when ids is empty.
    LaunchedEffect(keys, ids) {
        if (keys.selectedId !in ids) keys.selectedId = ids.lastOrNull()
    }
    // The search row is composed in the same pass that sets searching, so searchFocus is attached
    // by the time this effect runs.
    LaunchedEffect(keys.searching) {
        if (keys.searching) {
            keys.searchFocus.requestFocus()
            keyboard?.show()
        }
    }
    // Pane height in pixels, 0 until the first layout pass reports a size.
    var panelHeight by remember(keys) { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // The composer may take up to a third of the pane, kept between 80dp and 160dp.
    val editorMax = if (panelHeight == 0) 160.dp else
        minOf(160.dp, with(density) { panelHeight.toDp() } / 3).coerceAtLeast(80.dp)
    // For example, a 900px pane at density 2 is 450dp, and a third of that is 150dp, which is
    // under 160 and over 80. A 180dp pane gives 60dp, raised to 80dp.
    CompositionLocalProvider(LocalConversationComposerHeight provides editorMax) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onPreviewKeyEvent {
                    // While blocked, every key falls through unhandled to the children.
                    if (blocked) return@onPreviewKeyEvent false
                    val action = KeyboardNavigation.conversationKey(
                        it.nativeKeyEvent,
                        keys.editorFocused || keys.searchFocused,
                    )
                    when (action) {
                        ConversationInput.FIRST,
                        ConversationInput.LAST,
                        ConversationInput.PREVIOUS,
                        ConversationInput.NEXT -> {
                            if (ids.isEmpty()) return@onPreviewKeyEvent false
                            // With no valid selection, movement starts from the last index. With 5
                            // ids and a stale selection, PREVIOUS lands on index 3.
                            val old = ids.indexOf(keys.selectedId).takeIf { index -> index >= 0 } ?: ids.lastIndex
                            val next = when (action) {
                                ConversationInput.FIRST -> 0
                                ConversationInput.LAST -> ids.lastIndex
                                // Moves are clamped at both ends and never wrap around.
                                ConversationInput.PREVIOUS -> (old - 1).coerceAtLeast(0)
                                else -> (old + 1).coerceAtMost(ids.lastIndex)
                            }
                            keys.selectedId = ids[next]
                            keys.showSelection = true
                            scope.launch {
                                // Assumes ids and list items share indexes; the guard skips the
                                // scroll when the list has fewer items.
                                if (next < list.layoutInfo.totalItemsCount) list.scrollToItem(next)
                            }
                            true
                        }
                        ConversationInput.SWITCH_PANE -> {
                            // From the timeline this goes to the composer if it is enabled. From
                            // either text field, or with the composer disabled, it returns to the
                            // timeline with the selection shown.
                            if (!keys.editorFocused && !keys.searchFocused && composerEnabled) {
                                keys.composerFocus.requestFocus()
                            } else {
                                keys.showSelection = true
                                keys.timelineFocus.requestFocus()
                                keyboard?.hide()
                            }
                            true
                        }
                        // Only sets the flag; the effect on searching then focuses the field and
                        // shows the keyboard.
                        ConversationInput.SEARCH -> { keys.searching = true; true }
                        ConversationInput.REPLY -> {
                            // Returning false when there is no current selection lets the key
                            // continue to other handlers.
                            val id = keys.selectedId ?: return@onPreviewKeyEvent false
                            if (id !in ids) return@onPreviewKeyEvent false
                            val handled = onReply(id)
                            // A handled reply ends search directly, without closeSearch, so focus
                            // goes to the composer instead of the timeline.
                            if (handled) {
                                keys.searching = false
                                keys.query = ""
                                if (composerEnabled) keys.composerFocus.requestFocus()
                            }
                            handled
                        }
                        // These pass through the callback result, so the default lambdas leave the
                        // key unhandled.
                        ConversationInput.ATTACH -> onAttach()
                        ConversationInput.UNREAD -> onUnread()
                        ConversationInput.MENU -> onMenu()
                        ConversationInput.PAGE_BACK,
                        ConversationInput.PAGE_FORWARD -> {
                            if (ids.isEmpty()) return@onPreviewKeyEvent false
                            // Pages by 80% of the viewport, so a 1000px viewport scrolls 800px.
                            // The minimum of 1 keeps the step nonzero before layout.
                            val height = (list.layoutInfo.viewportEndOffset -
                                list.layoutInfo.viewportStartOffset).coerceAtLeast(1)
                            val amount = height * 0.8f
                            scope.launch {
                                list.scrollBy(
                                    if (action == ConversationInput.PAGE_FORWARD) amount else -amount,
                                )
                            }
                            true
                        }
                        else -> false
                    }
                }
                .focusRequester(keys.timelineFocus)
                .focusable()
                .onSizeChanged { panelHeight = it.height },
        ) {
            // While searching, the search row sits above the caller's content, inside the
            // focusable pane.
            if (keys.searching) Row(Modifier.fillMaxWidth()) {
                MessagingAction(
                    MessagingSymbol.Back,
                    stringResource(R.string.conversation_close_search),
                    { closeSearch(keys, keyboard) },
                )
                TextField(
                    keys.query,
                    { keys.query = it.take(256) },
                    modifier = Modifier
                        .weight(1f)
                        .messageFieldFocus()
                        .focusRequester(keys.searchFocus)
                        .onFocusChanged { keys.searchFocused = it.isFocused },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.hint_search_conversation)) },
                )
            }
            // Caller content is placed below the search row and receives keys only after this
            // pane's preview handler declines them.
            content()
        }
    }
}
