/*
 * Sends a typing event for a contact through the native bridge, and remembers the contact as
 * advertised once an active event is accepted.
 */
package org.fenvirex.communicator

import android.os.SystemClock
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.UUID

internal suspend fun VeilidViewModel.queueTypingBody(active: Boolean, contact: VeilidContact) {
    if (active) {
        delay(350)
        val now = SystemClock.elapsedRealtime()
        // Active signals wait 350 ms and are then dropped if one was sent less than 3 s ago;
        // inactive signals skip this throttle.
        if (now - lastTypingAt < 3_000) return
        lastTypingAt = now
    }
    val result = runCatching {
        nativeExecute(
            JSONObject().put("op", "send_event").put("contact_id", contact.id)
                .put("kind", "typing").put("active", active)
                .put("message_id", UUID.randomUUID().toString()),
        )
    }.getOrNull()
    if (active && result?.optBoolean("accepted") == true) {
        advertisedTypingContact = contact.id
    }
}
