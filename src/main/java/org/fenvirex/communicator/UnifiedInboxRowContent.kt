/*
 * Renders one row of the unified inbox inside a lazy list. The list calls UnifiedInboxRowContent
 * for each index. It formats the row's timestamp, computes the flag passed first to InboxSwipe,
 * and wraps UnifiedInboxRowBody in InboxSwipe together with an archive action. UnifiedInboxRowBody
 * draws the conversation row and wires up opening, long-press toggling and pinning. Both classes
 * share the caller's MutableState holders for selecting, selection and pinning, so a write from
 * one row reaches every row that reads those holders.
 */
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
 * Bundles everything a row needs so it can be invoked per index. items is the indexed list.
 * allRows goes only to the archive action.
 */
internal class UnifiedInboxRowContent(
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
    private val pinningState: MutableState<InboxRow?>,
    private val selection: Map<String, InboxSelectionTarget>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val carrierMms: MmsViewModel?,
    private val onOpen: (InboxRoute) -> Unit,
    private val selectedState: MutableState<Map<String, InboxSelectionTarget>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val row = items[index]
        // Rows inside the current day show the time, older rows the date.
        val stamp = remember(row.millis, day, dateFormat, timeFormat) {
            // Non-positive millis gives an empty stamp. The day range includes its start and
            // excludes its end. For example, with day = (1000, 2000), millis 1500 uses timeFormat,
            // while 2000 uses dateFormat.
            if (row.millis <= 0L) {
                ""
            } else {
                (if (row.millis >= day.first && row.millis < day.second) timeFormat else dateFormat)
                    .format(Date(row.millis))
            }
        }
        // The target may be null. In that case canSelect below is false.
        val target = row.selectionTarget()
        // Keying by the selection target makes remembered state inside follow the target rather
        // than the list position.
        key(target) {
            // This is true only when editing is on and the archived view, selection mode,
            // scrolling, the menu and pinning are all inactive, and the target is non-null and
            // current for both the SMS and Veilid states.
            val canSelect = editable && !archivedState.value && !selectingState.value && !list.isScrollInProgress && !menuState.value && pinningState.value == null && target != null && target.isCurrent(sms.state, veilid.state)
            InboxSwipe(
                canSelect,
                remember(target, sms, veilid, allRows, organization) {
                    UnifiedInboxArchiveAction(target, organization, allRows, sms, veilid)
                }
            ) {
                // A new body object is built and invoked on every recomposition. Its handlers are
                // kept stable by remember inside.
                UnifiedInboxRowBody(
                    row,
                    stamp,
                    selection,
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
                )()
            }
        }
    }
}

/**
 * Draws a single conversation row and builds its handlers. The selected mark comes from the
 * selection snapshot, and the MutableStates are handed on to the handlers.
 */
internal class UnifiedInboxRowBody(
    private val row: InboxRow,
    private val stamp: String,
    private val selection: Map<String, InboxSelectionTarget>,
    private val organization: InboxOrganizationViewModel,
    private val sms: SmsViewModel,
    private val veilid: VeilidViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val carrierMms: MmsViewModel?,
    private val onOpen: (InboxRoute) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Map<String, InboxSelectionTarget>>,
    private val pinning: MutableState<InboxRow?>
) {

    @Composable
    operator fun invoke() {
        // Reading the value here makes this row recompose when selection mode turns on or off.
        val selecting = this.selecting.value
        UnifiedConversationRow(
            row = row,
            stamp = stamp,
            selecting = selecting,
            selected = selection.containsKey(row.key),
            onOpen = remember(organization, sms, veilid, focus, keyboard, row, carrierMms, onOpen) {
                // carrierMms and onOpen are among the remember keys, so replacing either of them
                // builds a new open action.
                UnifiedInboxRowOpenAction(
                    row,
                    carrierMms,
                    onOpen,
                    sms,
                    veilid,
                    this.selecting,
                    organization,
                    focus,
                    keyboard,
                    selected
                )
            },
            onLongClick = remember(organization, sms, veilid, focus, keyboard, row) {
                {
                    // A long press toggles this row through the shared selecting and selected
                    // state holders.
                    toggle(
                        organization,
                        focus,
                        keyboard,
                        sms,
                        veilid,
                        this.selecting,
                        this.selected,
                        row
                    )
                }
            },
            onPin = remember(row) { { pinning.value = row } }
        )
    }

}
