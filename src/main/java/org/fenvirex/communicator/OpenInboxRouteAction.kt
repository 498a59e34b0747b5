/*
 * Wraps a MainActivity as a one-argument callable that hands an InboxRoute to openInboxRoute. The
 * constructor records arity 1, owner class, method name and JVM signature as reference metadata.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenInboxRouteAction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "openInboxRoute", "openInboxRoute(Lorg/fenvirex/communicator/InboxRoute;)V", 0), Function1<InboxRoute, Unit> { override fun invoke(p1: InboxRoute) = (receiver as MainActivity).openInboxRoute(p1) }
