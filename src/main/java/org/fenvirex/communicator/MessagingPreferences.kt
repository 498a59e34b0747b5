package org.fenvirex.communicator

import android.content.Context
import android.content.SharedPreferences

/**
 * Application-only preferences for messaging.
 */
class MessagingPreferences(
    context: Context,
    name: String = "messaging",
) {
    init {
        // The name must be 1 to 48 lowercase letters, digits or hyphens, so the default
        // "messaging" passes.
        require(Regex("[a-z0-9-]{1,48}").matches(name))
    }

    private val preferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Reads as false if the stored value cannot be read. The setter throws IllegalStateException
     * when commit() fails.
     */
    var setupComplete: Boolean
        get() = runCatching { preferences.getBoolean("setup_complete", false) }.getOrDefault(false)
        set(value) = check(preferences.edit().putBoolean("setup_complete", value).commit())

    /** Whether messaging connects automatically; reads as false if the stored value cannot be read. */
    var autoConnect: Boolean
        get() = runCatching { preferences.getBoolean("auto_connect", true) }.getOrDefault(false)
        set(value) = check(preferences.edit().putBoolean("auto_connect", value).commit())
}
