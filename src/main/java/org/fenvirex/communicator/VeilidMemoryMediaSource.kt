/*
 * Exposes an in-memory byte array to Android media players as a MediaDataSource; every method
 * holds the object's lock, and close zeroes and drops the array so later reads throw.
 */
package org.fenvirex.communicator

import android.media.MediaDataSource
import java.io.IOException
import kotlin.math.min

class VeilidMemoryMediaSource(bytes: ByteArray?) : MediaDataSource() {
    // Accepts between 1 byte and 8 MiB of media data.
    private var bytes: ByteArray? = bytes.also {
        require(it != null && it.size in 1..8_388_608)
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getSize(): Long = bytes?.size?.toLong() ?: throw IOException("Media closed")

    @Synchronized
    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        val source = bytes ?: throw IOException("Media closed")
        // Written as buffer.size - size so offset + size cannot overflow.
        if (position < 0 || offset < 0 || size < 0 || offset > buffer.size - size) {
            throw IOException("Invalid media range")
        }
        if (size == 0) return 0
        // -1 marks end of data.
        if (position >= source.size) return -1
        val index = position.toInt()
        // A 5-byte array read at position 3 with size 10 copies 2 bytes.
        val count = min(size, source.size - index)
        source.copyInto(buffer, offset, index, index + count)
        return count
    }

    @Synchronized
    override fun close() {
        bytes?.fill(0)
        bytes = null
    }
}
