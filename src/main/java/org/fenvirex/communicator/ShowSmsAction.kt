/*
 * A no-argument callable that casts its receiver to MainActivity and calls showSms, returning
 * Unit.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowSmsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showSms", "showSms()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showSms() }
