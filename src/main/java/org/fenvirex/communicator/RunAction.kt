/*
 * Runs the given suspend block in the caller's coroutine, letting its exceptions propagate
 * unchanged.
 */
package org.fenvirex.communicator

suspend fun runAction(block: suspend () -> Unit) { block() }
