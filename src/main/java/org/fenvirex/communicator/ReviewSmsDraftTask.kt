/*
 * Gets a Draft for the id through SmsActions.review, and returns null whenever review does.
 */
package org.fenvirex.communicator

suspend fun MainActivity.reviewSmsDraftTask(id: String): Draft? {
    return SmsActions(this).review(id)
}
