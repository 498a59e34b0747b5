package org.fenvirex.communicator

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking casts the receiver to MainActivity; any other receiver throws ClassCastException.
 */
private class RequestSmsRoleAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "requestSmsRole", "requestSmsRole()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).requestSmsRole() }
