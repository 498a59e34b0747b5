/*
 * Lists the two message alert channels, pairing each channel id with string resources.
 */
package org.fenvirex.communicator

enum class MessageAlertChannel(
    val id: String,
    val title: Int,
    val description: Int? = null
) {
    SMS(
        id = "carrier-sms",
        title = R.string.sms_notification_title,
        description = R.string.sms_notification_channel_description
    ),
    /**
     * Leaves description at its null default.
     */
    PRIVATE(
        id = "private-messages-m8",
        title = R.string.m8_alert_title
    )
}
