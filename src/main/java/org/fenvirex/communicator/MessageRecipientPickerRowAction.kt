/*
 * Turns a tapped recipient choice into navigation and holds every dependency that the chosen path
 * may need.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MessageRecipientPickerRowAction(
    private val row: RecipientChoice,
    private val sms: SmsViewModel,
    private val onBack: () -> Unit,
    private val transferring: MutableState<Boolean>,
    private val veilid: VeilidViewModel,
    private val onOpen: (InboxRoute) -> Unit,
    private val groups: VeilidGroupViewModel?,
    private val scope: CoroutineScope,
    private val transferProblem: MutableState<Boolean>,
    private val replacement: MutableState<InboxRoute?>,
    private val savedIdentityCard: MutableState<RecipientChoice?>,
) : () -> Unit {
    // Carrier rows open an SMS thread; other rows open a private conversation or the saved identity card.
    override fun invoke() {
        if (row.carrier) {
            val address = row.address
            // A carrier row without an address does nothing when tapped.
            if (address != null) {
                chooseNumber(sms, onBack, transferring, address)
            }
        } else {
            val route = row.route
            // A route takes precedence over a saved identity, so a choice with both opens the
            // conversation. A choice with neither does nothing.
            if (route != null) {
                openPrivateConversation(
                    sms,
                    veilid,
                    onBack,
                    onOpen,
                    groups,
                    scope,
                    transferring,
                    transferProblem,
                    replacement,
                    route,
                )
            } else if (row.savedIdentity != null) {
                // Setting this shared state is the only effect here. Showing the card is left to
                // whatever reads the state.
                savedIdentityCard.value = row
            }
        }
    }
}
