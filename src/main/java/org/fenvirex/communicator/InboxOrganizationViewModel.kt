/*
 * Keeps the inbox choices as Compose state, loading and changing them through
 * InboxOrganizationStore on the IO dispatcher and publishing the results on the main coroutine. A
 * shared busy flag lets only one load, change or undo run at a time, and calls made meanwhile are
 * dropped rather than queued. Archiving produces an undo token that undoArchive can later reverse.
 */
package org.fenvirex.communicator

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InboxOrganizationViewModel @JvmOverloads constructor(
    application: Application,
    private val store: InboxOrganizationStore = InboxOrganizationStore(application),
) : AndroidViewModel(application) {
    var choices by mutableStateOf(emptyMap<String, InboxChoice>())
        private set
    var ready by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var problem by mutableStateOf(false)
        private set
    var archiveUndo by mutableStateOf<InboxArchiveUndo?>(null)
        private set
    /**
     * Incremented for each new undo token, so repeated archives of the same keys still give tokens
     * that compare unequal.
     */
    private var undoSequence = 0L

    init {
        reload()
    }

    fun reload() {
        // A reload requested while any operation runs is ignored.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                choices = withContext(Dispatchers.IO) { store.load() }
                archiveUndo = null
                ready = true
                problem = false
            } catch (error: CancellationException) {
                // Rethrown so cancellation of viewModelScope is not treated as a load failure by
                // the catch below.
                throw error
            } catch (_: Exception) {
                // Leaving ready false blocks change and undoArchive until a later reload succeeds.
                ready = false
                problem = true
            } finally {
                busy = false
            }
        }
    }

    fun change(
        keys: Set<String>,
        action: InboxChoiceAction,
        enabled: Boolean,
        done: () -> Unit = {},
    ) {
        // done is called only after a successful change, never when the call is skipped here or
        // fails.
        if (!ready || busy || keys.isEmpty()) return
        busy = true
        viewModelScope.launch {
            try {
                val change = withContext(Dispatchers.IO) {
                    // Only enabling ARCHIVE reports changed keys; every other action carries an
                    // empty set, which clears any pending undo.
                    if (action == InboxChoiceAction.ARCHIVE && enabled) store.archive(keys)
                    else InboxArchiveChange(store.change(keys, action, enabled), emptySet())
                }
                choices = change.choices
                // For example, archiving {a} twice yields tokens with ids 1 and then 2, so a stale
                // token with id 1 no longer matches.
                archiveUndo = change.changed
                    .takeIf { it.isNotEmpty() }
                    ?.let { InboxArchiveUndo(++undoSequence, it.toSet()) }
                problem = false
                done()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                problem = true
            } finally {
                busy = false
            }
        }
    }

    fun dismissUndo(token: InboxArchiveUndo) {
        // Only the current token clears the undo, so dismissing an older one leaves a newer undo
        // in place.
        if (archiveUndo == token) archiveUndo = null
    }

    fun undoArchive(token: InboxArchiveUndo, done: () -> Unit = {}) {
        if (archiveUndo != token || !ready || busy) return
        busy = true
        viewModelScope.launch {
            try {
                choices = withContext(Dispatchers.IO) {
                    store.change(token.keys, InboxChoiceAction.ARCHIVE, false)
                }
                archiveUndo = null
                problem = false
                done()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                problem = true
                // Re-offer the undo under a new sequence so it can be retried.
                archiveUndo = token.copy(id = ++undoSequence)
            } finally {
                busy = false
            }
        }
    }
}
