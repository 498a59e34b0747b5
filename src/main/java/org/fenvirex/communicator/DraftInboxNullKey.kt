/*
 * Gives every draft the same null key and ignores the draft passed in.
 */
package org.fenvirex.communicator

internal object DraftInboxNullKey : (Draft) -> Void? {
    override fun invoke(draft: Draft): Void? = null
}
