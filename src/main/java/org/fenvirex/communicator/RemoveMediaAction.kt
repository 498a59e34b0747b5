/*
 * Wraps the model's removeMedia call as a no-argument callback object.
 */
package org.fenvirex.communicator

internal class RemoveMediaAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.removeMedia() }
