/*
 * Sends an attachment_cancel command for a staged upload token, returning any thrown failure as a
 * Result.
 */
package org.fenvirex.communicator

import org.json.JSONObject

internal suspend fun VeilidAttachmentRepository.cancelStagedUpload(token: String): Result<JSONObject> {
    val request = JSONObject().put("op", "attachment_cancel").put("token", token)
    return runCatching { command(request) }
}
