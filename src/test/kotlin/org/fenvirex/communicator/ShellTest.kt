package org.fenvirex.communicator

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import org.fenvirex.host.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** The windows on screen, newest first: the inbox menu opens in a popup window of its own. */
private fun windows(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
    return views.filterIsInstance<View>().reversed()
}

/** Clicks [label] in the window that opens over the activity (a menu or a dialog). */
private fun clickInNewWindow(label: String) {
    settle { windows().size > 1 && label in windows().first().screenTexts() }
    windows().first().click(label)
}

/** Opens an entry of the inbox's Settings menu: the last Settings button, below the SMS access card's. */
private fun Activity.fromMenu(label: String) {
    val menu = getString(R.string.settings)
    settle { menu in screenTexts() }
    fun all(node: SemanticsNode): List<SemanticsNode> = node.children.flatMap(::all) + node
    all(window.decorView.semanticsRoot()).last { SemanticsActions.OnClick in it.config && menu in it.texts() }
        .config[SemanticsActions.OnClick].action!!()
    clickInNewWindow(label)
}

/** Types into the text field that shows [hint], then presses the field's keyboard action. */
private fun Activity.type(hint: String, text: String) {
    fun find(node: SemanticsNode, found: (SemanticsNode) -> Boolean): SemanticsNode? =
        node.children.firstNotNullOfOrNull { find(it, found) } ?: node.takeIf(found)
    val id = checkNotNull(find(window.decorView.semanticsRoot()) { SemanticsActions.SetText in it.config && hint in it.texts() }) {
        "no field shows $hint"
    }.id
    fun field() = checkNotNull(find(window.decorView.semanticsRoot()) { it.id == id })
    field().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    settle { field().config[SemanticsProperties.EditableText].text == text }
    field().config[SemanticsActions.OnImeAction].action!!()
}

/**
 * The shell's jobs reached from the inbox, from the start with the stand-ins and an SMS phone; one
 * test class each, since each starts MainActivity in a JVM of its own (a second start in one JVM
 * finds the app's storage unreadable).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1400dp")
abstract class ShellTest {
    protected val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        // The menu popup asks for a new frame on every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        smsPhone(context)
        ContactsProviderStandIn.install()
    }

    protected fun starting() = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(context, MainActivity::class.java).setAction("org.fenvirex.communicator.OPEN_INBOX"),
    ).setup()

    protected fun started(): MainActivity = starting().get()

    protected fun received() =
        SmsCore(context).receiveRecord(SmsIncomingReceipt("b".repeat(64), "+15550123", "Dinner?", System.currentTimeMillis(), 1))
}

/** Pinning an inbox conversation to the home screen. */
class PinToLauncherTest : ShellTest() {
    @Test
    fun conversationPinnedToTheHomeScreenOpensFromThere() {
        received()
        val controller = starting()
        val activity = controller.get()
        val add = context.getString(R.string.launcher_add)
        settle { "Dinner?" in activity.screenTexts() }
        activity.click(add)
        clickInNewWindow(add)
        val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
        settle { shortcuts.pinnedShortcuts.isNotEmpty() }
        controller.newIntent(shortcuts.pinnedShortcuts.single().intent)
        val thread = SmsProvider(context).readMessages().single().threadId
        settle { activity.sms.state.openThreadId == thread }
    }
}

/** The new-message picker, opened from the inbox menu. */
class RecipientPickerTest : ShellTest() {
    @Test
    fun newMessageTakesATypedNumber() {
        val activity = started()
        activity.fromMenu(context.getString(R.string.m8_new))
        val hint = context.getString(R.string.messenger_recipient_hint)
        settle { hint in activity.screenTexts() }
        activity.type(hint, "+15550100")
        settle { activity.sms.state.recipientChosen }
        assertEquals("+15550100", activity.sms.state.recipient.text)
        assertTrue(activity.sms.state.composing)
    }
}

/** The all-drafts page, opened from the inbox menu. */
class MessageDraftsTest : ShellTest() {
    @Test
    fun localDraftIsDeletedFromTheAllDraftsPage() {
        DraftStore(context).apply { load() }.save(
            listOf(Draft("7c9e6679-7425-40de-944b-e07fc1f90ae7", "+15550100", "running late", DraftTransport.SMS_MMS, 1))
        )
        val activity = started()
        activity.fromMenu(context.getString(R.string.local_drafts))
        settle { "running late" in activity.screenTexts().joinToString() }
        activity.click("Delete draft")
        settle { "running late" !in activity.screenTexts().joinToString() }
        assertEquals(emptyList<Draft>(), DraftStore(context).load())
    }
}

/** The settings page, opened from the inbox menu: the notification lights. */
class MessagingSettingsTest : ShellTest() {
    @Test
    fun messagingSettingsShowEachLightAndOpenItsChannel() {
        // The SMS channel exists once a message was shown; the private one does not yet.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MessageAlertChannels.ensure(context, MessageAlertChannel.SMS)
        val activity = started()
        activity.fromMenu(context.getString(R.string.settings_app))
        val sms = context.getString(R.string.light_sms)
        settle { sms in activity.screenTexts() }
        val texts = activity.screenTexts()
        assertEquals(texts.indexOf(sms) + 1, texts.indexOf(context.getString(R.string.light_allowed)))
        assertEquals(
            texts.indexOf(context.getString(R.string.light_private)) + 1,
            texts.indexOf(context.getString(R.string.light_not_created)),
        )
        activity.click(sms)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(MessageAlertChannel.SMS.id, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}

/** The default-SMS request, from the inbox menu. */
class SmsRoleRequestTest : ShellTest() {
    @Test
    fun defaultSmsAppRequestAsksForTheRoleAndRechecks() {
        val roles = shadowOf(context.getSystemService(RoleManager::class.java))
        roles.removeHeldRole(RoleManager.ROLE_SMS)
        roles.addAvailableRole(RoleManager.ROLE_SMS)
        val activity = started()
        settle { activity.sms.state.access?.roleHeld == false }
        activity.fromMenu(context.getString(R.string.sms_role_title))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.app.role.action.REQUEST_ROLE", request.intent.action)
        roles.addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        settle { activity.sms.state.access?.roleHeld == true }
    }
}
