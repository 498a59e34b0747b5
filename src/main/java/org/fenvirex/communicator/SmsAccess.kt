package org.fenvirex.communicator

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager

/** Reads what the app may do with carrier SMS: the SMS role, the permissions and the SIMs. */
object SmsAccess {
    private val smsPermissions = arrayOf(
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.READ_PHONE_STATE,
    )

    fun snapshot(context: Context): SmsAccessState = SmsAccessState(
        roleHeld = roleHeld(context),
        canRead = granted(context, Manifest.permission.READ_SMS),
        canSend = granted(context, Manifest.permission.SEND_SMS),
        canReceive = granted(context, Manifest.permission.RECEIVE_SMS),
        hasTelephony = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
        subscriptions = subscriptions(context),
        notificationsAllowed = notificationsAllowed(context),
        defaultSmsSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId(),
    )

    fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** POST_NOTIFICATIONS is a runtime permission only from API 33. */
    fun notificationsAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(context, Manifest.permission.POST_NOTIFICATIONS)

    /** Null when the platform offers no SMS role to request. */
    fun requestRoleIntent(activity: Activity): Intent? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roles = activity.getSystemService(RoleManager::class.java) ?: return null
            if (!roles.isRoleAvailable(RoleManager.ROLE_SMS)) return null
            return roles.createRequestRoleIntent(RoleManager.ROLE_SMS)
        }
        @Suppress("DEPRECATION")
        return Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.packageName)
    }

    fun permissionsToRequest(context: Context): Array<String> =
        smsPermissions.filterNot { granted(context, it) }.toTypedArray()

    private fun roleHeld(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true
        } else {
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }

    /** Active SIMs need READ_PHONE_STATE; without it (or on any failure) none are listed. */
    private fun subscriptions(context: Context): List<SmsSubscription> = try {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) emptyList()
        else context.getSystemService(SubscriptionManager::class.java)
            ?.activeSubscriptionInfoList.orEmpty()
            .map { info ->
                val name = info.displayName?.toString()?.takeIf { it.isNotBlank() }
                SmsSubscription(
                    info.subscriptionId,
                    name ?: "${context.getString(R.string.platform_sms_subscription_label)} ${info.simSlotIndex + 1}",
                )
            }
    } catch (_: SecurityException) {
        emptyList()
    }
}
