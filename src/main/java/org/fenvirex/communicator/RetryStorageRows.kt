/*
 * Returns the drafts loaded from the view model's UI store, suspending until loading finishes.
 */
package org.fenvirex.communicator

internal class RetryStorageRows(private val viewModel: SmsViewModel) {
    suspend operator fun invoke(): List<Draft> = viewModel.uiStore.load()
}
