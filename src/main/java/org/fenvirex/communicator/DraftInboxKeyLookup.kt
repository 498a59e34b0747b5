/*
 * Adapts a per-draft key function into a lookup by list index over items.
 */
package org.fenvirex.communicator

internal class DraftInboxKeyLookup(
    private val key: (Draft) -> Any,
    private val items: List<Draft>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
