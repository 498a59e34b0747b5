/*
 * Index-based key lookup over the recipient address list.
 */
package org.fenvirex.communicator

internal class SmsRecipientKeyIndex(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
