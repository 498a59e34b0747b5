/*
 * Resolves a picked contact URI to its phone number off the main thread, derives a display key,
 * and either raises the contact-problem flag or passes the key to chooseNumber.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkPhoneContact(
    sms: SmsViewModel,
    context: Context,
    uri: Uri,
    contactProblem: MutableState<Boolean>,
    onBack: () -> Unit,
    transferring: MutableState<Boolean>,
) {
    // Exceptions, a null cursor or no rows all give null; the number is capped at 256 characters.
    val rawNumber = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                null,
            )
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.take(256) else null
                }
        } catch (_: Exception) {
            null
        }
    }
    val key = rawNumber?.let { phoneDisplayKey(it) }
    // A missing key, or one the view model rejects, stops here before chooseNumber runs.
    if (key == null || !sms.canChooseRecipient(key)) {
        contactProblem.value = true
        return
    }
    contactProblem.value = false
    chooseNumber(sms, onBack, transferring, key)
}
