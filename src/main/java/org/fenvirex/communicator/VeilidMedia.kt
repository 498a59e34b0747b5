/*
 * Sets voice recording limits and builds a WAV file from 16 kHz mono 16-bit PCM bytes, using
 * helpers for ASCII tags and little-endian integers.
 */
package org.fenvirex.communicator

internal const val VEILID_VOICE_SAMPLE_RATE = 16_000
internal const val VEILID_VOICE_MAX_SECONDS = 120

/**
 * 16,000 × 120 gives 1,920,000 samples.
 */
internal const val voiceMaximumSamples =
    VEILID_VOICE_SAMPLE_RATE * VEILID_VOICE_MAX_SECONDS

// Wraps 16-bit mono PCM in a 44-byte WAV header.
internal fun voiceWav(pcm: ByteArray, length: Int): ByteArray {
    // Length counts bytes: even, at least one sample, and at most 3,840,000.
    require(length >= 2 && length <= voiceMaximumSamples * 2 && length % 2 == 0)
    val wav = ByteArray(44 + length)
    wav.putAscii(0, "RIFF")
    // The RIFF size excludes the first 8 bytes: 44 + length − 8.
    wav.putLittleEndian(4, 36 + length)
    wav.putAscii(8, "WAVE")
    wav.putAscii(12, "fmt ")
    wav.putLittleEndian(16, 16)
    wav.putLittleEndian(20, 1, 2)
    wav.putLittleEndian(22, 1, 2)
    wav.putLittleEndian(24, VEILID_VOICE_SAMPLE_RATE)
    // The byte rate is 16,000 samples × 2 bytes, which is 32,000.
    wav.putLittleEndian(28, VEILID_VOICE_SAMPLE_RATE * 2)
    wav.putLittleEndian(32, 2, 2)
    wav.putLittleEndian(34, 16, 2)
    wav.putAscii(36, "data")
    wav.putLittleEndian(40, length)
    pcm.copyInto(wav, 44, 0, length)
    return wav
}

private fun ByteArray.putAscii(offset: Int, value: String) = value.toByteArray(Charsets.US_ASCII).copyInto(this, offset)

private fun ByteArray.putLittleEndian(offset: Int, value: Int, bytes: Int = 4) {
    // The lowest byte is written first; for example, 16 with 2 bytes writes 16 then 0.
    repeat(bytes) { this[offset + it] = (value ushr it * 8).toByte() }
}
