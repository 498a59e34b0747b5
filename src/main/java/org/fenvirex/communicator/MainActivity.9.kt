package org.fenvirex.communicator

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

/*
 * Lifecycle callbacks that resume, save state and stop the activity; they forward
 * foreground, background and flush calls to the view models.
 */
class MainActivity : ComponentActivity() {
    var explicitMessageEntry: Boolean = false
    var mmsShareConsumed: Boolean = false
    private lateinit var model: DraftViewModel
    lateinit var veilid: VeilidViewModel
    lateinit var veilidGroups: VeilidGroupViewModel
    lateinit var sms: SmsViewModel
    lateinit var mms: MmsViewModel
    private lateinit var phoneContacts: PhoneContactsViewModel

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume because the permission can change in system settings while the
        // activity is away; below Android 13 there is no runtime permission, so it counts as
        // granted.
        notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        // The view models may not be created yet when the activity resumes early.
        if (::sms.isInitialized) {
            // SMS counts as foreground only while SMS mode is active, Veilid mode is off and
            // settings are closed.
            sms.onForeground(smsMode && !veilidMode && !model.state.settingsOpen)
        }
        if (::veilid.isInitialized) {
            veilid.onAppForeground()
        }
        if (::phoneContacts.isInitialized) {
            phoneContacts.onForeground(true)
        }
        if (::mms.isInitialized) {
            mms.reload()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        model.saveNavigation(outState)
        outState.putBoolean("hardware_settings_open", hardwareSettingsOpen)
        outState.putBoolean("launcher_new_message", launcherNewMessage)
        // The key is written only when a share is pending, so it is absent on restore otherwise.
        pendingMmsShareId?.let { outState.putString("pending_mms_share", it) }
        outState.putBoolean("mms_share_consumed", mmsShareConsumed)
        outState.putBoolean("explicit_message_entry", explicitMessageEntry)
    }

    override fun onStop() {
        // Foreground flags are cleared and drafts flushed before super.onStop().
        phoneContacts.onForeground(false)
        veilid.onAppBackground()
        model.flush()
        flushSamples()
        sms.onForeground(false)
        veilid.flushDrafts()
        veilidGroups.flushDrafts()
        mms.flush()
        super.onStop()
    }

}
