/*
 * Robolectric tests that drive the private-messaging jobs end to end against the
 * VeilidNativeStandIn shadow: identity setup, secrets, the keep-alive service, contacts, messages,
 * attachments, voice notes, device linking and groups. VeilidNodeTest prepares every test the same
 * way and supplies two builders. account() yields a view model with a fresh identity, and
 * verifiedBob() adds a peer who knows us and whom we have verified. Peers such as bob or the
 * tablet are driven directly with JSON ops through handle, and their side is read back from their
 * contacts, groups and identity. The view models work off the main thread, so each step waits with
 * until or settle before asserting.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.fenvirex.host.ContactsProviderStandIn
import org.fenvirex.host.MmsProviderStandIn
import org.fenvirex.host.SmsProviderStandIn
import org.fenvirex.host.VeilidNativeStandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
import org.robolectric.shadows.ShadowDialog

/** The local node with a device lock, and the steps most private jobs start from. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VeilidNativeStandIn::class])
abstract class VeilidNodeTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val bob get() = VeilidNativeStandIn.peer("bob")

    /**
     * Runs before every test of both subclasses. The keystore provider is replaced and the native
     * node reset before NativeSecrets is initialized, so no keys or state carry over. The device
     * is marked secure before the root auth key is made.
     */
    @Before
    fun node() {
        AndroidKeyStoreStandIn.install()
        VeilidNativeStandIn.reset()
        NativeSecrets.initialize(app)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // What the credential prompt is preceded by (authenticateRootTask).
        NativeSecrets.ensureRootAuthKey()
        // Notifications are needed by the reply test and the microphone by the voice-note test;
        // both are granted here so that no test has to grant them itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Polls up to 1,000 times. Each round first runs what is queued on the main looper, so posted
     * state changes are applied before the check, then sleeps 10 ms to give the view models'
     * background work time. It fails after roughly ten seconds plus idle time.
     */
    protected fun until(condition: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    /**
     * Waits for the draft store to be ready before typing the name and returns once the identity
     * is non-empty. The default name "Ada" is the one the local node is expected to hold.
     */
    internal fun account(name: String = "Ada"): VeilidViewModel {
        val model = VeilidViewModel(app)
        model.refresh()
        until { model.ready && !model.busy && model.draftReady }
        model.name(name)
        model.createIdentity()
        until { model.state.identity.isNotEmpty() && !model.busy }
        return model
    }

    // Bob has his own node and knows us; we import his rich card and verify him.
    internal fun verifiedBob(model: VeilidViewModel): VeilidContact {
        bob.handle(JSONObject().put("op", "create_identity").put("name", "Bob"))
        // Clears any card already shown, so the wait below passes only once the new share has
        // arrived.
        model.dismissCard()
        model.share()
        until { model.sharedCard != null && !model.busy }
        // Bob has just created his identity, so his first contact is us.
        val mine = bob.handle(JSONObject().put("op", "import_contact").put("card", model.sharedCard))
            .getJSONObject("state").getJSONArray("contacts").getJSONObject(0)
        bob.handle(JSONObject().put("op", "verify_contact").put("contact_id", mine.getInt("id")).put("safety_number", mine.getString("safety_number")))
        model.dismissCard()
        // Puts Bob's rich card into the import field; importContact then consumes it, which the
        // wait sees as an empty importCard.
        model.card(bob.handle(JSONObject().put("op", "share_rich")).getString("card"))
        model.importContact()
        until { model.state.contacts.isNotEmpty() && model.importCard.isEmpty() && !model.busy }
        model.contact(model.state.contacts.single().id)
        // The verification flag is set before verify() asks the node to mark the selected contact
        // verified.
        model.verification(true)
        model.verify()
        until { model.currentContact?.verified == true && !model.busy }
        return model.currentContact!!
    }
}

/** One short run per private-messaging job, through the view models, service and receiver. */
class VeilidJobsTest : VeilidNodeTest() {
    @Test
    fun setupCreatesTheIdentityOnlyWithTheScreenLockAndFinishes() {
        // Overrides node(), so the first createIdentity must fail: problem is raised and no
        // identity is made.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        val model = VeilidViewModel(app)
        model.refresh()
        until { model.ready && !model.busy }
        model.name("  Ada ")
        model.createIdentity()
        until { !model.busy }
        assertTrue(model.problem)
        assertEquals("", model.state.identity)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        model.createIdentity()
        until { model.state.identity.isNotEmpty() }
        // The name was typed as "  Ada "; the node receives it trimmed to "Ada".
        assertEquals("Ada", VeilidNativeStandIn.local.name)
        model.finishSetup()
        until { model.setupComplete }
        assertTrue(MessagingPreferences(app).setupComplete)
    }

    @Test
    fun theStorageKeyAndARootSecretReadBackAtTheNextStart() {
        // What the native library asks for at its first start, then at each later one.
        val key = NativeSecrets.storageKey(true)
        assertArrayEquals(key, NativeSecrets.storageKey(false))
        // The device credential was just confirmed (node()), so a root secret can be written.
        NativeSecrets.writeRoot("identity", "root secret")
        assertEquals("root secret", NativeSecrets.readRoot("identity"))
    }

    @Test
    fun autoConnectStartsTheKeepAliveServiceAndTurningItOffStopsTheNode() {
        val model = account()
        // The preference is set before onAppForeground, so that going to the foreground asks for
        // the keep-alive service.
        MessagingPreferences(app).autoConnect = true
        model.onAppForeground()
        // Robolectric only records the start request, so the service is built and started from
        // that intent by hand.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(VeilidService::class.java, started).create().startCommand(0, 1)
        until { VeilidNativeStandIn.local.running && model.state.running }
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification must open the app with the OPEN_VEILID action.
        assertEquals("org.fenvirex.communicator.OPEN_VEILID", shadowOf(notification.contentIntent).savedIntent.action)
        model.setAutoConnect(false)
        until { !model.autoConnect && !VeilidNativeStandIn.local.running }
        assertFalse(MessagingPreferences(app).autoConnect)
        assertFalse(model.problem)
        // The start's completion came in the foreground and was cleared: a model made later finds
        // no stale completion to report.
        val again = VeilidViewModel(app)
        // Runs the new model's queued work before its problem flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(again.problem)
        service.destroy()
    }

    @Test
    fun aSharedCardIsShownAndAnImportedContactIsVerifiedBySafetyNumber() {
        val model = account()
        model.shareRich()
        until { model.sharedCard != null }
        assertTrue(model.sharedCard!!.startsWith("FENVIREX-RICH-1:"))
        assertEquals(R.string.veilid_share_title, model.sharedCardTitle)
        val bobContact = verifiedBob(model)
        assertEquals(bob.identity, bobContact.identity)
        assertTrue(bobContact.richReady)
    }

    @Test
    fun aSentMessageReachesThePeerAndHisAnswerIsNotifiedAnsweredAndOpenedFromTheNotification() {
        val model = account()
        val bobContact = verifiedBob(model)
        model.text("hello Bob")
        // The typed text is saved as a draft asynchronously; sending only after it is stored keeps
        // the order fixed.
        until { model.savedDrafts.any { it.body == "hello Bob" } }
        model.send()
        until { model.messageText.isEmpty() && !model.busy }
        // Bob's only contact is us, and our message must be its only one.
        val peerSide = bob.contacts.single()
        assertEquals("hello Bob", peerSide.messages.single().text)
        // Bob answers; the next state we fetch carries it as a new arrival.
        bob.handle(JSONObject().put("op", "send").put("contact_id", peerSide.id).put("text", "hi Ada").put("message_id", UUID.randomUUID().toString()))
        // Closes Bob's conversation before the refresh brings his answer in.
        model.back()
        model.refresh()
        until { model.state.contacts.single().messages.size == 2 && !model.busy }
        // Exactly one notification must be active. Its tag is "private-" plus the target id, so a
        // tag "private-abc" gives the target "abc".
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.single()
        val target = alert.tag.removePrefix("private-")
        val open = shadowOf(alert.notification.contentIntent).savedIntent
        assertEquals(target, PrivateMessageNotifications.targetId(open))
        assertEquals(bobContact.id, PrivateMessageActions(app).targets().getValue(target).contact)
        // The inline reply from the notification is stored for review.
        val reply = Intent(app, PrivateMessageReplyReceiver::class.java)
            .setAction(PrivateMessageNotifications.replyAction)
            .setData(Uri.parse("communicator-private-reply://target/$target"))
            .putExtra("target_id", target)
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(PrivateMessageNotifications.replyText).build()),
            reply,
            Bundle().apply { putCharSequence(PrivateMessageNotifications.replyText, "see you") },
        )
        app.sendBroadcast(reply)
        // The receiver stores the reply for this identity instead of sending it, so the test waits
        // until it appears.
        until { PrivateMessageActions(app).replies(model.state.identity).isNotEmpty() }
        assertEquals("see you", PrivateMessageActions(app).get(target)!!.text)
        // The notification opens Bob's conversation in the app while the node is still answering
        // another call, so the refreshes the start and the opening ask for keep the view model busy.
        val held = CountDownLatch(1)
        val answer = CountDownLatch(1)
        VeilidNativeStandIn.local.rootAuthorized = { held.countDown(); answer.await(); true }
        // Runs on its own thread because the call blocks inside rootAuthorized until answer is
        // counted down.
        thread { runBlocking { VeilidNative.execute(app, JSONObject().put("op", "set_device_history")) } }
        // Returns only once the node is inside that call, so the activity below starts while it is
        // busy.
        held.await()
        // Frames come only as the clock moves, so the busy screen's animation cannot hold up the start.
        ShadowChoreographer.setPaused(true)
        // Starts MainActivity with the intent the notification would open.
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        settle { activity.veilid.currentContact?.id == bobContact.id && activity.veilid.busy }
        // The stored reply is read meanwhile; once the node answers, it goes into the composer.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        answer.countDown()
        // Once the node answers, the stored reply must be in Bob's composer and removed from the
        // store.
        settle { activity.veilid.messageText == "see you" && PrivateMessageActions(app).get(target) == null }
    }

    @Test
    fun repliesReactionsEditsAndDeletesAreSentAsEvents() {
        val model = account()
        verifiedBob(model)
        model.text("first")
        model.send()
        until { model.currentContact!!.messages.size == 1 && !model.busy }
        val first = model.currentContact!!.messages.single()
        // Marks the next sent message as a reply to the first; the check below reads replyTo on
        // the second message.
        model.reply(first)
        model.text("second")
        model.send()
        until { model.currentContact!!.messages.size == 2 && !model.busy }
        assertEquals(first.id, model.currentContact!!.messages.last().replyTo)
        // Reaction, edit and delete each target the first message by id. Each step waits for its
        // flag on that message before the next event is sent.
        model.event("reaction", first.id, reaction = "+1")
        until { !model.busy && model.currentContact!!.messages.first().reactions.isNotEmpty() }
        model.event("edit", first.id, text = "first!")
        until { !model.busy && model.currentContact!!.messages.first().edited }
        model.event("delete", first.id)
        until { !model.busy && model.currentContact!!.messages.first().deleted }
        model.privacy(readReceipts = true, typingIndicators = true, retentionDays = 30)
        until { !model.busy && model.state.retentionDays == 30 }
        assertTrue(model.state.readReceipts && model.state.typingIndicators)
    }

    @Test
    fun anAttachedFileIsStagedSentAndSavedBack() {
        val model = account()
        verifiedBob(model)
        // 120,000 bytes cycling through 0 to 250; a cycle of 251 does not line up with 256, so
        // reordered or dropped bytes show in the final comparison.
        val bytes = ByteArray(120_000) { (it % 251).toByte() }
        val source = Uri.parse("content://org.fenvirex.test/file")
        shadowOf(app.contentResolver).registerInputStream(source, ByteArrayInputStream(bytes))
        // The app is brought to the foreground and the private workspace shown, and the resulting
        // work is awaited before an attachment is picked.
        model.onAppForeground()
        model.onPrivateWorkspaceShown()
        until { !model.busy }
        // stripMetadata is false, so the staged file is meant to keep the source bytes unchanged
        // for the byte-for-byte check at the end.
        assertTrue(model.beginAttachmentSelection(stripMetadata = false))
        model.selectedAttachment(source)
        until { model.currentAttachment != null && !model.attachmentPreparing }
        assertEquals(bytes.size.toLong(), model.currentAttachment!!.size)
        model.send()
        // The staged attachment is cleared once the message carrying it is stored.
        until { model.currentAttachment == null && model.currentContact!!.messages.isNotEmpty() && !model.busy }
        val info = model.currentContact!!.messages.single().attachment!!
        val saved = ByteArrayOutputStream()
        val destination = Uri.parse("content://org.fenvirex.test/saved")
        shadowOf(app.contentResolver).registerOutputStream(destination, saved)
        // prepareExport returns the file name to offer for saving, which must be the attachment's
        // own name.
        assertEquals(info.name, model.prepareExport(info))
        model.exportSelected(destination)
        until { !model.attachmentReading }
        // The bytes read back through the export must equal the source exactly.
        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals(null, model.attachmentError)
    }

    @Test
    fun aVoiceNoteIsRecordedAndStagedAsWav() {
        val model = account()
        verifiedBob(model)
        model.onAppForeground()
        model.onPrivateWorkspaceShown()
        until { !model.busy }
        // beginVoicePermission must allow the request; voicePermission(true) reports it granted,
        // which starts a recording for the open contact.
        assertTrue(model.beginVoicePermission())
        model.voicePermission(true)
        // Waits until at least one second has been recorded before stopping, so the clip is not
        // empty.
        until { model.recordingContact != null && model.recordingSeconds >= 1 }
        model.stopVoiceRecording()
        until { model.currentAttachment != null && !model.attachmentPreparing }
        assertEquals("audio/wav", model.currentAttachment!!.mime)
    }

    @Test
    fun aNewDeviceIsLinkedFromBothSidesThenItsHistoryIsTurnedOffAndItIsRevoked() {
        val model = account()
        val tablet = VeilidNativeStandIn.peer("tablet")
        // Root commands give their code as sharedCard, with a title naming which kind of code it
        // is.
        model.deviceRootCommand(JSONObject().put("op", "pairing_invitation"))
        until { model.sharedCard != null }
        assertEquals(R.string.veilid_device_invitation_code, model.sharedCardTitle)
        // Renders the shared-card dialog in a bare activity to check that the device code's detail
        // text is shown.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            controller.get().setContent { VeilidSharedCardDialog(model) }
            val detail = app.getString(R.string.veilid_device_code_share_detail)
            settle { ShadowDialog.getLatestDialog()?.window?.decorView?.screenTexts()?.contains(detail) == true }
        }
        // The tablet turns our invitation into a request card, and we review that request until it
        // is ready to approve.
        val request = tablet.handle(
            JSONObject().put("op", "pairing_prepare_request").put("invitation", model.sharedCard).put("device_name", "Tablet"),
        ).getString("card")
        model.reviewDevice(JSONObject().put("op", "pairing_review_request").put("request", request))
        until { model.state.deviceReview?.stage == "ready_to_approve" }
        val review = model.state.deviceReview!!
        model.deviceRootCommand(JSONObject().put("op", "pairing_approve").put("review_id", review.id).put("share_history", true))
        until { model.sharedCardTitle == R.string.veilid_device_grant_code }
        // The tablet reviews our grant and completes pairing with the review id it reports, after
        // which it carries our identity.
        val grant = tablet.handle(JSONObject().put("op", "pairing_review_grant").put("grant", model.sharedCard))
        val reviewId = grant.getJSONObject("state").getJSONObject("device_pairing").getLong("review_id")
        tablet.handle(JSONObject().put("op", "pairing_complete").put("review_id", reviewId).put("share_history", true))
        assertEquals(model.state.identity, tablet.identity)
        // Exactly one device other than the current one must be listed, the tablet, with history
        // sharing on.
        val linked = model.state.devices.single { !it.current }
        assertTrue(linked.historyEnabled)
        model.disableDeviceHistory(linked.id)
        until { !model.busy && !model.state.devices.single { !it.current }.historyEnabled }
        // Revoking takes two steps: a review that reaches ready_to_revoke, then the revoke command
        // naming that review and the device.
        model.reviewDevice(JSONObject().put("op", "device_review_revoke").put("device_id", linked.id))
        until { model.state.deviceReview?.stage == "ready_to_revoke" }
        model.deviceRootCommand(JSONObject().put("op", "revoke_device").put("review_id", model.state.deviceReview!!.id).put("device_id", linked.id))
        until { model.state.devices.single { !it.current }.revoked }
    }

    @Test
    fun aGroupIsCreatedAndItsMessageReachesTheMember() {
        val model = account()
        val bobContact = verifiedBob(model)
        // A separate group view model; it waits until it sees the contact verifiedBob made.
        val groups = VeilidGroupViewModel(app)
        until { groups.draftReady && groups.state.contacts.isNotEmpty() }
        groups.create("Team", setOf(bobContact.id))
        until { groups.currentGroup != null && !groups.busy }
        groups.text("hello team")
        groups.send()
        until { !groups.busy && groups.currentGroup!!.messages.isNotEmpty() }
        // Bob's side must hold exactly one group with exactly one message, the one just sent.
        assertEquals("hello team", bob.groups.single().messages.single().text)
        assertNotNull(groups.currentGroup!!.members.firstOrNull { it.identity == bob.identity })
    }
}

