/*
 * Holds a PhoneBook together with four boolean flags, all false by default, and an integer epoch
 * starting at 0.
 */
package org.fenvirex.communicator

data class PhoneContactsState(
    val book: PhoneBook = PhoneBook(),
    val allowed: Boolean = false,
    val loading: Boolean = false,
    val unavailable: Boolean = false,
    val truncated: Boolean = false,
    val epoch: Int = 0,
)
