/*
 * Opens an SmsThread by id through MmsNotifications rather than SmsActions, and returns its
 * nullable result.
 */
package org.fenvirex.communicator

suspend fun MainActivity.openSmsThreadTask(id: String): SmsThread? {
    return MmsNotifications(this).open(id)
}
