package org.fenvirex.communicator

/**
 * Always returns null, so no draft gets a key of its own.
 */
internal object MessageDraftItemKey : (VeilidPrivateDraft) -> Nothing? {
    override fun invoke(draft: VeilidPrivateDraft): Nothing? = null
}
