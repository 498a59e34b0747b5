package org.fenvirex.communicator

/**
 * The saved draft record is discarded; the record returned by send is the result.
 */
internal suspend fun MmsViewModel.sendDraftRow(row: MmsRecord, sub: SmsSubscription): MmsRecord =
    core.saveDraft(row.address, row.body, null, row.id, thread = row.thread).let { core.send(row.id, row.address, row.body, sub.id) }
