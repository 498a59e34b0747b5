package org.fenvirex.communicator

/**
 * Stored by name and read back with valueOf, so renaming breaks existing drafts.
 */
internal enum class DraftTransport { SMS_MMS, VEILID }
