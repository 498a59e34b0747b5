/*
 * Keeps small secrets in files under the app's no-backup directory, each sealed with AES-GCM by a
 * key held in the Android Keystore. A single 32-byte storage key is wrapped by a keystore key that
 * needs no user authentication, while named root entries are wrapped by a second key that needs an
 * authentication from the last 30 seconds. Every public call runs under one lock, and initialize
 * must run first because paths, aliases and associated data all use the application's package
 * name. Files are written through AtomicFile as magic bytes, a 12-byte IV and then ciphertext with
 * its tag, and the package name plus an entry label is bound as associated data, so decrypting a
 * file under a different label fails the GCM tag check.
 */
package org.fenvirex.communicator

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

internal object NativeSecrets {
    /**
     * Upper bound for a whole file, checked before writing and used to size the read buffer.
     */
    private const val maxBytes = 16 * 1024

    /**
     * Every public method synchronizes on this object, so file and keystore steps from different
     * threads never interleave.
     */
    private val lock = Any()
    // Each file starts with these 4 bytes (not text; the last is the format version), then the IV.
    private val magic = byteArrayOf(0x00, 0x9c.toByte(), 0x0e, 0x01)

    private lateinit var application: Context

    @JvmStatic
    fun initialize(context: Context) {
        synchronized(lock) {
            val appContext = context.applicationContext
            // Calling again is allowed only with a context from the same package; any other
            // package throws IllegalStateException.
            check(!::application.isInitialized || application.packageName == appContext.packageName)
            application = appContext
        }
    }

    @JvmStatic
    fun dataDirectory(): String = synchronized(lock) {
        directory().absolutePath
    }

    @JvmStatic
    fun storageKey(create: Boolean): ByteArray = synchronized(lock) {
        val file = File(directory(), "storage-key.v1")
        val alias = "${application.packageName}.veilid-storage.v1"
        if (exists(file)) {
            val decrypted = decrypt(file, alias, "storage-key")
            // A stored key of any length other than 32 bytes is zeroed and rejected.
            if (decrypted.size != 32) {
                decrypted.fill(0)
                error("Private storage unavailable")
            }
            decrypted
        } else {
            // Without create, a missing key file throws instead of producing a new key.
            check(create)
            // A new storage key is only created while no other private files exist.
            check(directory().walkTopDown().none { it.isFile })
            // Reuses a keystore key already under the alias; otherwise it generates one that needs
            // no user authentication.
            val key = existing(alias)
                ?: generate(alias, authentication = false)
            val created = ByteArray(32)
            SecureRandom().nextBytes(created)
            try {
                encrypt(file, key, "storage-key", created)
                // The copy is returned because the finally block zeroes created before the caller
                // receives it.
                created.copyOf()
            } finally {
                created.fill(0)
            }
        }
    }

    @JvmStatic
    fun ensureRootAuthKey() = synchronized(lock) {
        // Requires a secure lock screen, which an authentication-bound keystore key depends on.
        check(application.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true)
        val alias = rootAlias()
        val key = existing(alias)
            ?: run {
                // A new root key is made only while the roots directory holds no files, since
                // files sealed by an earlier key could not be opened with it.
                check(rootDirectory().listFiles().orEmpty().none { it.isFile })
                generate(alias, authentication = true)
            }
        // KeyInfo is read so that a key that already existed under the alias is checked as well.
        val factory = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
        check(info.isUserAuthenticationRequired)
        // The window must be 1 to 30 seconds; a value of 0 or less fails here.
        check(info.userAuthenticationValidityDurationSeconds in 1..30)
    }

    @JvmStatic
    fun rootAuthorization(): Boolean = synchronized(lock) {
        try {
            check(application.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true)
            val key = existing(rootAlias()) ?: return false
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad("root-authorization"))
            // The ciphertext is discarded, because only the success of the operation matters.
            cipher.doFinal(byteArrayOf(0)).fill(0)
            true
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    fun readRoot(entry: String): String? = synchronized(lock) {
        val file = rootFile(entry)
        if (!exists(file)) return null
        val decrypted = decrypt(file, rootAlias(), "root:$entry")
        try {
            check(decrypted.size in 1..8 * 1024)
            // This decoder throws on malformed UTF-8 instead of substituting replacement
            // characters.
            Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(decrypted))
                .toString()
        } finally {
            decrypted.fill(0)
        }
    }

