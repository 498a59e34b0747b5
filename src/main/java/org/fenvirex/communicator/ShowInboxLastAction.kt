package org.fenvirex.communicator

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Another showInbox reference; the receiver must be a MainActivity.
 */
private class ShowInboxLastAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showInbox", "showInbox()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showInbox() }
