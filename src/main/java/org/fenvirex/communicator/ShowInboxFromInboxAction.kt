package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls the same showInbox as ShowInboxAction, through a distinct reference class.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowInboxFromInboxAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showInbox", "showInbox()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showInbox() }
