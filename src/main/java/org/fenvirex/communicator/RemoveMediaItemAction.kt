package org.fenvirex.communicator

/**
 * Calls model.removeMedia(), the same call RemoveMediaAction makes.
 */
internal class RemoveMediaItemAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.removeMedia() }
