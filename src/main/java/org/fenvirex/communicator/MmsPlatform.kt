/*
 * Interface over platform MMS work: access checks, subscription and size-limit lookups,
 * PendingIntent-driven download and send, persistence and status callbacks; received defaults to
 * doing nothing.
 */
package org.fenvirex.communicator

import android.app.PendingIntent
import android.net.Uri

interface MmsPlatform {
    fun requireAccess(sub: Int, sending: Boolean)
    fun defaultSubscription(): Int
    fun limit(sub: Int): Int
    fun download(sub: Int, location: String, uri: Uri, result: PendingIntent)
    fun send(sub: Int, uri: Uri, result: PendingIntent)
    fun persist(record: MmsRecord, decoded: DecodedMms, outgoing: Boolean): Long
    fun received(id: Long) {}
    fun sent(id: Long, success: Boolean)
}
