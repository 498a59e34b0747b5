/*
 * Wraps a Compose snackbar as a function object that performs the snackbar's action when called.
 */
package org.fenvirex.communicator

import androidx.compose.material3.SnackbarData

internal class SnackbarPerformAction(private val snackbar: SnackbarData) : () -> Unit {

    override operator fun invoke() {
        snackbar.performAction()
    }

}
