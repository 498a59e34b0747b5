/*
 * Enumerates five named states; no behavior is attached to them here.
 */
package org.fenvirex.communicator

enum class NotificationLightState {
    NOT_CREATED,
    ALLOWED,
    OFF,
    NOTIFICATIONS_OFF,
    UNKNOWN
}
