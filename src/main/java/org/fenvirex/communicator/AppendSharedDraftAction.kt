/*
 * Wraps the model's appendSharedDraft call as a no-argument callback object.
 */
package org.fenvirex.communicator

internal class AppendSharedDraftAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.appendSharedDraft() }
