/*
 * Calls showInbox only when Veilid is ready in Veilid mode, both draftReady flags are set, and no
 * contact or group is selected.
 */
package org.fenvirex.communicator

internal fun MainActivity.showInboxWhenIdle() {
    if (veilid.ready && veilidMode && veilid.draftReady && veilidGroups.draftReady && veilid.selectedContact == null && veilidGroups.selectedGroup == null) showInbox()
}
