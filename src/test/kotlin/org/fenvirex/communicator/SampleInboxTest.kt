/*
 * Drives SampleInboxModel with AndroidKeyStoreStandIn installed before every test. opened() builds
 * a model and waits until it has finished opening. The tests then call the selection, filter,
 * search, dialog and composer methods and read state directly, waiting with settle() only where
 * the model saves or the UI renders. Persistence is checked by building a second model after
 * saving ends. SampleInboxStore and SampleData are checked to reject ids outside the dataset. The
 * last test renders SampleInboxApp and DeviceInputSettings in a ComponentActivity and reads their
 * texts.
 */
package org.fenvirex.communicator

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.fenvirex.hardware.api.AndroidHardware
import org.fenvirex.hardware.api.InputAvailability
import org.fenvirex.hardware.api.Support
import org.fenvirex.hardware.api.capabilitiesFrom
import org.fenvirex.hardware.clicks.ClicksCompatibility
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SampleInboxTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Each call makes a fresh model, and waiting on opening means state already holds the loaded
     * conversations and workspace when the test reads it.
     */
    private fun opened() = SampleInboxModel(context).also { model -> settle { !model.state.opening } }

    @Test
    fun selectionPinsAndArchivesWithUndoAndTheWorkspaceIsKept() {
        val model = opened()
        assertEquals(8, model.state.conversations.size)
        // Destructuring needs at least two unpinned visible conversations; with fewer, the test
        // fails here.
        val (first, second) = model.state.visibleConversations.filter { !it.pinned }.take(2).map { it.id }
        model.toggleSelection(first)
        model.toggleSelection(second)
        model.pinSelected()
        assertTrue(model.state.conversations.filter { it.id in setOf(first, second) }.all { it.pinned })
        assertTrue(model.state.selectedIds.isEmpty())
        model.toggleSelection(first)
        model.archiveSelected()
        assertFalse(model.state.visibleConversations.any { it.id == first })
        assertTrue(model.state.canUndoArchive)
        model.setFilter(SampleFilter.ARCHIVED)
        assertEquals(listOf(first), model.state.visibleConversations.map { it.id })
        model.undoArchive()
        // Undo returns the one archived conversation to the inbox, so the archived view becomes
        // empty.
        assertTrue(model.state.visibleConversations.isEmpty())
        model.setFilter(SampleFilter.INBOX)
        // Saving must finish before a second model is opened, because that model reads the store
        // and would otherwise miss the latest flags and filter.
        settle { !model.state.saving }
        // A new model over the same store sees the saved flags and filter.
        val again = opened()
        assertTrue(again.state.conversations.first { it.id == second }.pinned)
        assertFalse(again.state.conversations.first { it.id == first }.archived)
        assertEquals(SampleFilter.INBOX, again.state.filter)
    }

    @Test
    fun blockingHidesFromInboxAndSearchFindsAttachmentNames() {
        val model = opened()
        val target = model.state.visibleConversations.first().id
        model.toggleSelection(target)
        model.askBlockSelected()
        assertEquals(SampleDialog.CONFIRM_BLOCK, model.state.dialog)
        model.confirmBlock()
        assertFalse(model.state.visibleConversations.any { it.id == target })
        model.setFilter(SampleFilter.BLOCKED)
        assertEquals(listOf(target), model.state.visibleConversations.map { it.id })
        model.setFilter(SampleFilter.INBOX)
        // The query carries spaces on both sides and is still expected to match sample-2 alone.
        model.search("  weekend notes ")
        assertEquals(listOf("sample-2"), model.state.visibleConversations.map { it.id })
    }

    @Test
    fun composerKeepsSixteenThousandCharactersWithoutSplittingAPair() {
        val model = opened()
        model.open("sample-1")
        // 15,999 letters, then a two-char surrogate pair, then "tail" make 16,005 chars. A cut at
        // 16,000 would fall between the pair's halves, so the whole pair and everything after it
        // are dropped, leaving 15,999.
        model.editComposer("a".repeat(15_999) + "\uD83D\uDE00" + "tail")
        assertEquals(15_999, model.state.composerText.length)
        assertEquals(15_999, model.state.composerSelectionEnd)
        model.addSample()
        assertTrue(model.state.conversations.first { it.id == "sample-1" }.lastMessage!!.outgoing)
        assertEquals("", model.state.composerText)
    }

    @Test
    fun storedWorkspaceRefusesIdsOutsideTheActiveDataset() {
        val store = SampleInboxStore(context, "sample-test")
        // The encoded workspace holds only sample-8, so swapping that text for sample-9 yields an
        // id that decode must refuse.
        val encoded = store.encode(SampleWorkspace(selectedIds = setOf("sample-8")))
        assertThrows(IllegalArgumentException::class.java) { store.decode(encoded.replace("sample-8", "sample-9")) }
        assertThrows(IllegalArgumentException::class.java) { SampleData.conversations(97) }
    }

    @Test
    @Config(qualifiers = "w480dp-h1400dp")
    fun sampleScreenOpensAConversationAndDeviceInputShowsWhatAndroidReports() {
        val model = opened()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent { SampleInboxApp(model) }
            // Rendering is asynchronous, so each step waits for a text to appear before it clicks
            // or asserts.
            settle { "Ari Chen" in activity.screenTexts() }
            activity.click("Ari Chen")
            settle { "Message" in activity.screenTexts() }
            assertEquals("sample-1", model.state.openId)
            assertTrue(activity.screenTexts().any { it.startsWith("Coffee after the community workshop? · Sample 12") })
            // The activity's content is replaced with DeviceInputSettings, built from
            // AndroidHardware on this activity, with an empty trailing lambda.
            activity.setContent { DeviceInputSettings(ClicksCompatibility(AndroidHardware(activity)), activity.lifecycle) {} }
            settle { "Hardware" in activity.screenTexts() }
            // The phone maker features are never verified through the compatibility layer.
            assertTrue(activity.screenTexts().containsAll(listOf("Keyboard", "Phone maker features", "Not verified")))
            // A device list that was read but has no scroll axis: not detected, not unknown.
            assertEquals(Support.UNSUPPORTED, capabilitiesFrom(listOf(InputAvailability(virtual = false, alphabeticKeyboard = true, scrollAxis = false))).scrollAxes)
        }
    }
}
