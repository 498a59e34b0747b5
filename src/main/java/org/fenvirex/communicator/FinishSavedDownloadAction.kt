/*
 * Wraps the model's finishSavedDownload call as a no-argument callback object.
 */
package org.fenvirex.communicator

internal class FinishSavedDownloadAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.finishSavedDownload() }
