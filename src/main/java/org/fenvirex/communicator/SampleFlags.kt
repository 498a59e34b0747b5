/*
 * Holds four independent boolean states, each false unless set at construction.
 */
package org.fenvirex.communicator

data class SampleFlags(
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val blocked: Boolean = false,
    val unread: Boolean = false
)
