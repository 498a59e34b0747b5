/*
 * Wraps the model's body setter as a one-argument text callback.
 */
package org.fenvirex.communicator

internal class UpdateBodyAction(private val model: MmsViewModel) : (String) -> Unit { override fun invoke(body: String) = model.body(body) }
