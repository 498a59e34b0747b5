package org.fenvirex.communicator

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

/**
 * Removes [observer] from [lifecycle] and closes the listener held in [holder] on dispose.
 * The listener is read from [holder] at dispose time.
 */
class ListenerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val holder: Ref.ObjectRef<AutoCloseable?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // This is read at dispose time, so a listener stored after setup is still closed. Null
        // means nothing to close.
        val listener = holder.element
        if (listener != null) {
            closeResource(listener)
        }
    }
}
