/*
 * A private no-argument callable that casts its receiver to MainActivity and calls
 * requestSmsPermissions, recording that method's name and JVM signature.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class RequestSmsPermissionsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "requestSmsPermissions", "requestSmsPermissions()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).requestSmsPermissions() }
