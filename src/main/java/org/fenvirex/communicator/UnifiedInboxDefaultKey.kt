package org.fenvirex.communicator

internal object UnifiedInboxDefaultKey : (Any?) -> Any? {

    /**
     * Always returns null, for every item including null ones.
     */
    override operator fun invoke(item: Any?) = null

}
