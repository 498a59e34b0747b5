/*
 * Holds Compose-observable focus requesters plus search and selection flags for a conversation
 * screen, and filters items against the current search query.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

internal class ConversationKeyboardState {
    val timelineFocus = FocusRequester()
    val composerFocus = FocusRequester()
    val searchFocus = FocusRequester()
    var editorFocused by mutableStateOf(false)
    var searchFocused by mutableStateOf(false)
    var searching by mutableStateOf(false)
    var query by mutableStateOf("")
    var selectedId by mutableStateOf<String?>(null)
    var showSelection by mutableStateOf(false)
    /**
     * A blank query matches everything, hidden items included. Otherwise hidden items never match,
     * and the trimmed query is found case-insensitively in the text or attachment, so " Hi "
     * matches "oh hi".
     */
    fun matches(text: String, attachment: String = "", hidden: Boolean = false) =
        query.trim().let {
            it.isEmpty() || !hidden &&
                (text.contains(it, true) || attachment.contains(it, true))
        }
}
