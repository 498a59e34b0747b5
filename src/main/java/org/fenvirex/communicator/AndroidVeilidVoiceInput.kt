/*
 * Captures mono 16-bit PCM from the microphone at VEILID_VOICE_SAMPLE_RATE. The recorder is built
 * at construction, which throws if Android rejects the format or cannot initialise it. Callers
 * start, poll read, stop, then close, after which the instance is unusable.
 */
package org.fenvirex.communicator

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

internal class AndroidVeilidVoiceInput : VeilidVoiceInput {
    /**
     * getMinBufferSize returns a negative error code for unsupported formats, which the check
     * turns into an exception.
     */
    private val minimum = AudioRecord.getMinBufferSize(
        VEILID_VOICE_SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
    ).also { check(it > 0) }
    private val recorder: AudioRecord = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.MIC)
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(VEILID_VOICE_SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
        )
        .setBufferSizeInBytes(maxOf(minimum, 6_400))
        .build()
        .also { check(it.state == AudioRecord.STATE_INITIALIZED) }

    override fun start() {
        recorder.startRecording()
        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING)
    }

    /**
     * Non-blocking, so it returns how many samples were ready (possibly 0) or a negative
     * AudioRecord error code.
     */
    override fun read(samples: ShortArray): Int =
        recorder.read(samples, 0, samples.size, AudioRecord.READ_NON_BLOCKING)

    override fun stop() {
        // Stopping a recorder that is not recording throws, hence the state check.
        if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
    }

    override fun close() = recorder.release()
}
