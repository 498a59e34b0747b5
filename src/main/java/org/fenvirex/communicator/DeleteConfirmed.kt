/*
 * Zero-argument callback that forwards each invocation to the model's deleteConfirmed.
 */
package org.fenvirex.communicator

internal class DeleteConfirmed(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.deleteConfirmed()
}
