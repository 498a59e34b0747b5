/*
 * Runs the media copy on the IO dispatcher, then sets the shared flag to whether the copy failed.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCarrierMedia(context: Context, uri: Uri, destination: Uri, failed: MutableState<Boolean>) {
    val saved = withContext(Dispatchers.IO) {
        copyCarrierMedia(context, uri, destination)
    }
    // A successful copy also clears any earlier failure.
    failed.value = !saved
}
