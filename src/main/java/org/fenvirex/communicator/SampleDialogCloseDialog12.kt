package org.fenvirex.communicator

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callback that calls closeDialog on the bound receiver, which must be a non-null
 * SampleInboxModel.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SampleDialogCloseDialog12 : FunctionReferenceImpl, Function0<Unit> {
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