    @JvmStatic
    fun writeRoot(entry: String, secret: String) = synchronized(lock) {
        val file = rootFile(entry)
        val encoded = secret.toByteArray(Charsets.UTF_8)
        try {
            check(encoded.size in 1..8 * 1024)
            // canEncode rejects strings such as one with an unpaired surrogate, which toByteArray
            // would silently replace.
            check(Charsets.UTF_8.newEncoder().canEncode(secret))
            check(rootAuthorization())
            // Decrypting the current file first shows it opens under this key and label; otherwise
            // the write throws and the file is not replaced.
            if (exists(file)) decrypt(file, rootAlias(), "root:$entry").fill(0)
            encrypt(
                file,
                checkNotNull(existing(rootAlias())) { "Private identity storage unavailable" },
                "root:$entry",
                encoded,
            )
        } finally {
            encoded.fill(0)
        }
    }

    @JvmStatic
    fun deleteRoot(entry: String) = synchronized(lock) {
        val file = rootFile(entry)
        if (exists(file)) {
            check(rootAuthorization())
            decrypt(file, rootAlias(), "root:$entry").fill(0)
            AtomicFile(file).delete()
            // Confirms that neither the file nor its .new companion remains.
            check(!exists(file))
        }
    }

    private fun directory(): File {
        check(::application.isInitialized)
        // noBackupFilesDir is excluded from automatic backup.
        val base = File(application.noBackupFilesDir, "veilid")
        check(base.isDirectory || base.mkdirs())
        return base
    }

    private fun rootDirectory(): File {
        val base = File(directory(), "roots")
        check(base.isDirectory || base.mkdirs())
        return base
    }

    private fun rootAlias(): String =
        "${application.packageName}.veilid-root.v1"

    private fun rootFile(entry: String): File {
        // Entry must be 1 to 512 UTF-8 bytes, contain no NUL and be fully encodable.
        check(entry.isNotEmpty() && entry.toByteArray(Charsets.UTF_8).size <= 512)
        check('\u0000' !in entry)
        check(Charsets.UTF_8.newEncoder().canEncode(entry))
        // The file name is the hex SHA-256 of the entry: 32 bytes as 64 lowercase characters, so
        // the entry text never appears in the path.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(entry.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(rootDirectory(), digest)
    }

    /**
     * A leftover .new file also counts as present.
     */
    private fun exists(file: File): Boolean =
        file.exists() || File(file.path).exists() || File("${file.path}.new").exists()

    /**
     * The package name and the label are joined with no separator, such as the package name
     * followed by "root:a".
     */
    private fun aad(entry: String): ByteArray =
        "${application.packageName}$entry".toByteArray(Charsets.UTF_8)

    private fun existing(alias: String): SecretKey? {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        return store.getKey(alias, null) as SecretKey?
    }

    /**
     * Randomized encryption makes the keystore pick every IV, which encrypt then reads back from
     * the cipher.
     */
    private fun generate(alias: String, authentication: Boolean): SecretKey {
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        val builder = KeyGenParameterSpec.Builder(alias, purposes)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
        if (authentication) {
            builder.setUserAuthenticationRequired(true)
            // Authentication stays valid for 30 seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(
                    30,
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                )
            } else {
                @Suppress("DEPRECATION")
                builder.setUserAuthenticationValidityDurationSeconds(30)
            }
        }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(builder.build())
        return generator.generateKey()
    }

    private fun encrypt(file: File, key: SecretKey, entry: String, value: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(entry))
        // Twelve bytes, which matches the IV range from offset 4 to 16 that decrypt reads.
        check(cipher.iv.size == 12)
        // For the 32-byte storage key the file is 4 + 12 + 32 + 16-byte tag = 64 bytes.
        val output = magic + cipher.iv + cipher.doFinal(value)
        check(output.size <= maxBytes)
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(output)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, so the previous contents stay in place, and
            // the error is rethrown.
            atomic.failWrite(stream)
            throw error
        }
    }

    private fun decrypt(file: File, alias: String, entry: String): ByteArray {
        val bytes = AtomicFile(file).openRead().use { stream ->
            val buffer = ByteArray(maxBytes + 1)
            var read = 0
            while (read < buffer.size) {
                val count = stream.read(buffer, read, buffer.size - read)
                if (count < 0) break
                read += count
            }
            // 32 is the smallest valid file: 4 magic bytes, a 12-byte IV and a 16-byte tag with
            // empty plaintext.
            check(read in 32..maxBytes)
            buffer.copyOf(read)
        }
        check(magic.contentEquals(bytes.copyOfRange(0, 4)))
        val key = checkNotNull(existing(alias)) { "Private identity storage unavailable" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, bytes.copyOfRange(4, 16)),
        )
        cipher.updateAAD(aad(entry))
        // Decrypts everything after the 16-byte header; a wrong label, key or altered byte throws
        // on the tag check.
        return cipher.doFinal(bytes, 16, bytes.size - 16)
    }
}
