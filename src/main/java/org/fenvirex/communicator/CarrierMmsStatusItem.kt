/*
 * Composable item that passes a message and model straight to CarrierMmsStatus.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.Composable

@Composable
internal fun CarrierMmsStatusItem(message: SmsMessage, model: MmsViewModel) = CarrierMmsStatus(message, model)
