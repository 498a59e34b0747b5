/*
 * A private no-argument callable that casts its receiver to SmsViewModel and runs
 * reconcileMmsNotifications, returning the result as Any?.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReconcileMmsNotificationsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, SmsViewModel::class.java, "reconcileMmsNotifications", "reconcileMmsNotifications\$app()V", 0), Function0<Any?> { override fun invoke() = (receiver as SmsViewModel).reconcileMmsNotifications() }
