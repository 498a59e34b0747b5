/*
 * A no-argument callable bound to a MainActivity receiver that runs requestNotifications; a
 * receiver of any other type makes invoke throw ClassCastException.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RequestNotificationsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "requestNotifications", "requestNotifications()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).requestNotifications() }
