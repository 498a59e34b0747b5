/*
 * Builds a click action that archives one selected inbox target. Each check runs when the action
 * is invoked, not when it is built. The archive change goes through the organization view model,
 * and only for a target that is still current and still listed among the rows.
 */
package org.fenvirex.communicator

internal fun UnifiedInboxArchiveAction(
    target: InboxSelectionTarget?,
    organization: InboxOrganizationViewModel?,
    allRows: List<InboxRow>,
    sms: SmsViewModel,
    veilid: VeilidViewModel,
): () -> Unit {
    return action@{
        // A null target, or one that is no longer current for the SMS and Veilid states, ends the
        // action with no change.
        val archiveTarget = target ?.takeIf {
            it.isCurrent(sms.state, veilid.state)
        } ?: return@action
        // Archive only while the target is still listed among the rows
        for (archiveRow in allRows) {
            if (archiveRow.selectionTarget() == archiveTarget) {
                // With a null organization nothing is archived, but the loop still stops here.
                organization?.change(
                    setOf(archiveTarget.choice),
                    InboxChoiceAction.ARCHIVE,
                    true,
                )
                // Stopping at the first match means change is called at most once per click.
                return@action
            }
        }
    }
}
