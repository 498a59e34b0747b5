package org.fenvirex.communicator

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to showSampleInbox; the result is always Unit.
 */
private class ShowSampleInboxAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showSampleInbox", "showSampleInbox()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showSampleInbox() }
