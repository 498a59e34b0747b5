/*
 * Provides settle, the polling helper the other tests share, and checks DraftViewModel. The tests
 * cover the initial load, debounced autosave to the encrypted file, dropping an empty new draft,
 * the hundred-draft limit and a retry after a failed load. They also cover confirmed deletion and
 * restoring navigation and settings from a Bundle. The view model loads on creation and the store
 * works on IO threads, so each test waits with settle on flags such as loading, dirty and saving
 * before it asserts.
 */
package org.fenvirex.communicator

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.text.input.TextFieldValue
import java.io.File
import java.time.Duration
import java.util.UUID
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and its clock) until the condition holds; the store works on IO threads. */
internal fun settle(condition: () -> Boolean) {
    // The 30-second wall-clock limit turns a condition that never holds into an
    // IllegalStateException from check, rather than a hung test.
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not reached" }
        // Each pass advances the main looper's clock by 10 ms, which runs due delayed tasks such
        // as a scheduled autosave. It then sleeps 2 ms so background threads can post their
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

@RunWith(RobolectricTestRunner::class)
class DraftViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val file get() = File(context.noBackupFilesDir, "drafts.v1")

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Waits for the first load to end, so state.drafts and state.problem reflect the file.
     */
    private fun loaded() = DraftViewModel(context).also { model -> settle { !model.state.loading } }

    /**
     * Writes count drafts directly through DraftStore. Draft i has updatedAt i, so with 100 drafts
     * the newest has 99, and the model lists it first.
     */
    private fun stored(count: Int) = DraftStore(context).apply { load() }.save(
        List(count) { Draft(UUID.randomUUID().toString(), "+1555010$it", "body $it", DraftTransport.SMS_MMS, it.toLong()) }
    )

    @Test
    fun writtenDraftIsAutosavedIntoTheEncryptedFile() {
        val model = loaded()
        assertTrue(model.state.drafts.isEmpty())
        model.newDraft()
        model.editRecipient(TextFieldValue("+15550100"))
        model.editBody(TextFieldValue("see you"))
        model.edit(transport = DraftTransport.VEILID)
        assertTrue(model.state.dirty)
        // Waits for the autosave: dirty cleared and the draft listed.
        settle { !model.state.dirty && model.state.drafts.isNotEmpty() }
        val saved = DraftStore(context).load().single()
        assertEquals(listOf("+15550100", "see you"), listOf(saved.recipient, saved.body))
        assertEquals(DraftTransport.VEILID, saved.transport)
        // Back on a clean draft closes it without another write.
        model.back()
        assertNull(model.state.editor)
    }

    @Test
    fun emptyNewDraftIsDroppedWithoutWriting() {
        val model = loaded()
        model.newDraft()
        model.editBody(TextFieldValue("x"))
        model.editBody(TextFieldValue(""))
        model.back()
        assertNull(model.state.editor)
        // The autosave the edits had scheduled finds no editor and writes nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(file.exists())
    }

    @Test
    fun newDraftStopsAtOneHundred() {
        stored(100)
        val model = loaded()
        assertEquals(100, model.state.drafts.size)
        assertEquals(99L, model.state.drafts.first().updatedAt)
        model.newDraft()
        assertEquals(DraftProblem.LIMIT, model.state.problem)
        assertNull(model.state.editor)
        // Opening an existing draft is still allowed.
        model.openDraft(model.state.drafts.last())
        assertEquals("body 0", model.state.editor?.body)
    }

    @Test
    fun failedLoadIsRetried() {
        // A 64-byte file that DraftStore cannot open makes the first load fail with the OPEN
        // problem.
        file.writeBytes(ByteArray(64))
        val model = loaded()
        assertEquals(DraftProblem.OPEN, model.state.problem)
        model.newDraft()
        // While the load problem stands, newDraft opens no editor.
        assertNull(model.state.editor)
        // With the file gone, the retried load succeeds with no drafts.
        file.delete()
        model.retry()
        settle { !model.state.loading }
        assertNull(model.state.problem)
    }

    @Test
    fun deleteNeedsConfirmation() {
        stored(2)
        val model = loaded()
        // drafts.first() is the newer draft, body 1, so body 0 is what remains after the delete.
        val doomed = model.state.drafts.first()
        model.openDraft(doomed)
        model.askDelete()
        assertTrue(model.state.confirmingDelete)
        model.cancelDelete()
        model.askDelete()
        model.deleteDraft()
        settle { !model.state.saving }
        assertNull(model.state.editor)
        assertEquals(listOf("body 0"), DraftStore(context).load().map { it.body })
    }

    @Test
    fun settingsAndNavigationSurviveRecreation() {
        stored(1)
        val first = loaded()
        first.setTheme(AppTheme.DARK)
        first.setScreenPrivacy(false)
        first.openDraft(first.state.drafts.single())
        first.openSettings()
        // saveNavigation writes into the Bundle, and a fresh model restores from it. The restored
        // editor and settings are checked only after settle, once loading ends.
        val bundle = Bundle().also(first::saveNavigation)
        val second = DraftViewModel(context)
        second.restoreNavigation(bundle)
        settle { !second.state.loading }
        assertEquals("body 0", second.state.editor?.body)
        assertTrue(second.state.settingsOpen)
        assertEquals(AppTheme.DARK, second.state.theme)
        assertFalse(second.state.screenPrivacy)
        // Back closes the settings first, then the clean editor.
        second.back()
        assertFalse(second.state.settingsOpen)
        second.back()
        assertNull(second.state.editor)
    }
}
