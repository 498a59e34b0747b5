/*
 * A no-argument callable that runs requestSmsRole on its MainActivity receiver, with arity 0
 * recorded in its reference metadata.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RequestSmsRoleAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "requestSmsRole", "requestSmsRole()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).requestSmsRole() }
