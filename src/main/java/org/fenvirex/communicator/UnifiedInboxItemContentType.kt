/*
 * Adapts a per-item content-type function into an index lookup over a fixed item list, which is
 * the form lazy lists take.
 */
package org.fenvirex.communicator

internal class UnifiedInboxItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override operator fun invoke(index: Int) = contentType(items[index])

}
