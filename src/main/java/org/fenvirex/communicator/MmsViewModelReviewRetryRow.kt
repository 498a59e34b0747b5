package org.fenvirex.communicator

/**
 * Only the row's id is passed; the returned record comes from core.
 */
internal suspend fun MmsViewModel.reviewRetryRow(row: MmsRecord): MmsRecord =
    core.reviewRetry(row.id, true)
