/*
 * A no-argument callable that casts its receiver to MainActivity and calls showDrafts, returning
 * Unit.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowDraftsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showDrafts", "showDrafts()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showDrafts() }
