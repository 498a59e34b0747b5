/*
 * A single shared DisposableEffectResult whose dispose does nothing, for effects without cleanup.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.DisposableEffectResult

private object OnDisposeEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
