/*
 * A no-argument callback that calls sendSms on the held view model.
 */
package org.fenvirex.communicator

internal class SmsTimelineSendRef(
    private val receiver: SmsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.sendSms()
    }
}
