/*
 * A no-argument callable that casts its receiver to MainActivity and returns whatever
 * privateContacts yields, typed Any?.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PrivateContactsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "privateContacts", "privateContacts()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).privateContacts() }
