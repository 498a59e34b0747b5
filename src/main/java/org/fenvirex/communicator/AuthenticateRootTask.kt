/*
 * A suspending entry point whose only step is calling NativeSecrets.ensureRootAuthKey.
 */
package org.fenvirex.communicator

suspend fun authenticateRootTask() {
    NativeSecrets.ensureRootAuthKey()
}
