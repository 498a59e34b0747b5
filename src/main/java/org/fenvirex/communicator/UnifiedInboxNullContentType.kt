/*
 * Content-type function that returns null for every item, so no item gets a content type.
 */
package org.fenvirex.communicator

internal object UnifiedInboxNullContentType : (Any?) -> Any? {

    override operator fun invoke(item: Any?) = null

}
