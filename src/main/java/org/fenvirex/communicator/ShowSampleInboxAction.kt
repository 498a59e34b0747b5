/*
 * A no-argument callable bound to a MainActivity receiver that runs showSampleInbox, with arity 0
 * in its metadata.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowSampleInboxAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showSampleInbox", "showSampleInbox()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showSampleInbox() }
