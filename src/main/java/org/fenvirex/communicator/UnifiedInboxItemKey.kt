/*
 * Turns a per-item key function into an index-based key lookup over the given list.
 */
package org.fenvirex.communicator

internal class UnifiedInboxItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override operator fun invoke(index: Int) = key(items[index])

}
