package org.fenvirex.communicator

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback for closeDialog; the receiver passed in must be a non-null
 * SampleInboxModel.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SampleDialogCloseDialog5 : FunctionReferenceImpl, Function0<Unit> {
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
