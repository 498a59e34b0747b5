/*
 * A no-argument callable that casts its receiver to DraftViewModel and calls openSettings; the
 * recorded owner is DraftViewModel, not MainActivity.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenSettingsAction(receiver: Any) : FunctionReferenceImpl(0, receiver, DraftViewModel::class.java, "openSettings", "openSettings()V", 0), Function0<Unit> { override fun invoke() = (receiver as DraftViewModel).openSettings() }
