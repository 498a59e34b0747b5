/*
 * Keeps the theme and screen-privacy choice in a private SharedPreferences file. Writes use apply,
 * so they return before the value reaches disk.
 */
package org.fenvirex.communicator

import android.content.Context
import android.content.SharedPreferences

class FoundationPreferences(
    context: Context,
    name: String = "foundation",
) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    var theme: AppTheme
        get() = runCatching {
            // A stored name that no longer matches any AppTheme makes valueOf throw, and
            // runCatching turns that into SYSTEM.
            AppTheme.valueOf(preferences.getString("theme", null) ?: AppTheme.SYSTEM.name)
        }.getOrDefault(AppTheme.SYSTEM)
        set(value) {
            preferences.edit().putString("theme", value.name).apply()
        }

    var screenPrivacy: Boolean
        get() = runCatching {
            preferences.getBoolean("screen_privacy", true)
        }.getOrDefault(true)
        set(value) {
            preferences.edit().putBoolean("screen_privacy", value).apply()
        }
}
