package org.fenvirex.communicator

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.ReportDrawnWhen
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var model: DraftViewModel
    private var samples: SampleInboxModel? = null
    private lateinit var navigation: DraftNavigation
    lateinit var sms: SmsViewModel
        private set
    lateinit var mms: MmsViewModel
        private set
    private lateinit var phoneContacts: PhoneContactsViewModel
    private lateinit var inboxOrganization: InboxOrganizationViewModel
    private lateinit var inboxUnread: InboxUnreadViewModel
    lateinit var veilid: VeilidViewModel
        private set
    lateinit var veilidGroups: VeilidGroupViewModel
        private set
    var mmsShareConsumed = false
    private lateinit var roleRequest: ActivityResultLauncher<Intent>
    private lateinit var permissionRequest: ActivityResultLauncher<Array<String>>
    private lateinit var notificationRequest: ActivityResultLauncher<String>
    var explicitMessageEntry = false

    /**
     * If no role intent exists or no activity can handle it, only a toast is shown.
     */
    fun requestSmsRole() {
        val intent = SmsAccess.requestRoleIntent(this) ?: run {
            Toast.makeText(this, R.string.platform_sms_role_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        try { roleRequest.launch(intent) } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.platform_sms_role_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    fun requestSmsPermissions() {
        // Permissions are requested only while the SMS role is held. When nothing is left to
        // request, the SMS state is refreshed directly.
        if (!SmsAccess.snapshot(this).roleHeld) return
        val permissions = SmsAccess.permissionsToRequest(this)
        if (permissions.isNotEmpty()) permissionRequest.launch(permissions) else sms.refresh()
    }

    fun requestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
        // prompt.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun finishSetup() { setupOpen = false; veilid.finishSetup() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the window secure until the screen-privacy setting is applied in the content below.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // FLAG_SECURE is added before super.onCreate so that even the first frame is secured; the
        // DisposableEffect below is the only place that clears it.
        super.onCreate(savedInstanceState)
        // On a fresh launch the bundle is null, the comparison yields false, and each restored
        // flag starts off.
        hardwareSettingsOpen = savedInstanceState?.getBoolean("hardware_settings_open", false) == true
        launcherNewMessage = savedInstanceState?.getBoolean("launcher_new_message", false) == true
        // Only a well-formed UUID is accepted as a pending share id.
        pendingMmsShareId = savedInstanceState?.getString("pending_mms_share")
            ?.takeIf { id -> runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false) }
        mmsShareConsumed = savedInstanceState?.getBoolean("mms_share_consumed") == true
        explicitMessageEntry = savedInstanceState?.getBoolean("explicit_message_entry") == true
        // This must run before handleSmsIntent at the end of onCreate, which reads the replaced
        // intent.
        if (mmsShareConsumed && MmsExternal.handles(intent)) {
            // The share was already consumed; replace the original intent so it isn't handled again.
            setIntent(Intent(this, MainActivity::class.java))
        }
        enableEdgeToEdge()
        model = ViewModelProvider(this)[DraftViewModel::class.java]
        // The sample inbox model is fetched only when state is restored; on a fresh launch samples
        // stays null.
        if (savedInstanceState != null) samples = ViewModelProvider(this)[SampleInboxModel::class.java]
        navigation = DraftNavigation(this)
        sms = ViewModelProvider(this)[SmsViewModel::class.java]
        mms = ViewModelProvider(this)[MmsViewModel::class.java]
        phoneContacts = ViewModelProvider(this)[PhoneContactsViewModel::class.java]
        inboxOrganization = ViewModelProvider(this)[InboxOrganizationViewModel::class.java]
        inboxUnread = ViewModelProvider(this)[InboxUnreadViewModel::class.java]
        // Runs before the Veilid view models are obtained; keep that order when moving these
        // lines.
        NativeSecrets.initialize(applicationContext)
        veilid = ViewModelProvider(this)[VeilidViewModel::class.java]
        veilidGroups = ViewModelProvider(this)[VeilidGroupViewModel::class.java]
        // This reads false when the preference has never been written.
        veilidMode = getSharedPreferences("veilid-navigation", MODE_PRIVATE).getBoolean("open", false)
        smsMode = true
        refreshConversationReplies()
        sampleMode = navigation.sampleInboxOpen
        model.restoreNavigation(savedInstanceState)
        // Shortcut publishing runs on the IO dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { LauncherShortcuts(this@MainActivity).publishNavigation() }
        setContent {
            // A Veilid problem counts as settled too, so a failed start still reports the screen
            // as drawn once SMS loading and refreshing finish.
            ReportDrawnWhen { !sms.state.loading && !sms.state.refreshing && (veilid.ready || veilid.problem) }
            val darkTheme = when (model.state.theme) { AppTheme.SYSTEM -> isSystemInDarkTheme(); AppTheme.LIGHT -> false; AppTheme.DARK -> true }
            val screenPrivacy = model.state.screenPrivacy
            // Keyed on both values, so it re-runs whenever either the theme or screen privacy
            // changes. Each run sets the flag outright, so onDispose has nothing to undo.
            DisposableEffect(darkTheme, screenPrivacy) {
                val transparent = android.graphics.Color.TRANSPARENT
                enableEdgeToEdge(
                    statusBarStyle = if (darkTheme) SystemBarStyle.dark(transparent) else SystemBarStyle.light(transparent, transparent),
                    navigationBarStyle = if (darkTheme) SystemBarStyle.dark(transparent) else SystemBarStyle.light(transparent, transparent),
                )
                if (screenPrivacy) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                onDispose {}
            }
            val colorScheme = if (darkTheme) darkColorScheme(
                primary = Color(0xFFA8C7FA), onPrimary = Color(0xFF00315D), primaryContainer = Color(0xFF203C59), onPrimaryContainer = Color(0xFFD4E4FF),
                background = Color(0xFF111318), surface = Color(0xFF111318),
                surfaceVariant = Color(0xFF292D35), onSurfaceVariant = Color(0xFFC3C7CF),
            ) else lightColorScheme(
                primary = Color(0xFF165EB2), onPrimary = Color.White, primaryContainer = Color(0xFFD8E7FF), onPrimaryContainer = Color(0xFF153150),
                background = Color(0xFFFCFCFF), surface = Color(0xFFFCFCFF),
                surfaceVariant = Color(0xFFE8ECF2), onSurfaceVariant = Color(0xFF444B56),
            )
            MaterialTheme(colorScheme = colorScheme) {
                // No saveable state registry is provided to the content.
                CompositionLocalProvider(
                    LocalSaveableStateRegistry provides null,
                    LocalPhoneContacts provides phoneContacts,
                    LocalCarrierMms provides mms,
                ) {
                    activityContent(this@MainActivity)
                }
            }
        }
        handleSmsIntent(intent)
        // The Veilid refresh happens only when Veilid navigation was left open.
        if (veilidMode) veilid.refresh()
    }

}
