/*
 * Renders one recipient choice of a lazy list as a destination row with a subtitle and a click
 * action. The subtitle depends on the kind of choice. The action is a
 * MessageRecipientPickerRowAction that gets every dependency, plus the shared holders for transfer
 * progress, transfer problems, route replacement and the chosen saved identity card.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

internal class MessageRecipientPickerItemContent(
    private val items: List<RecipientChoice>,
    private val sms: SmsViewModel,
    private val veilid: VeilidViewModel,
    private val onBack: () -> Unit,
    private val onOpen: (InboxRoute) -> Unit,
    private val groups: VeilidGroupViewModel?,
    private val scope: CoroutineScope,
    private val transferring: MutableState<Boolean>,
    private val transferProblem: MutableState<Boolean>,
    private val replacement: MutableState<InboxRoute?>,
    private val savedIdentityCard: MutableState<RecipientChoice?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val choice = items[index]
        val supporting = when {
            // Carrier rows join the SMS label, the choice label and the address with middle dots,
            // dropping blank parts. For example, a blank label gives just the SMS text and the
            // address.
            choice.carrier -> listOf(
                stringResource(R.string.m8_sms),
                choice.label,
                choice.address.orEmpty(),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            else -> stringResource(
                when {
                    // A saved identity wins over a group route, and anything else is labelled as
                    // Veilid.
                    choice.savedIdentity != null -> R.string.contact_card_saved_identity
                    choice.route is InboxRoute.Group -> R.string.m8_group
                    else -> R.string.m8_veilid
                },
            )
        }
        DestinationRow(
            choice.title,
            supporting,
            choice.carrier,
            open = remember(choice, sms, veilid, onBack, onOpen, groups, scope) {
                MessageRecipientPickerRowAction(
                    choice,
                    sms,
                    onBack,
                    transferring,
                    veilid,
                    onOpen,
                    groups,
                    scope,
                    transferProblem,
                    replacement,
                    savedIdentityCard,
                )
            },
            address = choice.address,
            group = choice.route is InboxRoute.Group,
        )
    }
}
