/*
 * Records a voice clip and stages it as the attachment of the contact's private draft, but only if
 * the contact still matches in id and identity and is verified and rich-ready. Other failures set
 * an error, and the finally block zeroes the audio and clears the recording state.
 */
package org.fenvirex.communicator

import java.util.concurrent.CancellationException

internal suspend fun VeilidViewModel.voicePermissionBody(recorder: VeilidVoiceRecorder, contact: VeilidContact, transferId: String) {
    var audio: ByteArray? = null
    try {
        // The lambda reports app foreground and workspace visibility, and the callback keeps
        // recordingSeconds updated.
        audio = recorder.capture(true, { appForeground && workspaceVisible }) { recordingSeconds = it }
        recordingContact = null
        audio?.let { bytes ->
            val current = state.contacts.any { it.id == contact.id && it.identity == contact.identity && it.verified && it.richReady }
            if (!current) {
                attachmentError = R.string.veilid_attachment_failed
            } else {
                preparingContact = contact.id
                val draft = attachmentRepository.stageVoice(bytes, contact.id, transferId)
                attachmentDrafts[contact.id] = contact.identity to draft
                val current = privateDrafts[contact.identity] ?: VeilidPrivateDraft(contact.id, contact.identity)
                privateDrafts[contact.identity] = current.copy(attachment = draft)
                changedDraft()
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a voice failure.
        throw e
    } catch (_: Exception) {
        attachmentError = R.string.veilid_voice_failed
    } finally {
        // Wipe the recorded audio from memory.
        audio?.fill(0)
        recordingContact = null
        preparingContact = null
        // The recorder is cleared only if it was not replaced in the meantime.
        if (voiceRecorder === recorder) voiceRecorder = null
    }
}
