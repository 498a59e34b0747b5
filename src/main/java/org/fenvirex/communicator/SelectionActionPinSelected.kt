/*
 * Wraps pinSelected of a SampleInboxModel receiver as a selection callback that takes no
 * arguments.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectionActionPinSelected : FunctionReferenceImpl, Function0<Unit> {
    public constructor(receiver: Any?) :
        super(
            0,
            receiver,
            SampleInboxModel::class.java,
            "pinSelected",
            "pinSelected()V",
            0
        ) {
    }

    /**
     * The receiver is cast on each call, so a null receiver or one of another type fails here.
     */
    override operator fun invoke() {
        (this.receiver as SampleInboxModel).pinSelected()
    }
}
