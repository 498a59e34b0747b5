/*
 * Adapts the MMS engine to Android's telephony services, with SmsAccess snapshots gating each
 * operation. requireAccess checks roles and permissions before work starts. limit reads the
 * carrier's size cap, and send and download hand content URIs and result intents to a per-SIM
 * SmsManager. Database writes go to MmsProvider. received clears notifications once nothing is
 * left to fetch.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.CarrierConfigManager
import android.telephony.SmsManager

internal class AndroidMmsPlatform(private val context: Context) : MmsPlatform {
    private val provider = MmsProvider(context)

    /**
     * Throws IllegalStateException when no default SMS SIM is known, rather than returning a
     * placeholder id.
     */
    override fun defaultSubscription() = checkNotNull(SmsAccess.snapshot(context).defaultSmsSubscription).id

    override fun requireAccess(sub: Int, sending: Boolean) {
        val state = SmsAccess.snapshot(context)
        // Each check throws IllegalStateException, so callers treat a normal return as permission
        // to proceed with subscription sub.
        check(state.roleHeld && state.canRead && state.canReceive && state.hasTelephony)
        check(state.subscriptions.any { it.id == sub })
        check(SmsAccess.granted(context, Manifest.permission.RECEIVE_MMS))
        if (sending) {
            // Sending additionally requires sub to be the phone's default SMS SIM, so a message is
            // never sent from a SIM the user did not pick.
            check(
                state.canSend &&
                state.defaultSmsSubscription?.id == sub
            ) { "Choose your default SMS SIM in phone settings." }
        }
    }

    /**
     * Falls back to 300 KiB (307200 bytes) without READ_PHONE_STATE or carrier config, or on any
     * exception. Otherwise the carrier value is clamped, so a carrier reporting 16384 yields
     * 32768.
     */
    override fun limit(sub: Int): Int = try {
        val carrier = if (
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            context.getSystemService(CarrierConfigManager::class.java)?.getConfigForSubId(sub)
        } else null
        (carrier?.getInt(CarrierConfigManager.KEY_MMS_MAX_MESSAGE_SIZE_INT, 300 * 1024)
            ?: 300 * 1024).coerceIn(32 * 1024, MmsCodec.MAX_BYTES)
    } catch (e: Exception) {
        300 * 1024
    }

    override fun persist(record: MmsRecord, decoded: DecodedMms, outgoing: Boolean) =
        provider.persist(record, decoded, outgoing)

    override fun sent(id: Long, success: Boolean) = provider.sent(id, success)
    override fun received(id: Long) {
        // The id is passed negated to reconcile.
        MmsNotifications(context).reconcile(setOf(-id))
        val unfinished = MmsCore(context).records().any {
            it.location.isNotEmpty() && it.state != MmsState.RECEIVED
        }
        // The shared "mms-pending" notification is cancelled only once no record with a download
        // location still waits for RECEIVED and no SMS actions are pending.
        if (!unfinished && SmsActions(context).pendingCount() == 0) {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel("mms-pending", 0)
        }
    }

    override fun send(sub: Int, uri: Uri, result: PendingIntent) =
        manager(sub).sendMultimediaMessage(context, uri, null, null, result)

    override fun download(sub: Int, location: String, uri: Uri, result: PendingIntent) =
        manager(sub).downloadMultimediaMessage(context, location, uri, null, result)

    @Suppress("DEPRECATION")
    private fun manager(sub: Int): SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        checkNotNull(context.getSystemService(SmsManager::class.java)).createForSubscriptionId(sub)
    else SmsManager.getSmsManagerForSubscriptionId(sub)
}
