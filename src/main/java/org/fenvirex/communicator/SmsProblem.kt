/*
 * Names the kinds of SMS failure a caller can report.
 */
package org.fenvirex.communicator

enum class SmsProblem {
    STORAGE,
    REFRESH,
    ACTION,
    RECIPIENT,
    ACCESS,
    DEFAULT_SUBSCRIPTION,
    REPLY_DRAFTS,
    DRAFT_LIMIT,
}
