/*
 * Wraps MainActivity as a JSONObject consumer, so each call passes the object straight to
 * authenticateDevice.
 */
package org.fenvirex.communicator

import org.json.JSONObject

class AuthenticateDeviceCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        activity.authenticateDevice(json)
    }
}
