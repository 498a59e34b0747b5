/*
 * Wraps a Compose snackbar as a plain function object that dismisses it when called.
 */
package org.fenvirex.communicator

import androidx.compose.material3.SnackbarData

internal class SnackbarDismissAction(private val snackbar: SnackbarData) : () -> Unit {

    override operator fun invoke() {
        snackbar.dismiss()
    }

}
