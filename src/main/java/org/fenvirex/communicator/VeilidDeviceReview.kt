/*
 * Device review record with a stage and id; omitted fields default to empty strings or false.
 */
package org.fenvirex.communicator

data class VeilidDeviceReview(
    val stage: String,
    val id: Long,
    val summary: String,
    val deviceId: String = "",
    val identityId: String = "",
    val resumableGrant: Boolean = false,
    val pendingRequest: Boolean = false,
    val needsProfileConfirmation: Boolean = false,
)
