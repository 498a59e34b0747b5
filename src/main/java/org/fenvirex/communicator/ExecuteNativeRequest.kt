/*
 * Wraps native request execution as a suspending function of a JSON request, bound to the
 * application given at construction.
 */
package org.fenvirex.communicator

import android.app.Application
import org.json.JSONObject

internal class ExecuteNativeRequest(
    private val application: Application
) : suspend (JSONObject) -> JSONObject {
    override suspend fun invoke(request: JSONObject): JSONObject =
        VeilidNative.execute(application, request)
}
