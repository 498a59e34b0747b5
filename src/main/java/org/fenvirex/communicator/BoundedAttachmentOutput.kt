package org.fenvirex.communicator

import java.io.ByteArrayOutputStream

/** Byte buffer capped at 8 MiB; [clear] zeroes the backing array before resetting. */
internal class BoundedAttachmentOutput : ByteArrayOutputStream() {
    override fun write(value: Int) {
        require(count < 8 * 1024 * 1024)
        super.write(value)
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        // Long arithmetic keeps count plus length from overflowing Int near the 8 MiB cap.
        require(length >= 0 && count.toLong() + length <= 8L * 1024 * 1024)
        super.write(bytes, offset, length)
    }

    fun clear() {
        // Zeroes the whole backing array, including spare capacity, not just the written bytes.
        buf.fill(0)
        reset()
    }
}
