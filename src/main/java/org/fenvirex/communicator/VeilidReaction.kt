/*
 * Holds one reaction value with its count and the mine flag.
 */
package org.fenvirex.communicator

data class VeilidReaction(val value: String, val count: Int, val mine: Boolean)
