/*
 * A no-argument callable bound to a MainActivity receiver that switches to the inbox through
 * showInbox.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowInboxAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showInbox", "showInbox()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showInbox() }
