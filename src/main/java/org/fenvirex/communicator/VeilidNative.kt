/*
 * Runs JSON commands through a native library one at a time, on the IO dispatcher behind a single
 * mutex. The first command loads the library and calls setup. A response carrying a "state" object
 * is parsed, published through state and passed to the local code mailbox. A request tagged with a
 * service owner older than the latest returns null without running.
 */
package org.fenvirex.communicator

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VeilidNative {
    private val mutex = Mutex()
    /**
     * Read and written only under the mutex. It is set only after setup returns, so a failed load
     * is tried again on the next request.
     */
    private var initialized = false
    private val updates = MutableStateFlow(VeilidState())
    private val serviceOwner = AtomicLong()
    internal val state: StateFlow<VeilidState> = updates
    private val localCodes = VeilidLocalCodeMailbox()
    internal val codes: StateFlow<VeilidLocalCode?> = localCodes.codes

    internal fun dismissCode(id: Long) {
        localCodes.dismiss(id)
    }

    internal fun newServiceOwner(): Long = serviceOwner.incrementAndGet()

    // Runs the request only while the given owner is still the latest one; otherwise returns null.
    internal suspend fun executeForService(context: Context, owner: Long, request: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        // The owner check sits inside the lock, so an owner replaced while this call waits for the
        // lock is also turned away.
        mutex.withLock {
            if (serviceOwner.get() != owner) null else executeLocked(context, request)
        }
    }

    internal suspend fun execute(context: Context, request: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock { executeLocked(context, request) }
    }

    private fun executeLocked(context: Context, request: JSONObject): JSONObject {
        if (!initialized) {
            NativeSecrets.initialize(context.applicationContext)
            try {
                // A missing library raises UnsatisfiedLinkError, which is a LinkageError, so it
                // surfaces as IllegalStateException. NativeSecrets.initialize runs outside this
                // try.
                System.loadLibrary("communicator_native")
                setup(context.applicationContext)
            } catch (_: LinkageError) {
                throw IllegalStateException("Veilid is unavailable for this build")
            }
            initialized = true
        }
        val requestText = request.toString()
        val requestBytes = requestText.toByteArray()
        // Request is capped at 256 KiB, response at 4 MiB.
        require(requestBytes.size <= 256 * 1024)
        val response = command(requestText)
        // Both size checks throw IllegalArgumentException. The response check runs only after the
        // native command has already run.
        require(response.toByteArray().size <= 4 * 1024 * 1024)
        val json = JSONObject(response)
        json.optJSONObject("state")?.let { stateJson ->
            val parsed = VeilidState.parse(stateJson)
            // A failure here is swallowed, so the state is still published and passed to the
            // mailbox.
            runCatching { InboxArrivals.shared(context).observe(parsed) }
            updates.value = parsed
            localCodes.observe(request.optString("op"), json, parsed)
        }
        return json
    }

    @JvmStatic external fun setup(context: Context)
    @JvmStatic external fun command(request: String): String
}
