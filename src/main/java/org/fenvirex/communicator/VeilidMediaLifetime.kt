/*
 * Runs a release callback on the first close, whether called directly or triggered when the owner
 * stops or is destroyed.
 */
package org.fenvirex.communicator

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class VeilidMediaLifetime(
    private val owner: LifecycleOwner?,
    private var release: (() -> Unit)?,
) : AutoCloseable {
    private val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) close()
    }

    init {
        owner?.lifecycle?.addObserver(observer)
    }

    override fun close() {
        val action = release ?: return
        // Cleared before running so repeated or re-entrant close calls return early.
        release = null
        owner?.lifecycle?.removeObserver(observer)
        action()
    }
}
