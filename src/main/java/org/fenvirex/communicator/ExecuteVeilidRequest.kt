package org.fenvirex.communicator

import android.content.Context
import org.json.JSONObject

/** Executes one Veilid native request with the application context. */
internal suspend fun executeVeilidRequest(context: Context, request: JSONObject): JSONObject =
    VeilidNative.execute(context.applicationContext, request)
