/*
 * An IllegalStateException subclass that carries a target and address string.
 */
package org.fenvirex.communicator

class MmsDraftConflict(val target: String, val address: String) : IllegalStateException()
