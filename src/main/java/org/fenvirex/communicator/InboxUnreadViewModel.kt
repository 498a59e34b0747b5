package org.fenvirex.communicator

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * The unread private and group conversations of the unified inbox, as InboxArrivals publishes
 * them, and which conversation is on screen.
 */
internal class InboxUnreadViewModel @JvmOverloads constructor(
    application: Application,
    private val arrivals: InboxArrivals = InboxArrivals.shared(application),
) : AndroidViewModel(application) {
    var state by mutableStateOf(arrivals.status.value)
        private set

    init {
        viewModelScope.launch { arrivals.status.collect { state = it } }
    }

    fun show(route: InboxRoute?) = arrivals.show(route)

    fun unread(route: InboxRoute): Boolean = localUnreadKey(route)?.let { it in state.keys } == true
}

/**
 * Tells the unread tracking which private conversation is on screen; a route that is no longer
 * current counts as none. Leaving the composition shows none.
 */
@Composable
internal fun ObserveLocalUnread(
    route: InboxRoute?,
    sms: SmsUiState,
    privateState: VeilidState,
    unread: InboxUnreadViewModel,
) {
    val shown = route?.takeIf { it.isCurrent(sms, privateState) }
    LaunchedEffect(shown, unread) { unread.show(shown) }
    DisposableEffect(unread) { onDispose { unread.show(null) } }
}
