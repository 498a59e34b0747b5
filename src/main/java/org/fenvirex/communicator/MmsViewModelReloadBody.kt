package org.fenvirex.communicator

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MmsViewModel.reload(revision: Long) {
    runCatching {
        val rows = withContext(Dispatchers.IO) { RecordsLoader(this@reload)() }
        // A newer reload began while rows were loading; drop these rows so only the latest reload
        // publishes.
        if (revision != reloadRevision) return
        records = rows
        restoring?.let { id ->
            current = records.find { it.id == id }
            restoring = null
        }
        val snapshot = current
        if (snapshot != null && snapshot.state != MmsState.DRAFT) {
            records.find { it.id == snapshot.id }?.let { current = it }
        }
        val record = current ?: return
        if (record.thread != null || record.provider != null) {
            val loaded = withContext(Dispatchers.IO) { ReloadMessagesLoader(this@reload)() }
            // Rechecked after the second IO switch, since a newer reload or a change of selection
            // makes this history stale.
            if (revision == reloadRevision && current?.id == record.id) updateHistory(loaded)
        }
    }.getOrElse { if (it is CancellationException || it !is Exception) throw it; problem = true }
}
