/*
 * Checks DraftStore against the file drafts.v1 in noBackupFilesDir. Saved drafts must come back
 * equal while the bytes hold no plain text, and the envelope must be bound to the store's name.
 * Limits on count, body size and id format must be refused before anything is written. A damaged
 * file or a lost key must make load and save throw without touching the file. Each test installs
 * AndroidKeyStoreStandIn first, and a store must load successfully before it may save.
 */
package org.fenvirex.communicator

import java.io.File
import java.util.UUID
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DraftStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The file name is the store name plus .v1, matching the other.v1 copy used for the store
     * named other.
     */
    private val file get() = File(context.noBackupFilesDir, "drafts.v1")

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    private fun draft(body: String = "meet at noon") =
        Draft(UUID.randomUUID().toString(), "+15550100", body, DraftTransport.SMS_MMS, 42)

    @Test
    fun roundTripIsEncryptedAndBoundToItsStoreName() {
        // The second draft has a null transport, to check that a missing transport also survives
        // the round trip.
        val saved = listOf(draft(), draft("second").copy(transport = null))
        DraftStore(context).apply { load(); save(saved) }
        val bytes = file.readBytes()
        // The file starts with a fixed four-byte header.
        assertArrayEquals(byteArrayOf(0x56, 0x43, 0x44, 0x31), bytes.copyOf(4))
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("meet at noon"))
        assertEquals(saved, DraftStore(context).load())
        // The same envelope under another store's name does not decrypt.
        DraftStore(context, "other").apply { load(); save(emptyList()) }
        // The copy keeps the bytes intact, so the load below differs from a valid one only in the
        // store name.
        file.copyTo(File(context.noBackupFilesDir, "other.v1"), overwrite = true)
        assertThrows(DraftStorageException::class.java) { DraftStore(context, "other").load() }
    }

    @Test
    fun limitsAreRefusedAndNothingIsWritten() {
        val store = DraftStore(context)
        // A save needs an earlier successful load.
        assertThrows(DraftStorageException::class.java) { store.save(listOf(draft())) }
        store.load()
        val hundred = List(100) { draft() }
        // One draft over the hundred limit, a body of 16,001 characters and an id that is not a
        // UUID are each refused.
        assertThrows(DraftStorageException::class.java) { store.save(hundred + draft()) }
        assertThrows(DraftStorageException::class.java) { store.save(listOf(draft("x".repeat(16_001)))) }
        assertThrows(DraftStorageException::class.java) { store.save(listOf(draft().copy(id = "not-a-uuid"))) }
        // None of the refused saves created the file.
        assertFalse(file.exists())
        store.save(hundred)
        assertEquals(100, DraftStore(context).load().size)
    }

    @Test
    fun lostKeyOrDamagedFileFailsWithoutReplacingTheFile() {
        DraftStore(context).apply { load(); save(listOf(draft())) }
        val before = file.readBytes()
        // Adds one to the last byte, so the contents no longer decrypt.
        file.writeBytes(before.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(DraftStorageException::class.java) { DraftStore(context).load() }
        file.writeBytes(before)
        // With the key gone, no new key is made over the existing file.
        AndroidKeyStoreStandIn.install()
        val store = DraftStore(context)
        assertThrows(DraftStorageException::class.java) { store.load() }
        assertThrows(DraftStorageException::class.java) { store.save(emptyList()) }
        // Both failed calls left the original bytes in place.
        assertArrayEquals(before, file.readBytes())
    }
}
