/*
 * Runs one native request, takes the new state and readiness from the response, and decides
 * whether a send succeeded from the response or from its stored status. Failures and exceptions
 * set problem, and the finally block always clears the send id and busy.
 */
package org.fenvirex.communicator

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun VeilidViewModel.runAction(
    before: (suspend () -> Unit)?,
    request: JSONObject,
    send: Boolean,
    sendId: String?,
    success: (() -> Unit)?,
) {
    try {
        before?.invoke()
        val response = nativeExecute(request)
        // State is taken only from an ok response that has a state object and no background_error,
        // and only a failed snapshot clears ready.
        if (response.optBoolean("ok") && response.optJSONObject("state") != null && !response.has("background_error")) {
            state = VeilidState.parse(response.getJSONObject("state"))
            ready = true
        } else if (request.optString("op") == "snapshot") {
            ready = false
        }
        // A send is resolved when the response accepts it, or else when its stored status confirms it.
        val resolved = (send && response.optBoolean("accepted") && response.optString("message_id") == sendId) ||
            (send && sendStatus(request.optInt("contact_id"), sendId!!)?.also {
                if (!it) releaseRejectedSend(request.optInt("contact_id"), sendId)
            } == true)
        if (if (send) resolved else response.optBoolean("ok")) {
            success?.invoke()
            // A success that carries background_error still runs the callback, then falls through
            // to set problem.
            if (response.optBoolean("ok") && !response.has("background_error")) return
        }
        problem = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (send) {
            // After an exception the stored status decides: true counts as success, false releases
            // the send, and null leaves it as it is.
            when (sendStatus(request.optInt("contact_id"), sendId!!)) {
                true -> success?.invoke()
                false -> releaseRejectedSend(request.optInt("contact_id"), sendId)
                null -> {}
            }
        }
        if (request.optString("op") == "snapshot") ready = false
        problem = true
    } finally {
        sendId?.let { activeSendIds.remove(it) }
        busy = false
    }
}
