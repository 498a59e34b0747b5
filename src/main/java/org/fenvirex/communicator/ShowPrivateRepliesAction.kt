/*
 * A no-argument callable that casts its receiver to MainActivity and runs showPrivateReplies; the
 * metadata records that method's name and signature.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowPrivateRepliesAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "showPrivateReplies", "showPrivateReplies()V", 0), Function0<Unit> { override fun invoke() = (receiver as MainActivity).showPrivateReplies() }
