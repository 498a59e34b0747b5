/*
 * Lists the nine MMS states, declared in order from DRAFT to UNKNOWN.
 */
package org.fenvirex.communicator

enum class MmsState {
    DRAFT,
    NOTICE,
    DOWNLOADING,
    RECEIVED,
    READY,
    HANDOFF,
    SENT,
    FAILED,
    UNKNOWN
}
