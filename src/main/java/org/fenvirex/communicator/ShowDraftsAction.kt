package org.fenvirex.communicator

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls showDrafts on the bound MainActivity; a non-activity receiver fails the cast.
 */
private class ShowDraftsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showDrafts", "showDrafts()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showDrafts() }
