/*
 * Builds the click action for an inbox row. In selection mode it toggles the row through toggle
 * with the shared selection and focus state. Otherwise it opens the row's route only when one of
 * its checks passes. A row that fails every check does nothing.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun UnifiedInboxRowOpenAction(
    row: InboxRow,
    carrierMms: MmsViewModel?,
    onOpen: (InboxRoute) -> Unit,
    sms: SmsViewModel,
    veilid: VeilidViewModel,
    selecting: MutableState<Boolean>,
    organization: InboxOrganizationViewModel?,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    selected: MutableState<Map<String, InboxSelectionTarget>>,
): () -> Unit {
    return {
        // selecting is read on each click, so the same lambda follows the current mode.
        if (selecting.value) {
            toggle(
                organization,
                focus,
                keyboard,
                sms,
                veilid,
                selecting,
                selected,
                row,
            )
        } else {
            // Carrier MMS drafts are addressed as "mms:<record id>"
            val openRowRecord = carrierMms?.records?.firstOrNull { record ->
                "mms:${record.id}" == (row.route as? InboxRoute.SmsDraft)?.address
            }
            // Checks run in order and the first to pass opens the route. A matching carrier MMS
            // record opens without any state check. Next comes a current selection target. After
            // that, a blank-address SMS draft opens if it is current. An SMS route with thread 7
            // opens only if sms.state has a thread with id 7 whose address equals the row's
            // address and the route is current.
            if (openRowRecord != null) {
                onOpen(row.route)
            } else if (row.selectionTarget()?.isCurrent(sms.state, veilid.state) == true) {
                onOpen(row.route)
            } else when (val route = row.route) {
                is InboxRoute.SmsDraft -> if (route.address.isBlank() && route.isCurrent(sms.state, veilid.state)) onOpen(row.route)
                is InboxRoute.Sms -> if (
                    sms.state.threads.any { thread -> thread.id == route.thread && thread.address == row.address } &&
                    route.isCurrent(sms.state, veilid.state)
                ) onOpen(row.route)
                else -> Unit
            }
        }
    }
}
