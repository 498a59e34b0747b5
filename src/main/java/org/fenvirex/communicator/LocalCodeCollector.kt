/*
 * Handles each emitted local code by setting the view model's shared code, card and title, or by
 * clearing the code and card on null. Each emission cancels the previous expiry job. A code that
 * is shown gets a new job that closes the card when its remaining time elapses.
 */
package org.fenvirex.communicator

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LocalCodeCollector(
    private val viewModel: VeilidViewModel
) : FlowCollector<VeilidLocalCode?> {
    override suspend fun emit(localCode: VeilidLocalCode?) {
        with(viewModel) {
            // The old job is cancelled first, so its timer cannot close the card for the code
            // handled now.
            codeExpiry?.cancel()
            if (localCode == null) {
                sharedCode = null
                sharedCard = null
                return
            }
            val snapshot = nativeUpdates.value
            // expiresAt is on the elapsedRealtime clock. For example, expiresAt 10000 at a current
            // time of 4000 leaves 6000 ms.
            val remainingMillis = localCode.expiresAt - SystemClock.elapsedRealtime()
            // Codes for another identity or device, or already expired, are dismissed natively.
            if (localCode.identity != snapshot?.identity ||
                localCode.device != snapshot?.device ||
                remainingMillis <= 0L
            ) {
                dismissNativeCode(localCode.id)
                return
            }
            sharedCode = localCode
            sharedCard = localCode.value
            sharedCardTitle = when (localCode.kind) {
                VeilidLocalCodeKind.Invitation -> R.string.veilid_device_invitation_code
                VeilidLocalCodeKind.Request -> R.string.veilid_device_request_code
                VeilidLocalCodeKind.Grant -> R.string.veilid_device_grant_code
                VeilidLocalCodeKind.Contact -> R.string.veilid_share_title
            }
            codeExpiry = viewModelScope.launch {
                delay(remainingMillis)
                // The id check skips closing the card if a different code has replaced this one
                // during the delay.
                if (sharedCode?.id == localCode.id) dismissCard()
            }
        }
    }
}
