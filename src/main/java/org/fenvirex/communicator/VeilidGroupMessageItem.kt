/*
 * Draws one row of a lazy list of group messages: invoke takes the message at the given index and
 * shows it in a bubble with its text, time, group label and actions footer.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class VeilidGroupMessageItem(
    private val items: List<VeilidMessage>,
    private val keys: ConversationKeyboardState,
    private val group: VeilidGroup,
    private val model: VeilidGroupViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val message = items[index]
        // Only a direction of exactly "outgoing" marks the message as own; any other value,
        // including other casing, shows as incoming.
        val own = message.direction == "outgoing"
        MessageBubbleFrame(
            carrier = false,
            system = false,
            outgoing = own,
            stamp = veilidTime(message.timestamp, LocalContext.current),
            transport = stringResource(R.string.m8_group),
            modifier = Modifier.conversationSelection(keys, message.id).padding(vertical = 4.dp),
            content = { VeilidGroupMessageText(message = message) },
            footer = { VeilidGroupMessageActions(message = message, group = group, model = model) },
        )
    }
}
