/*
 * Compose modifiers that turn hardware key presses and rotary input into focus moves and list
 * scrolling. KeyboardNavigation maps each native key event to a NavigationInput. The preview
 * handlers return true only for inputs they act on, so every other key reaches the focused child.
 * Suspending scroll calls run in a coroutine scope remembered with the composition.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.launch
import org.fenvirex.hardware.api.KeyboardNavigation
import org.fenvirex.hardware.api.NavigationInput

/**
 * Passes editing as true, so only focus moves are handled and every other key falls through to the
 * text field.
 */
@Composable
fun Modifier.messageFieldFocus(): Modifier {
    val focusManager = LocalFocusManager.current
    return this.onPreviewKeyEvent { event ->
        val input = KeyboardNavigation.key(event.nativeKeyEvent, editing = true)
        when (input) {
            // moveFocus reports whether focus actually moved, so a key at the end of the focus
            // order is not consumed.
            NavigationInput.FOCUS_NEXT -> focusManager.moveFocus(FocusDirection.Next)
            NavigationInput.FOCUS_PREVIOUS -> focusManager.moveFocus(FocusDirection.Previous)
            else -> false
        }
    }
}

@Composable
fun Modifier.inboxKeyboard(
    list: LazyListState,
    count: Int,
    editing: Boolean,
    blocked: Boolean,
    onSearch: () -> Unit,
    onNew: () -> Unit,
): Modifier {
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    return this
        .onPreviewKeyEvent { event ->
            if (blocked) return@onPreviewKeyEvent false
            when (val input = KeyboardNavigation.key(event.nativeKeyEvent, editing)) {
                NavigationInput.SEARCH -> {
                    onSearch()
                    true
                }

                NavigationInput.NEW_MESSAGE -> {
                    onNew()
                    true
                }

                NavigationInput.FOCUS_NEXT -> focusManager.moveFocus(FocusDirection.Next)
                NavigationInput.FOCUS_PREVIOUS -> focusManager.moveFocus(FocusDirection.Previous)

                NavigationInput.START,
                NavigationInput.END -> if (count == 0) false else {
                    scope.launch {
                        list.animateScrollToItem(if (input == NavigationInput.END) count - 1 else 0)
                    }
                    true
                }

                NavigationInput.PAGE_FORWARD,
                NavigationInput.PAGE_BACKWARD -> if (count == 0) false else {
                    // A page is 80 percent of the visible height, so a viewport from 0 to 1000
                    // pixels scrolls 800. The floor of 1 keeps a small positive step when the
                    // viewport has no height.
                    val page = (list.layoutInfo.viewportEndOffset - list.layoutInfo.viewportStartOffset)
                        .coerceAtLeast(1) * .8f
                    scope.launch {
                        list.scrollBy(
                            if (input == NavigationInput.PAGE_FORWARD) page else -page
                        )
                    }
                    true
                }

                else -> false
            }
        }
        .onRotaryScrollEvent { event ->
            val motion = KeyboardNavigation.rotaryPixels(event.horizontalScrollPixels,
                event.verticalScrollPixels)
            // Rotary scrolling is skipped while editing or blocked, on an empty list, or when
            // there is no vertical motion.
            if (editing || blocked || count == 0 || motion == null || motion.vertical == 0f) {
                false
            } else {
                scope.launch {
                    list.scrollBy(motion.vertical)
                }
                true
            }
        }
}
