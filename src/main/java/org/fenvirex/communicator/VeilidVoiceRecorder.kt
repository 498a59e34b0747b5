/*
 * Records microphone audio into a WAV byte array, and each instance can record only once. capture
 * runs on the IO dispatcher, reads 16-bit samples from a new VeilidVoiceInput into a fixed buffer
 * and reports elapsed seconds on the main dispatcher. Recording ends on a stop, on loss of
 * visibility, after 120 seconds or at the sample limit. The three atomic flags are the only state
 * that stop and capture share, and finally blocks zero the sample buffers and any encoded audio
 * that is not returned.
 */
package org.fenvirex.communicator

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class VeilidVoiceRecorder(
    private val inputFactory: () -> VeilidVoiceInput = { AndroidVeilidVoiceInput() },
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime
) {
    // Set by the first capture, so a second capture on the same instance fails its check.
    private val used = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val discarded = AtomicBoolean(false)

    // Can run before or during capture. A stop before capture makes capture return null, and a
    // discard drops any audio already read.
    fun stop(discard: Boolean = false) {
        // Discarded is set before stopped, so a loop that ends on the stop flag already sees the
        // discard.
        if (discard) discarded.set(true)
        stopped.set(true)
    }

    suspend fun capture(
        permissionGranted: Boolean,
        visible: () -> Boolean,
        onSeconds: (Int) -> Unit = {}
    ): ByteArray? {
        // Holds the encoded audio until it is handed back, so it is wiped if capture fails.
        var owned: ByteArray? = null
        try {
            val result = withContext(Dispatchers.IO) {
                check(used.compareAndSet(false, true))
                if (!permissionGranted || !visible() || stopped.get()) return@withContext null
                val input = inputFactory()
                val scratch = ShortArray(1600)
                // Holds 120 seconds of audio at 32000 bytes per second, matching the 120000 ms
                // limit in the loop.
                val pcm = ByteArray(3_840_000)
                var written = 0
                var lastSecond = -1
                try {
                    if (!visible() || stopped.get()) return@withContext null
                    input.start()
                    val started = elapsedRealtime()
                    var lastReadAt = started
                    while (!stopped.get() && visible() && written / 2 < voiceMaximumSamples) {
                        currentCoroutineContext().ensureActive()
                        val readAt = elapsedRealtime()
                        if (readAt - started >= 120_000L) break
                        val read = input.read(scratch)
                        check(read in 0..scratch.size) { "The microphone could not be read." }
                        if (read == 0) {
                            // The stall is timed from the last read that returned samples. Five
                            // seconds of empty reads throws, and the finally block still releases
                            // the input.
                            if (readAt - lastReadAt >= 5_000L) {
                                error("The microphone stopped providing audio.")
                            }
                            delay(20)
                            continue
                        }
                        lastReadAt = readAt
                        // Clamps to the space left in the buffer: with 1000 bytes free, at most
                        // 500 samples are copied.
                        val copiedSamples = minOf(read, (pcm.size - written) / 2)
                        repeat(copiedSamples) { index ->
                            val sample = scratch[index].toInt()
                            // Stored little-endian, with the low byte first and then the high
                            // byte.
                            pcm[written++] = sample.toByte()
                            pcm[written++] = (sample shr Byte.SIZE_BITS).toByte()
                        }

                        // 16-bit mono PCM at 16 kHz: 32000 bytes per second.
                        val seconds = written / 32_000
                        if (seconds != lastSecond) {
                            lastSecond = seconds
                            withContext(Dispatchers.Main) { onSeconds(seconds) }
                        }
                        delay(5)
                    }
                    // Less than 3200 bytes, a tenth of a second, counts as nothing recorded.
                    if (discarded.get() || written < 3_200) {
                        null
                    } else {
                        voiceWav(pcm, written).also { owned = it }
                    }
                } finally {
                    runCatching { input.stop() }
                    runCatching { input.close() }
                    scratch.fill(0)
                    pcm.fill(0)
                }
            }
            // Clearing the reference keeps the outer finally from wiping the array being returned.
            owned = null
            return result
        } finally {
            owned?.fill(0)
        }
    }
}
