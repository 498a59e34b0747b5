/*
 * Binds markUnreadSelected of a SampleInboxModel receiver into a function with no arguments, for
 * use as a selection action.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectionActionMarkUnreadSelected : FunctionReferenceImpl, Function0<Unit> {
    public constructor(receiver: Any?) :
        super(
            0,
            receiver,
            SampleInboxModel::class.java,
            "markUnreadSelected",
            "markUnreadSelected()V",
            0
        ) {
    }

    /**
     * The cast is done when invoked, so a null receiver or one of another type fails here.
     */
    override operator fun invoke() {
        (this.receiver as SampleInboxModel).markUnreadSelected()
    }
}
