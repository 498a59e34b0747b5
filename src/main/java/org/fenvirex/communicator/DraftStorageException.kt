/*
 * Signals that draft storage is unavailable, always with one fixed message and no cause attached.
 */
package org.fenvirex.communicator

class DraftStorageException : Exception(
    "Draft storage is unavailable; existing data has been kept."
)
