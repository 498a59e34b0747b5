/*
 * Writes draft rows to the view model's UI store, the one loadRows reads.
 */
package org.fenvirex.communicator

suspend fun saveRows(viewModel: SmsViewModel, rows: List<Draft>) { viewModel.uiStore.save(rows) }
