/*
 * Checks pin and archive choices kept for inbox keys. It covers the view model's archive undo
 * offer and its token check, and the store reporting only the keys it newly archived. It also
 * covers dropping entries whose choices are all cleared, and a load that throws on a stored part
 * it does not recognise. InboxOrganizationStore keeps its data in a DraftStore of the same name,
 * which the last test writes to directly.
 */
package org.fenvirex.communicator

import java.util.UUID
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InboxOrganizationTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun archiveOffersUndoThatRestoresTheChoices() {
        val model = InboxOrganizationViewModel(context)
        settle { model.ready }
        model.change(setOf("sms:7"), InboxChoiceAction.PIN, true)
        settle { !model.busy }
        model.change(setOf("sms:7", "group:me:g1"), InboxChoiceAction.ARCHIVE, true)
        settle { !model.busy }
        // The earlier pin stays when the same key is archived, so both flags are true.
        assertEquals(InboxChoice(pinned = true, archived = true), model.choices["sms:7"])
        val undo = model.archiveUndo!!
        assertEquals(setOf("sms:7", "group:me:g1"), undo.keys)
        // A token from an older offer leaves the current one alone.
        model.dismissUndo(undo.copy(id = undo.id + 1))
        assertEquals(undo, model.archiveUndo)
        model.undoArchive(undo)
        settle { !model.busy }
        assertNull(model.archiveUndo)
        // After undo only sms:7 remains, still pinned. group:me:g1 had no other choice, so it is
        // no longer stored.
        assertEquals(mapOf("sms:7" to InboxChoice(pinned = true, archived = false)), InboxOrganizationStore(context).load())
    }

    @Test
    fun storeReportsOnlyNewlyArchivedKeysAndDropsClearedOnes() {
        val store = InboxOrganizationStore(context, "inbox-test")
        store.change(setOf("veilid:me:id:3"), InboxChoiceAction.ARCHIVE, true)
        val change = store.archive(setOf("veilid:me:id:3", "sms-draft:+15550100"))
        // veilid:me:id:3 was already archived, so only the draft key counts as changed.
        assertEquals(setOf("sms-draft:+15550100"), change.changed)
        assertEquals(setOf("veilid:me:id:3"), store.change(setOf("sms-draft:+15550100"), InboxChoiceAction.ARCHIVE, false).keys)
        // A key with the mail prefix is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.change(setOf("mail:1"), InboxChoiceAction.PIN, true) }
    }

    @Test
    fun aForeignStoredPartFailsTheLoad() {
        val store = InboxOrganizationStore(context, "inbox-foreign")
        store.change(setOf("sms:1"), InboxChoiceAction.PIN, true)
        val raw = DraftStore(context, "inbox-foreign")
        // Appends an extra entry with a fixed id and the recipient other to the raw list the store
        // wrote.
        raw.save(raw.load() + Draft(UUID(0, 2).toString(), "other", "e30=", null, 0L))
        assertThrows(IllegalArgumentException::class.java) { store.load() }
        // A store name with no file loads as an empty map.
        assertTrue(InboxOrganizationStore(context, "inbox-empty").load().isEmpty())
    }
}
