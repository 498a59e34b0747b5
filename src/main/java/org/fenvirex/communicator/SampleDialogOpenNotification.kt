/*
 * Turns openNotification of a SampleInboxModel receiver into a callback that takes no arguments.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SampleDialogOpenNotification : FunctionReferenceImpl, Function0<Unit> {
    public constructor(receiver: Any?) :
        super(
            0,
            receiver,
            SampleInboxModel::class.java,
            "openNotification",
            "openNotification()V",
            0
        ) {
    }

    /**
     * Each call casts the stored receiver first, so a receiver that is null or of another type
     * fails here.
     */
    override operator fun invoke() {
        (this.receiver as SampleInboxModel).openNotification()
    }
}
