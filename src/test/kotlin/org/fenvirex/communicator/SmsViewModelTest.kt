/*
 * Sets up a Robolectric phone shared by the SMS tests, and tests SmsViewModel on top of it. One
 * test checks that a reviewed send is queued after its undo delay and can be cancelled. Another
 * checks that a send refused after a default SIM change gives the text back to the editor. A third
 * checks that parked drafts stop at 49 and survive a reload. The last checks that a receipt saved
 * before the provider insert is stored on the next start. The loaded helper blocks until the model
 * has finished loading and has an access snapshot, and every test relies on that before editing.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.compose.ui.text.input.TextFieldValue
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.fenvirex.host.MmsProviderStandIn
import org.fenvirex.host.SmsProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

/** A phone with a SIM, the SMS role and the SMS permissions, over the provider and keystore stand-ins. */
internal fun smsPhone(context: Application) {
    AndroidKeyStoreStandIn.install()
    SmsProviderStandIn.install()
    MmsProviderStandIn.install()
    shadowOf(context).grantPermissions(
        Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.READ_PHONE_STATE,
    )
    // Holding ROLE_SMS makes the app the default SMS app; several tests take it away again through
    // role(false).
    shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    // One active subscription, id 1 in slot 0, named "SIM", which is the label a review shows.
    shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
        listOf(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM").buildSubscriptionInfo()),
    )
    // The default SMS subscription is also 1, the sub every test passes.
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
}

@RunWith(RobolectricTestRunner::class)
class SmsViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        smsPhone(context)
    }

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A new model for each call, returned only after loading has ended and an access snapshot is
     * present.
     */
    private fun loaded() = SmsViewModel(context).also { model -> settle { !model.state.loading && model.state.access != null } }

    /**
     * Choosing a recipient comes before the body, so each body goes into that recipient's draft.
     */
    private fun write(model: SmsViewModel, address: String, text: String) {
        model.chooseRecipient(address)
        model.body(TextFieldValue(text))
    }

    @Test
    fun reviewedSendIsQueuedAfterTheUndoDelayAndCanBeCancelled() {
        val model = loaded()
        write(model, "+15550100", "On my way")
        // The undo delay is in seconds: 30 gives a due time of at least 30_000 ms after
        // confirmation.
        model.undoDelay(30)
        model.requestReview()
        val review = checkNotNull(model.state.review)
        // A short text on SIM 1 is reviewed as one part under the label "SIM".
        assertEquals(listOf("+15550100", "SIM", "1"), listOf(review.address, review.subscriptionLabel, review.parts.toString()))

        val before = System.currentTimeMillis()
        model.confirmSend()
        settle { model.state.review == null && model.state.outbox.isNotEmpty() }
        val queued = model.state.outbox.single()
        // The queued entry's id is the review token, which ties the confirmation to a single send.
        assertEquals(review.token, queued.id)
        assertEquals(SmsOutboxState.QUEUED, queued.state)
        assertTrue(queued.dueAtMillis >= before + 30_000)
        // Once queued, the composer body is cleared.
        assertEquals("", model.state.body.text)

        model.cancel(queued.id)
        settle { model.state.outbox.single().state == SmsOutboxState.CANCELLED }
    }

    @Test
    fun aSendRefusedAsTheDefaultSimChangedFreesTheEditor() {
        // The default SIM changes after the review is confirmed, before the send is queued (on IO).
        var changed = false
        // The snapshot reports default SIM 2 only off the main thread and only after changed is
        // set. The review, made on the main thread, still sees SIM 1; the check at queueing time,
        // made on IO, sees the change.
        val model = SmsViewModel(context, accessSnapshot = {
            SmsAccess.snapshot(context).let { if (changed && Looper.myLooper() != Looper.getMainLooper()) it.copy(defaultSmsSubscriptionId = 2) else it }
        })
        settle { !model.state.loading && model.state.access != null }
        write(model, "+15550100", "On my way")
        model.requestReview()
        changed = true
        model.confirmSend()
        // The refusal surfaces as an ACTION problem, and the busy flag is released.
        settle { model.state.problem == SmsProblem.ACTION && !model.state.actionBusy }
        assertNull(model.state.review)
        // The review is dropped, but the text stays in the editor and nothing is queued.
        assertEquals("On my way", model.state.body.text)
        assertTrue(model.state.outbox.isEmpty())
    }

    @Test
    fun fiftiethParkedDraftIsRefusedAndTheFortyNineSurviveReload() {
        val model = loaded()
        // The addresses run from +155501000 to +155501049. Choosing each new recipient parks the
        // previous draft, so 50 writes leave 49 parked and the 50th current.
        repeat(50) { write(model, "+1555010%02d".format(it), "draft $it") }
        assertNull(model.state.problem)
        assertEquals(49, model.state.parkedDrafts.size)

        // A 51st recipient would park a 50th draft, so it is refused with DRAFT_LIMIT and the
        // recipient stays +155501049.
        model.chooseRecipient("+15550199")
        assertEquals(SmsProblem.DRAFT_LIMIT, model.state.problem)
        assertEquals("+155501049", model.state.recipient.text)

        // Drafts are written out before a second model reloads them.
        model.flush()
        settle { !model.state.saving }
        val reloaded = loaded()
        assertEquals(49, reloaded.state.parkedDrafts.size)
        assertEquals("draft 49", reloaded.state.body.text)
        // The 50 drafts are the 49 parked ones plus the current one, whose body "draft 49" is
        // restored.
        assertEquals(50, reloaded.state.drafts.size)
    }

    @Test
    fun openingTheAppStoresAMessageThatAnEarlierProcessOnlyRecorded() {
        // The receipt was saved, then the process died before the provider insert.
        val outbox = SmsOutbox(context)
        // A ledger holding only the receipt, with no provider row.
        outbox.save(outbox.load().copy(incoming = listOf(SmsIncomingReceipt("c".repeat(64), "+15550123", "Dinner?", 1, 1))))
        val model = loaded()
        settle { model.state.messages.any { it.body == "Dinner?" } }
        // Loading stores the receipt exactly once in the provider.
        assertEquals(1, SmsProvider(context).readMessages().size)
    }
}
