/*
 * Stored by constant name, so renaming a constant breaks older drafts.
 */
package org.fenvirex.communicator

enum class DraftTransport { SMS_MMS, VEILID }
