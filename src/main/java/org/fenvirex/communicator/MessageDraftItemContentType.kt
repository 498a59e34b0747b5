package org.fenvirex.communicator

/**
 * Always returns null, so every private draft row has the same content type.
 */
internal object MessageDraftItemContentType : (VeilidPrivateDraft) -> Nothing? {
    override fun invoke(draft: VeilidPrivateDraft): Nothing? = null
}
