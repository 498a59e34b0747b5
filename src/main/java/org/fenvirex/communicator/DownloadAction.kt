/*
 * Wraps the model's download call as a no-argument callback object.
 */
package org.fenvirex.communicator

internal class DownloadAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.download() }
