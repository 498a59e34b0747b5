package org.fenvirex.communicator

/**
 * Zero-argument callback; each call forwards to dismissExternalDraft on the held model.
 */
private class DismissExternalDraft(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.dismissExternalDraft()
}
