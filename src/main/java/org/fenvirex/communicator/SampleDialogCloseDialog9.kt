package org.fenvirex.communicator

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound closeDialog callback; invoking throws when the receiver is null or not a SampleInboxModel.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SampleDialogCloseDialog9 : FunctionReferenceImpl, Function0<Unit> {
    public constructor(receiver: Any?) :
        super(
            0,
            receiver,
            SampleInboxModel::class.java,
            "closeDialog",
            "closeDialog()V",
            0
        ) {
    }

    override operator fun invoke() {
        (this.receiver as SampleInboxModel).closeDialog()
    }
}
