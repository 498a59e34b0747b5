/*
 * Replaces the text after the last ';' (or else ',') in the address with the contact's number and
 * ends it with ';'. For example, "a;b" becomes "a;number;".
 */
package org.fenvirex.communicator

internal class SelectContactAction(private val row: MmsRecord, private val model: MmsViewModel, private val contact: PhoneContact) : () -> Unit { override fun invoke() { val prefix = row.address.substringBeforeLast(';', row.address.substringBeforeLast(',', "")); model.address((if (prefix.isBlank()) contact.number else "$prefix;${contact.number}") + ";") } }
