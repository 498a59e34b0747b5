package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Another showInbox reference; the receiver must be a MainActivity.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowInboxLastAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showInbox", "showInbox()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showInbox() }
