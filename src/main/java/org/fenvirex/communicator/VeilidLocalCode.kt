/*
 * Holds one pairing or contact code issued for an identity and device; toString prints no field
 * values.
 */
package org.fenvirex.communicator

class VeilidLocalCode(
    val id: Long,
    val identity: String,
    val device: String,
    val value: String,
    val kind: VeilidLocalCodeKind,
    val expiresAt: Long,
    val nativeExpiresAt: Long?,
) {
    override fun toString() = "VeilidLocalCode([REDACTED])"
}
