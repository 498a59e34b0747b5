package org.fenvirex.communicator

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import java.util.Base64
import java.util.UUID
import org.fenvirex.host.ContactsProviderStandIn
import org.fenvirex.host.VeilidNativeStandIn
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

/** Clicks the innermost clickable node that shows all [texts], or whose icon is described as [described]. */
private fun Activity.clickWhere(vararg texts: String, described: String? = null) {
    fun SemanticsNode.described() = children.flatMap { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }
    checkNotNull(window.decorView.semanticsRoot().innermost {
        SemanticsActions.OnClick in it.config && it.texts().containsAll(texts.toList()) && (described == null || described in it.described())
    }) { "nothing clickable shows ${texts.toList()} $described" }
        .config[SemanticsActions.OnClick].action!!()
}

/** Types into the text field that shows [hint], then presses the field's keyboard action. */
private fun Activity.type(hint: String, text: String) {
    val id = checkNotNull(window.decorView.semanticsRoot().innermost { SemanticsActions.SetText in it.config && hint in it.texts() }) {
        "no field shows $hint"
    }.id
    fun field() = checkNotNull(window.decorView.semanticsRoot().innermost { it.id == id })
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

    /** Opens the new-message picker from the inbox menu. */
    protected fun MainActivity.openPicker() {
        fromMenu(context.getString(R.string.m8_new))
        settle { context.getString(R.string.messenger_recipient_hint) in screenTexts() }
    }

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
        val activity = started().apply { openPicker() }
        activity.type(context.getString(R.string.messenger_recipient_hint), "+15550100")
        settle { activity.sms.state.recipientChosen }
        assertEquals("+15550100", activity.sms.state.recipient.text)
        assertTrue(activity.sms.state.composing)
    }
}

/** The picker's rows: a phone contact's number and saved ID, and a private contact with a saved draft. */
class RecipientPickerRowsTest : ShellTest() {
    @Test
    fun rowsShowTheirKindAndOpenTheCardOrThePrivateConversation() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        val id = "VLD0:" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 1 })
        listOf(Phone.CONTENT_ITEM_TYPE to "555 0100", Note.CONTENT_ITEM_TYPE to FENVIREX_CONTACT_NOTE + id).forEach { (mime, data) ->
            context.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("contact_id", 7); put("mimetype", mime); put("display_name", "Ada"); put("lookup", "k7"); put("data1", data); put("data2", Phone.TYPE_MOBILE)
            })
        }
        VeilidNativeStandIn.local.apply {
            identity = UUID.randomUUID().toString()
            contacts += VeilidNativeStandIn.Contact(1, "Bob", UUID.randomUUID().toString(), true)
        }
        val activity = started()
        settle { activity.veilid.draftReady && activity.veilid.state.contacts.isNotEmpty() }
        activity.veilid.contact(1)
        activity.veilid.text("see you at six")
        activity.veilid.back()
        activity.openPicker()
        val savedId = context.getString(R.string.contact_card_saved_identity)
        settle { savedId in activity.screenTexts() }
        assertTrue("SMS · Mobile · 5550100" in activity.screenTexts())
        activity.click(savedId)
        settle { windows().size > 1 && id in windows().first().screenTexts() }
        windows().first().click(context.getString(R.string.close))
        settle { windows().size == 1 }
        activity.sms.body(TextFieldValue("running late"))
        activity.clickWhere("Bob", context.getString(R.string.m8_veilid))
        clickInNewWindow(context.getString(R.string.conversation_change_recipient))
        settle { activity.veilidMode && activity.veilid.currentContact?.id == 1 }
        assertEquals("running late", activity.veilid.messageText)
    }
}

/** The picker's back arrow and the system Back key. */
class RecipientPickerBackTest : ShellTest() {
    @Test
    fun backArrowAndBackKeyLeaveThePicker() {
        val activity = started().apply { openPicker() }
        val hint = context.getString(R.string.messenger_recipient_hint)
        activity.clickWhere(described = context.getString(R.string.back))
        settle { hint !in activity.screenTexts() }
        activity.openPicker()
        activity.onBackPressedDispatcher.onBackPressed()
        settle { hint !in activity.screenTexts() }
        assertTrue(!activity.sms.state.composing && !activity.isFinishing)
    }
}

/** "New MMS" in the picker. */
class RecipientPickerMmsTest : ShellTest() {
    @Test
    fun newMmsOpensTheMmsComposerWithTheTypedTextAndNumber() {
        val activity = started().apply { openPicker() }
        activity.sms.recipientQuery(TextFieldValue("+15550100"))
        activity.sms.body(TextFieldValue("photos from today"))
        activity.click(context.getString(R.string.mms_start))
        settle { activity.mms.active && !activity.sms.state.composing }
        assertEquals("+15550100", activity.mms.current?.address)
        assertEquals("photos from today", activity.mms.current?.body)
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
