package org.fenvirex.communicator

import org.json.JSONObject

/** Validates and cancels a UUID-token attachment draft. */
internal suspend fun VeilidAttachmentRepository.discard(draft: VeilidAttachmentDraft) {
    // Rejects a non-UUID token before it reaches the native cancel op.
    draft.nativeToken.requireUuid()
    checked(JSONObject().put("op", "attachment_cancel").put("token", draft.nativeToken))
}
