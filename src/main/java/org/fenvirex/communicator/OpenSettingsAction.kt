package org.fenvirex.communicator

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to a DraftViewModel, unlike the MainActivity-bound references beside it.
 */
private class OpenSettingsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, DraftViewModel::class.java, "openSettings", "openSettings()V", 0), Function0<Unit> { override fun invoke() = (receiver as DraftViewModel).openSettings() }
