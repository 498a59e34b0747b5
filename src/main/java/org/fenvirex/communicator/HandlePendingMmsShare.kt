/*
 * Resolves a pending MMS share id against the MMS component's accepted and failed ids, returning
 * at once when none is pending.
 */
package org.fenvirex.communicator

import android.content.Intent
import android.widget.Toast

internal fun MainActivity.handlePendingMmsShare() {
    val accepted = pendingMmsShareId ?: return
    if (mms.acceptedShareId == accepted) {
        mmsShareConsumed = true
        pendingMmsShareId = null
        // Swaps in a plain launch intent so the consumed share is not handled again.
        intent = Intent(this, MainActivity::class.java)
    } else if (mms.failedShareId == pendingMmsShareId) {
        Toast.makeText(this, R.string.mms_share_failed, Toast.LENGTH_LONG).show()
    }
}
