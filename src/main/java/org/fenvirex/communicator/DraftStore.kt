/*
 * Keeps a list of drafts in one AES-GCM encrypted JSON file in the app's no-backup directory, with
 * a 256-bit key held in the Android keystore under an alias built from the package and store name.
 * A successful load must come before save is allowed. Save then re-reads the file to confirm it
 * still decrypts, validates and encodes the new list, encrypts it, and replaces the file
 * atomically. Every instance shares one lock, and any failure surfaces as DraftStorageException.
 */
package org.fenvirex.communicator

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class DraftStore(context: Context, private val name: String = "drafts") {
    init {
        // The name becomes part of both the file name and the key alias, so it is limited to 1–48
        // lowercase letters, digits or hyphens.
        require(Regex("[a-z0-9-]{1,48}").matches(name))
    }

    private val file = File(context.noBackupFilesDir, "$name.v1")
    private val atomic = AtomicFile(file)
    private val alias = "${context.packageName}.$name.v1"
    /**
     * Binds each ciphertext to this alias, so a file copied from another store fails GCM
     * authentication.
     */
    private val aad = "$alias\u0000".toByteArray()
    /**
     * Set only by a successful load; save refuses to write until it is true.
     */
    private var loaded = false

    fun load(): List<Draft> = synchronized(lock) {
        // Cleared first, so a failed reload blocks saves until a later load succeeds.
        loaded = false
        try {
            readCurrent().also { loaded = true }
        } catch (_: Exception) {
            throw DraftStorageException()
        }
    }

    fun save(drafts: List<Draft>) = synchronized(lock) {
        if (!loaded) throw DraftStorageException()
        var plaintext: ByteArray? = null
        try {
            // If the current file no longer decrypts, save aborts here instead of overwriting data
            // it could not read.
            readCurrent()
            plaintext = encode(drafts)
            val key = existingKey() ?: run {
                // A new key is made only when no file, .bak or .new copy exists, because older
                // data would become unreadable.
                check(!hasExistingFile())
                createKey()
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad)
            val iv = cipher.iv
            // The keystore key requires randomized encryption, so the cipher picks a fresh 12-byte
            // IV, which is stored in the envelope.
            require(iv.size == 12)
            val encrypted = cipher.finishCipher(plaintext, 0, plaintext.size)
            // Layout: the 4-byte magic, then the 12-byte IV, then the ciphertext with its 16-byte
            // tag.
            val envelope = magic + iv + encrypted
            require(envelope.size <= maxBytes)
            val output = atomic.startWrite()
            try {
                output.write(envelope)
                atomic.finishWrite(output)
            } catch (error: Exception) {
                // Discards the partial write and leaves the previous file in place.
                atomic.failWrite(output)
                throw error
            }
        } catch (_: Exception) {
            throw DraftStorageException()
        } finally {
            plaintext?.fill(0)
        }
    }

    /**
     * AtomicFile may leave .bak or .new files beside the main one, so any of them counts as
     * existing data rather than an empty store.
     */
    private fun hasExistingFile() = file.exists() ||
            File(file.path + ".bak").exists() ||
            File(file.path + ".new").exists()

    private fun existingKey(): SecretKey? {
        val keystore = KeyStore.getInstance("AndroidKeyStore")
        keystore.load(null)
        return keystore.getKey(alias, null) as SecretKey?
    }

    private fun createKey(): SecretKey {
        check(!hasExistingFile())
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private fun readCurrent(): List<Draft> {
        if (!hasExistingFile()) return emptyList()
        val encoded = atomic.openRead().use { input ->
            val output = ByteArray(maxBytes + 1)
            var total = 0
            while (total < output.size) {
                val read = input.read(output, total, output.size - total)
                if (read < 0) break
                total += read
            }
            // The minimum is 4 + 12 + 16 = 32 bytes, which is an empty ciphertext with only its
            // tag.
            require(total >= magic.size + 28 && total < output.size)
            output.copyOf(total)
        }
        require(encoded.copyOfRange(0, magic.size).contentEquals(magic))
        // Data without a key is an error, not an empty list.
        val key = existingKey() ?: throw DraftStorageException()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, encoded.copyOfRange(magic.size, magic.size + 12))
        )
        cipher.updateAAD(aad)
        // GCM checks the tag in doFinal and throws if the bytes or the AAD were altered.
        val plaintext = cipher.finishCipher(encoded, magic.size + 12, encoded.size - magic.size - 12)
        return try {
            decode(plaintext)
        } finally {
            plaintext.fill(0)
        }
    }

    // Runs the cipher in 32 KiB chunks and zeroes every intermediate buffer.
    private fun Cipher.finishCipher(input: ByteArray, offset: Int, length: Int): ByteArray {
        // Encryption adds a 16-byte tag, so 100 input bytes give 116 output bytes; decryption
        // produces fewer.
        val output = ByteArray(length + 16)
        var written = 0
        try {
            fun append(bytes: ByteArray?) {
                if (bytes == null) return
                try {
                    require(bytes.size <= output.size - written)
                    bytes.copyInto(output, written)
                    written += bytes.size
                } finally {
                    bytes.fill(0)
                }
            }
            var cursor = offset
            val end = offset + length
            while (cursor < end) {
                // For example, 70,000 bytes are processed as 32,768 + 32,768 + 4,464.
                val chunk = minOf(32_768, end - cursor)
                append(update(input, cursor, chunk))
                cursor += chunk
            }
            append(doFinal())
            return output.copyOf(written)
        } finally {
            // Only the trimmed copy survives; the working buffer is zeroed.
            output.fill(0)
        }
    }

    private fun encode(drafts: List<Draft>): ByteArray {
        validate(drafts)
        val array = JSONArray()
        drafts.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("recipient", it.recipient)
                    .put("body", it.body)
                    .put("transport", it.transport?.name ?: JSONObject.NULL)
                    .put("updatedAt", it.updatedAt)
            )
        }
        val bytes = JSONObject().put("version", 1).put("drafts", array).toString().toByteArray()
        // This keeps the envelope within maxBytes: 1,048,576 − 4 − 12 − 16 = 1,048,544 bytes.
        require(bytes.size <= maxBytes - magic.size - 12 - 16)
        return bytes
    }

    private fun decode(bytes: ByteArray): List<Draft> {
        val root = StoredJson.objectValue(StoredJson.text(bytes), maxBytes)
        require(root.getInt("version") == 1)
        val array = root.getJSONArray("drafts")
        require(array.length() <= 100)
        return List(array.length()) {
            val value = array.getJSONObject(it)
            Draft(
                id = value.getString("id"),
                recipient = value.getString("recipient"),
                body = value.getString("body"),
                transport = if (value.isNull("transport")) null else DraftTransport.valueOf(value.getString("transport")),
                updatedAt = value.getLong("updatedAt"),
            )
        }.also(::validate)
    }

    private fun validate(drafts: List<Draft>) {
        // At most 100 drafts, with no duplicate ids.
        require(drafts.size <= 100 && drafts.map { it.id }.toSet().size == drafts.size)
        drafts.forEach {
            // The id must round-trip unchanged, so only the lowercase canonical UUID form passes.
            require(UUID.fromString(it.id).toString() == it.id)
            require(it.recipient.length <= 256 && it.body.length <= 16_000 && it.updatedAt >= 0)
            StoredJson.requireText(it.recipient)
            StoredJson.requireText(it.body)
        }
    }

    private companion object {
        const val maxBytes = 1024 * 1024
        val magic = byteArrayOf(0x56, 0x43, 0x44, 0x31)
        /**
         * Shared by all instances, so stores with different names also run one at a time.
         */
        val lock = Any()
    }
}
