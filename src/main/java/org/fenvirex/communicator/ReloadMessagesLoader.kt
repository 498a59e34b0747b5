/*
 * Reads messages through a new SmsProvider built on the view model's application.
 */
package org.fenvirex.communicator

import android.app.Application

internal class ReloadMessagesLoader(private val viewModel: MmsViewModel) {
    suspend operator fun invoke() = SmsProvider(viewModel.getApplication<Application>()).readMessages()
}
