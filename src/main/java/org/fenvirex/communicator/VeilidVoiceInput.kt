/*
 * Audio source that is started, read into short-sample buffers, stopped and closed.
 */
package org.fenvirex.communicator

interface VeilidVoiceInput : AutoCloseable {
    fun start()
    fun read(samples: ShortArray): Int
    fun stop()
}
