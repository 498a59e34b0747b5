/*
 * Groups a part count, a remaining count and a unicode flag.
 */
package org.fenvirex.communicator

data class SmsSegmentation(val parts: Int, val remaining: Int, val unicode: Boolean)
