package org.fenvirex.communicator

suspend fun MainActivity.resetConversationStateTask() {
    // A pending private reply survives only if it belongs to the current identity.
    if (privateReply?.target?.owner != veilid.state.identity) privateReply = null
    // Unlike privateReply, the remaining reply state is cleared unconditionally.
    privateReplies = null
    discardReply = null
    draftReplies = emptyList()
    // Runs last, so the refresh starts from the cleared reply state.
    refreshConversationReplies()
}
