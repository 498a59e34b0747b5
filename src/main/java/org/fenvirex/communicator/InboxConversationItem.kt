/*
 * Draws one row of a lazy inbox list: the index selects a conversation from items, and
 * ConversationRow renders it with the shared model. Change flags for scope and index are folded
 * into a dirty mask, which decides whether the row is recomposed or skipped.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class InboxConversationItem(
    private val items: List<SampleConversation>,
    private val model: SampleInboxModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip the row when neither the scope nor the index changed
        if ((dirty and 0x93) != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index must lie inside items, or the list lookup throws.
            val conversation = items[index]
            composer.startReplaceGroup(-451783517)
            sourceInformation(composer, "CN(conversation)*265@15560L36:SampleInboxScreens.kt#z273fc")
            ConversationRow(
                model,
                conversation,
                composer,
                0
            )
            // Closes the replace group opened above, and the two calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
