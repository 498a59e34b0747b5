package org.fenvirex.communicator

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Holds the callbacks and the composable sections that connect the app's view models
// to the settings, messaging, Veilid and device-link screens. Members declared
// elsewhere in the class and used here:
//   private fun setMessagingSettingsOpen(z: Boolean)
//   private fun setHardwareSettingsOpen(z: Boolean)
//   private fun setAppSettingsOpen(z: Boolean)
//   private fun setDeviceLinkSetup(z: Boolean)
//   fun showSms()
//   fun showInbox()
//   private fun authenticateRoot(action: String)
//   @Composable fun smsAppHeader(activity: MainActivity, scope: ColumnScope)
class MainActivity: ComponentActivity() {
    /**
     * These are lateinit, so reading any of them before it is assigned throws
     * UninitializedPropertyAccessException. The sections below must compose only after all four
     * view models are set.
     */
    private lateinit var sms: SmsViewModel
    private lateinit var mms: MmsViewModel
    private lateinit var veilid: VeilidViewModel
    private lateinit var veilidGroups: VeilidGroupViewModel

    companion object {
        // Opens the per-app language settings; devices without that screen follow the system language.
        private fun openLanguageSettings(activity: MainActivity) {
            try {
                activity.startActivity(
                    Intent(
                        "android.settings.APP_LOCALE_SETTINGS",
                        Uri.parse("package:" + activity.packageName)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // A missing per-app locale screen is reported with a toast instead of crashing the
                // activity.
                Toast.makeText(activity, R.string.language_follows_device, Toast.LENGTH_LONG).show()
            }
        }

        @Composable
        private fun veilidSection(activity: MainActivity) {
            val viewModel = activity.veilid
            val groupViewModel = activity.veilidGroups
            // Keyed on the activity, so recompositions reuse the same callback object and
            // VeilidApp sees stable arguments. A recreated activity gets fresh callbacks that
            // point at the new instance.
            val showInbox = remember(activity) {
                activity::showInbox
            }
            val openAppSettings = remember(activity) {
                { activity.setAppSettingsOpen(true) }
            }
            VeilidApp(viewModel, groupViewModel, showInbox, openAppSettings, true)
        }

        /**
         * The SMS screen is shown first, then the view model is switched to its outbox.
         */
        private fun openSmsOutbox(activity: MainActivity) {
            activity.showSms()
            activity.sms.outbox()
        }

        private fun closeMessagingSettings(activity: MainActivity) {
            activity.setMessagingSettingsOpen(false)
        }

        /**
         * Device-link setup opens together with messaging settings. Closing it clears only the
         * device-link flag, so messaging settings stays open.
         */
        private fun openDeviceLinkSetup(activity: MainActivity) {
            activity.setDeviceLinkSetup(true)
            activity.setMessagingSettingsOpen(true)
        }

        private fun closeDeviceLinkSetup(activity: MainActivity) {
            activity.setDeviceLinkSetup(false)
        }

        private fun authenticateCreate(activity: MainActivity) {
            activity.authenticateRoot("create")
        }

        private fun authenticateShare(activity: MainActivity) {
            activity.authenticateRoot("share")
        }

        private fun authenticateShareRich(activity: MainActivity) {
            activity.authenticateRoot("share_rich")
        }

        /**
         * This uses the same "create" action as authenticateCreate, so both paths run identical
         * root authentication.
         */
        private fun authenticateCreateAgain(activity: MainActivity) {
            activity.authenticateRoot("create")
        }

        private fun openMessagingSettings(activity: MainActivity) {
            activity.setMessagingSettingsOpen(true)
        }

        private fun openMessagingSettingsFromApp(activity: MainActivity) {
            activity.setMessagingSettingsOpen(true)
        }

        private fun openHardwareSettings(activity: MainActivity) {
            activity.setHardwareSettingsOpen(true)
        }

        private fun closeHardwareSettings(activity: MainActivity) {
            activity.setHardwareSettingsOpen(false)
        }

        private fun openMessagingSettingsFromPicker(activity: MainActivity) {
            activity.setMessagingSettingsOpen(true)
        }

        private fun openAppSettingsAgain(activity: MainActivity) {
            activity.setAppSettingsOpen(true)
        }

        private fun closeAppSettings(activity: MainActivity) {
            activity.setAppSettingsOpen(false)
        }

        /**
         * The MMS view model steps back before the inbox becomes the visible screen.
         */
        private fun goBackToInbox(activity: MainActivity) {
            activity.mms.back()
            activity.showInbox()
        }

        @Composable
        private fun smsSection(activity: MainActivity) {
            val sms = activity.sms
            // Each callback is remembered per activity, so SmsApp receives the same references
            // across recompositions.
            val outbox = remember(activity) {
                activity::showOutbox
            }
            val inbox = remember(activity) {
                activity::showInbox
            }
            val conversation = remember(activity) {
                activity::openConversation
            }
            val defaultApp = remember(activity) {
                activity::requestDefaultSmsApp
            }
            val veilidApp = remember(activity) {
                activity::showVeilid
            }
            val openSettings = remember(activity) {
                { openAppSettingsAgain(activity) }
            }
            // Inside the last two lambdas, "this" is the ColumnScope that SmsApp provides. The
            // header and the recipient picker are laid out within that column.
            SmsApp(
                sms,
                outbox,
                inbox,
                openSettings,
                conversation,
                defaultApp,
                veilidApp,
                { smsAppHeader(activity, this) },
                { smsAppRecipients(activity, this) }
            )
        }

        @Composable
        private fun smsAppRecipients(activity: MainActivity, scope: ColumnScope) {
            val sms = activity.sms
            val veilid = activity.veilid
            val veilidGroups = activity.veilidGroups
            val selectRoot = remember(activity) {
                activity::selectOnlyRoot
            }
            val promoteRoot = remember(activity) {
                activity::promoteSelectedRoot
            }
            val openRichSettings = remember(activity) {
                { openMessagingSettingsFromPicker(activity) }
            }
            // MessageRecipientPicker is called on the caller's ColumnScope, so it can only be
            // composed inside a column.
            scope.MessageRecipientPicker(
                sms,
                veilid,
                veilidGroups,
                selectRoot,
                promoteRoot,
                openRichSettings
            )
        }
    }
}
