/*
 * A suspending callable that forwards a Long, a list of Longs and a Boolean-returning function to
 * readDisplayedCarrier on an SmsViewModel receiver. The recorded arity is 4 because the JVM
 * signature ends with a Continuation parameter, and the $app suffix is the JVM name of an internal
 * member.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ReadDisplayedCarrierAction(receiver: Any) : FunctionReferenceImpl(4, receiver, SmsViewModel::class.java, "readDisplayedCarrier", "readDisplayedCarrier\$app(JLjava/util/List;Lkotlin/jvm/functions/Function0;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (Long, List<Long>, () -> Boolean) -> Unit { override suspend operator fun invoke(p1: Long, p2: List<Long>, p3: Function0<Boolean>) = (receiver as SmsViewModel).readDisplayedCarrier(p1, p2, p3) }
