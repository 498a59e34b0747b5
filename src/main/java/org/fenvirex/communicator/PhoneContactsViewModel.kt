/*
 * Loads the device's phone contacts into observable Compose state and reloads them when the
 * contacts provider reports a change. refresh first clears any earlier load, then registers a
 * content observer and launches a coroutine that runs the reader on the IO dispatcher. Results are
 * applied only if the epoch captured at launch still matches. clear cancels the query signal and
 * the job, unregisters the observer, empties the photo cache and bumps the epoch, so any load or
 * photo request still running discards its result. Photos decode on demand, with at most two reads
 * at once, and are cached per URI.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * The permission check, the reader and whether to register an observer are constructor parameters;
 * by default they check READ_CONTACTS and query the real provider through readPhones.
 */
class PhoneContactsViewModel @JvmOverloads constructor(
    application: Application,
    private val permitted: () -> Boolean = {
        ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    },
    private val read: (CancellationSignal) -> Pair<List<PhoneContact>, Boolean> = { signal ->
        readPhones(application, signal)
    },
    private val observeChanges: Boolean = true,
) : AndroidViewModel(application) {
    // Replaced as a whole on every change; its epoch is the counter that load and photo results
    // are checked against.
    var state by mutableStateOf(PhoneContactsState())
        private set
    // Loads only start while true, and a load that finishes after it turns false is discarded.
    private var foreground = false
    // Keeps clear from unregistering an observer that was never registered.
    private var registered = false
    private var task: Job? = null
    private var signal: CancellationSignal? = null
    // Holds up to 48 bitmaps keyed by URI string; sizeOf is not overridden, so each entry counts
    // as one.
    private val photos = LruCache<String, ImageBitmap>(48)
    private val photoWorkers = Semaphore(2)
    // Posts to the main looper, so onChange runs on the same thread as the other state writes; it
    // refreshes with the 200 ms debounce.
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh(true)
    }

    fun hasPermission() = permitted()

    // Going to the background drops the list and stops observing; returning starts a fresh load.
    fun onForeground(active: Boolean) {
        foreground = active
        if (!active) clear() else refresh()
    }

    fun refresh(debounce: Boolean = false) {
        clear()
        if (!foreground || !permitted()) return
        // Read after clear has bumped it. For example, epoch 3 becomes 4 and 4 is captured; if
        // another refresh starts before this one finishes, the epoch becomes 5 and this load's
        // result is ignored.
        val epoch = state.epoch
        state = state.copy(loading = true, allowed = true)
        if (observeChanges) {
            try {
                // notifyForDescendants is true, so a change under any contact URI fires the
                // observer.
                getApplication<Application>().contentResolver.registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true,
                    observer
                )
                registered = true
            } catch (_: SecurityException) {
                // Registering can throw if permission was revoked after the check; clear then
                // resets the state.
                clear()
                return
            }
        }
        val request = CancellationSignal().also { signal = it }
        task = viewModelScope.launch {
            try {
                // A burst of change notifications coalesces, because each new refresh cancels the
                // job still waiting here.
                if (debounce) delay(200)
                val loaded = withContext(Dispatchers.IO) {
                    val result = read(request)
                    PhoneBook(result.first) to result.second
                }
                // Results are dropped when a newer refresh or clear has started since.
                if (state.epoch == epoch && foreground && permitted()) {
                    state = state.copy(
                        book = loaded.first,
                        loading = false,
                        truncated = loaded.second
                    )
                } else if (state.epoch == epoch) clear()
            } catch (exception: CancellationException) {
                // Cancellation from clear is rethrown rather than reported as a failure.
                throw exception
            } catch (_: Exception) {
                // Any other failure while permission still holds shows an empty book flagged
                // unavailable; if permission is gone, the state is reset instead.
                if (state.epoch == epoch) {
                    if (!permitted()) clear()
                    else state = state.copy(
                        book = PhoneBook(),
                        loading = false,
                        unavailable = true
                    )
                }
            }
        }
    }

    // Cancels the signal before the job so a query already running on the IO thread can stop
    // between rows, then resets every state field except the epoch, which moves up by one.
    private fun clear() {
        signal?.cancel()
        signal = null
        task?.cancel()
        task = null
        if (registered) getApplication<Application>().contentResolver.unregisterContentObserver(observer)
        registered = false
        photos.evictAll()
        state = PhoneContactsState(epoch = state.epoch + 1)
    }

    // Returns null when the caller's epoch is stale, access is not allowed, the URI fails
    // safeContactPhoto, or decoding fails.
    suspend fun photo(uri: String, epoch: Int): ImageBitmap? {
        if (!state.allowed || state.epoch != epoch || !permitted() ||
            !safeContactPhoto(uri)
        ) return null
        // A cache hit returns without taking a permit.
        photos.get(uri)?.let { return it }
        // Callers beyond the second suspend here until a permit frees.
        photoWorkers.acquire()
        val bitmap = try {
            withContext(Dispatchers.IO) {
                try {
                    // Checked again because permission may change while the caller waits for a
                    // permit.
                    if (!permitted()) return@withContext null
                    getApplication<Application>().contentResolver
                        .openInputStream(Uri.parse(uri))?.use { input ->
                            decodeContactPhoto(input.readMmsBounded(256 * 1024))
                        }
                } catch (_: Exception) {
                    null
                }
            }
        } finally {
            // In finally, so a cancelled or failing read still gives its permit back.
            photoWorkers.release()
        }
        // The state may have been cleared during the suspension; then the bitmap is neither
        // returned nor cached.
        return if (state.epoch == epoch && state.allowed && foreground && permitted()) {
            bitmap?.also { photos.put(uri, it) }
        } else null
    }

    override fun onCleared() {
        // Stops work and unregisters the observer before the model goes away.
        clear()
        super.onCleared()
    }

    companion object {
        /**
         * Runs two queries into one list; a null cursor from the phone query throws, which refresh
         * reports as unavailable, while a null note cursor is skipped.
         */
        private fun readPhones(
            application: Application,
            signal: CancellationSignal,
        ): Pair<List<PhoneContact>, Boolean> {
            val rows = ArrayList<PhoneContact>()
            var truncated = false
            application.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
                ),
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY} ASC",
                signal
            )?.use {
                // At most 10_000 rows are scanned; a further row marks the result as truncated.
                var scanned = 0
                while (it.moveToNext()) {
                    // Lets clear abort a long scan between rows.
                    signal.throwIfCanceled()
                    // Post-increment: rows 0 to 9,999 are processed, and reaching a 10,001st row
                    // sets truncated and stops.
                    if (scanned++ == 10_000) {
                        truncated = true
                        break
                    }
                    // Rows with no number, or whose number phoneDisplayKey rejects, are skipped;
                    // numbers are cut to 256 chars.
                    val rawNumber = it.getString(2)?.take(256) ?: continue
                    val number = phoneDisplayKey(rawNumber) ?: continue
                    val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        application.resources,
                        it.getInt(3),
                        it.getString(4)
                    ).toString().take(60)
                    // The name loses control characters and is cut to 160 chars, falling back to
                    // the raw number if blank. Photo and lookup URIs are kept only if their checks
                    // pass, and a lookup is built only for keys up to 512 chars.
                    rows += PhoneContact(
                        id = it.getLong(0),
                        name = (it.getString(1) ?: "").filterNot(Char::isISOControl)
                            .take(160).ifBlank { rawNumber },
                        number = number,
                        displayNumber = rawNumber,
                        label = label,
                        photo = it.getString(5)?.takeIf(::safeContactPhoto),
                        lookup = it.getString(6)?.takeIf { key -> key.length <= 512 }
                            ?.let { key ->
                                ContactsContract.Contacts.getLookupUri(it.getLong(0), key)
                                    .toString().takeIf(::safeContactLookup)
                            }
                    )
                }
            } ?: throw IllegalStateException("Local contacts unavailable")
            // Note rows have their own 10,000-row cap but share the truncated flag with the phone
            // scan.
            application.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Note.NOTE,
                    ContactsContract.Contacts.LOOKUP_KEY
                ),
                "${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE),
                null,
                signal
            )?.use {
                var scanned = 0
                while (it.moveToNext()) {
                    signal.throwIfCanceled()
                    if (scanned++ == 10_000) {
                        truncated = true
                        break
                    }
                    val name = (it.getString(1) ?: "").filterNot(Char::isISOControl)
                        .take(160)
                    // One note can yield several entries, each with an empty number and the same
                    // contact id.
                    contactNoteIds(it.getString(2) ?: "").forEach { identity ->
                        rows += PhoneContact(
                            id = it.getLong(0),
                            name = name.ifBlank { identity },
                            number = "",
                            identity = identity,
                            lookup = it.getString(3)?.takeIf { key -> key.length <= 512 }
                                ?.let { key ->
                                    ContactsContract.Contacts.getLookupUri(
                                        it.getLong(0),
                                        key
                                    ).toString().takeIf(::safeContactLookup)
                                }
                        )
                    }
                }
            }
            // refresh wraps the list in a PhoneBook and stores the flag as truncated.
            return rows to truncated
        }
    }
}
