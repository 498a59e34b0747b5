/*
 * Passes the SMS state's current message list to the MMS component's updateHistory.
 */
package org.fenvirex.communicator

internal fun MainActivity.refreshMmsHistory() = mms.updateHistory(sms.state.messages)
