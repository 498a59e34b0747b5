/*
 * Loads draft rows from the view model's UI store, the store that saveRows writes.
 */
package org.fenvirex.communicator

suspend fun loadRows(viewModel: SmsViewModel): List<Draft> = viewModel.uiStore.load()
