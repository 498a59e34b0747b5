/*
 * Gets a thread id for the given string through SmsActions and returns its nullable result
 * unchanged.
 */
package org.fenvirex.communicator

suspend fun MainActivity.openSmsThreadIdTask(id: String): Long? {
    return SmsActions(this).openThread(id)
}
