/*
 * Adapts a per-draft content-type function into a lookup by list index over items.
 */
package org.fenvirex.communicator

internal class DraftInboxContentTypeLookup(
    private val contentType: (Draft) -> Any,
    private val items: List<Draft>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