/** A group made from the new-message screen; a class of its own, as it starts MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewGroupEntryTest : VeilidNodeTest() {
    @Test
    fun aGroupCreatedFromTheNewMessageScreenOpens() {
        SmsProviderStandIn.install()
        MmsProviderStandIn.install()
        ContactsProviderStandIn.install()
        verifiedBob(account())
        // Opens MainActivity on the new-message entry, the way a launcher link does.
        val activity = Robolectric.buildActivity(MainActivity::class.java, LauncherLinks.intent(app, LauncherEntry.NewMessage)).setup().get()
        val create = app.getString(R.string.veilid_group_create)
        settle { create in activity.screenTexts() }
        activity.click(create)
        fun dialog() = checkNotNull(ShadowDialog.getLatestDialog()?.window).decorView
        // runCatching turns a dialog that is not shown yet into an empty list, so the wait keeps
        // polling instead of failing.
        settle { "Bob" in runCatching { dialog().screenTexts() }.getOrDefault(emptyList()) }
        // Finds the innermost semantics node in the dialog that matches; checkNotNull fails if
        // there is none.
        fun node(found: (SemanticsNode) -> Boolean): SemanticsConfiguration = checkNotNull(dialog().semanticsRoot().innermost(found)).config
        // The group name field is the node that accepts SetText.
        val name = { node: SemanticsNode -> SemanticsActions.SetText in node.config }
        node(name)[SemanticsActions.SetText].action!!(AnnotatedString("Team"))
        // Clicks the node described as "Bob" to pick him as a member.
        node { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Bob") }[SemanticsActions.OnClick].action!!()
        settle { node(name)[SemanticsProperties.EditableText].text == "Team" && !activity.veilid.busy }
        // A refresh of the contacts is answered just before the group is made and, as the main
        // thread runs nothing until both answers are in, applied after the new group reached them.
        bob.handle(JSONObject().put("op", "send").put("contact_id", bob.contacts.single().id).put("text", "hi").put("message_id", UUID.randomUUID().toString()))
        activity.veilid.refresh()
        // Busy-waits on the native state with plain sleeps, without idling the looper, so the
        // refresh's answer stays queued on the main thread.
        while (VeilidNative.state.value.contacts.single().messages.isEmpty()) Thread.sleep(10)
        Thread.sleep(100)
        // The create click goes to the dialog while the refresh's answer is still unapplied, so
        // both answers are queued together.
        dialog().click(create)
        while (VeilidNative.state.value.groups.isEmpty()) Thread.sleep(10)
        // The activity must end in private mode with the new group "Team" open.
        settle { activity.veilidMode && activity.veilidGroups.currentGroup?.title == "Team" }
    }
}
