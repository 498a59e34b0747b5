/*
 * Builds and registers notification channels for message alerts, with default importance, private
 * lockscreen visibility and white lights, and reports whether those lights can show. ensure
 * creates a channel only when none with its id exists, so a channel the user has already adjusted
 * is left as it is. readState combines the channel with app-level notification permission into a
 * NotificationLightState, and settingsIntent opens the matching system settings screen.
 */
package org.fenvirex.communicator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings

object MessageAlertChannels {

    /**
     * The id defaults to the kind's id; passing another id gives a channel with the same settings
     * under that id.
     */
    fun newChannel(context: Context, kind: MessageAlertChannel, id: String = kind.id): NotificationChannel {
        val channel = NotificationChannel(
            id,
            context.getString(kind.title),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        kind.description?.let { channel.description = context.getString(it) }
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.enableLights(true)
        channel.lightColor = Color.WHITE
        return channel
    }

    fun ensure(context: Context, kind: MessageAlertChannel) {
        ensure(checkNotNull(context.getSystemService(NotificationManager::class.java)), newChannel(context, kind))
    }

    internal fun ensure(manager: NotificationManager, proposed: NotificationChannel) {
        // Creating only when the id is absent leaves an existing channel untouched.
        if (manager.getNotificationChannel(proposed.id) == null) {
            manager.createNotificationChannel(proposed)
        }
    }

    /** Maps the channel and the app's notification state to a light state. */
    internal fun lightState(channel: NotificationChannel?, notificationsEnabled: Boolean): NotificationLightState =
        when {
            // Order matters: with notificationsEnabled false, a null channel yields
            // NOTIFICATIONS_OFF rather than NOT_CREATED.
            !notificationsEnabled || channel?.importance == NotificationManager.IMPORTANCE_NONE ->
                NotificationLightState.NOTIFICATIONS_OFF
            channel == null -> NotificationLightState.NOT_CREATED
            !channel.shouldShowLights() -> NotificationLightState.OFF
            else -> NotificationLightState.ALLOWED
        }

    /**
     * A missing NotificationManager and any RuntimeException from the lookups both map to UNKNOWN.
     */
    fun readState(context: Context, kind: MessageAlertChannel): NotificationLightState = try {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return NotificationLightState.UNKNOWN
        lightState(
            manager.getNotificationChannel(kind.id),
            SmsAccess.notificationsAllowed(context) && manager.areNotificationsEnabled(),
        )
    } catch (_: RuntimeException) {
        NotificationLightState.UNKNOWN
    }

    /**
     * Opens the system settings for the channel, or for the app when the channel
     * does not exist or cannot be read.
     */
    fun settingsIntent(context: Context, kind: MessageAlertChannel): Intent {
        // A failed lookup counts as a missing channel, so the intent falls back to the app's
        // notification settings.
        val channel = runCatching {
            context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(kind.id)
        }.getOrNull()
        return Intent(
            if (channel == null) {
                Settings.ACTION_APP_NOTIFICATION_SETTINGS
            } else {
                Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            },
        )
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .apply { if (channel != null) putExtra(Settings.EXTRA_CHANNEL_ID, kind.id) }
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
