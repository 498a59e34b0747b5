package org.fenvirex.communicator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Composes one inbox row and wires its open, long-press and pin callbacks to the shared selection
 * and pin state holders.
 */
internal class UnifiedInboxRowContent(
    private val row: InboxRow,
    private val stamp: String?,
    private val current: Map<String, InboxSelectionTarget>,
    private val organization: InboxOrganizationViewModel,
    private val sms: SmsViewModel,
    private val veilid: VeilidViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val carrierMms: MmsViewModel,
    private val onOpen: (InboxRoute) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Map<String, InboxSelectionTarget>>,
    private val pinning: MutableState<InboxRow?>
) {

    @Composable
    operator fun invoke() {
        // This local value shadows the property, so `this.selecting` below means the state holder.
        // Reading `.value` here recomposes the row when selection mode flips.
        val selecting = this.selecting.value
        // `stamp` must be non-null when this row is composed, or `!!` throws.
        UnifiedConversationRow(
            row = row,
            stamp = stamp!!,
            selecting = selecting,
            selected = current.containsKey(row.key),
            onOpen = remember(organization, sms, veilid, focus, keyboard, row, carrierMms, onOpen) {
                // Gets the `MutableState` holders rather than their values, so a click reads the
                // selection state current at that moment.
                UnifiedInboxRowOpen(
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
