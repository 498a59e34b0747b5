package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import java.text.DateFormat
import java.util.Date

/**
 * Renders the row at a given index of items inside a lazy list, with date label, swipe handling
 * and body.
 */
class UnifiedInboxRowContent(
    private val items: List<InboxRow>,
    private val day: Pair<Long, Long>,
    private val dateFormat: DateFormat,
    private val timeFormat: DateFormat,
    private val editable: Boolean,
    private val list: LazyListState,
    private val sms: SmsViewModel,
    private val veilid: VeilidViewModel,
    private val allRows: List<InboxRow>,
    private val organization: InboxOrganizationViewModel,
    private val archivedState: MutableState<Boolean>,
    private val selectingState: MutableState<Boolean>,
    private val menuState: MutableState<Boolean>,
    private val pinningState: MutableState<String?>,
    private val current: Map<*, *>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val carrierMms: MmsViewModel,
    private val onOpen: (InboxRow) -> Unit,
    private val selectedState: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val row = items[index]
        // Rows inside the current day show the time, older rows the date.
        val relative = remember(row.millis, day, dateFormat, timeFormat) {
            // A timestamp of zero or less gets an empty label. The day range is half-open, so a
            // row at exactly day.second shows the date.
            if (row.millis <= 0L) {
                ""
            } else {
                (if (row.millis >= day.first && row.millis < day.second) timeFormat else dateFormat)
                    .format(Date(row.millis))
            }
        }
        val target = row.selectionTarget()
        // Keying by the selection target keeps swipe state with that target rather than the list
        // position, so state does not jump rows when items shift.
        key(target) {
            // Swiping is blocked during scrolling, selection, an open menu or pinning. A null
            // target or one not current in either state also blocks it.
            val canSelect = editable && !archivedState.value && !selectingState.value && !list.isScrollInProgress && !menuState.value && pinningState.value == null && target != null && target.isCurrent(sms.state, veilid.state)
            InboxSwipe(
                canSelect,
                remember(target, sms, veilid, allRows, organization) {
                    UnifiedInboxSwipeAction(target, sms, veilid, allRows, organization)
                }
            ) {
                UnifiedInboxRowBody(
                    row,
                    relative,
                    current,
                    organization,
                    sms,
                    veilid,
                    focus,
                    keyboard,
                    carrierMms,
                    onOpen,
                    selectingState,
                    selectedState,
                    pinningState
                )
            }
        }
    }
}
