/*
 * A one-argument callable that passes a Draft to reviewSms on its MainActivity receiver; the
 * signature records Draft as the parameter type.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ReviewSmsAction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "reviewSms", "reviewSms(Lorg/fenvirex/communicator/Draft;)V", 0), Function1<Draft, Unit> { override fun invoke(p1: Draft) = (receiver as MainActivity).reviewSms(p1) }
