package com.belmerex.mbccommon.model

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList

/**
 * A pool of byte buffers, so that audio frames reuse buffers instead of allocating one per frame.
 * Returned buffers are kept until their total size exceeds sizeLimit; then the least recently
 * used ones are dropped. Thread-safe.
 */
class ByteArrayPool(private val sizeLimit: Int) {

    /** Buffers by last use, the oldest first. */
    private val buffersByLastUse = LinkedList<ByteArray>()
    /** The same buffers, by size. */
    private val buffersBySize = ArrayList<ByteArray>(64)
    private var currentSize = 0

    private val bufferComparator = Comparator<ByteArray> { a, b -> a.size - b.size }

    /**
     * Returns a pooled buffer of at least len bytes, or a new one when none fits.
     */
    @Synchronized
    fun getBuf(len: Int): ByteArray {
        for (i in buffersBySize.indices) {
            val buf = buffersBySize[i]
            if (buf.size >= len) {
                currentSize -= buf.size
                buffersBySize.removeAt(i)
                buffersByLastUse.remove(buf)
                return buf
            }
        }
        return ByteArray(len)
    }

    /**
     * Gives a buffer back to the pool; null and oversized buffers are ignored.
     */
    @Synchronized
    fun returnBuf(buf: ByteArray?) {
        if (buf == null || buf.size > sizeLimit) {
            return
        }
        buffersByLastUse.add(buf)
        var pos = Collections.binarySearch(buffersBySize, buf, bufferComparator)
        if (pos < 0) {
            pos = -pos - 1
        }
        buffersBySize.add(pos, buf)
        currentSize += buf.size
        trim()
    }

    private fun trim() {
        while (currentSize > sizeLimit) {
            val buf = buffersByLastUse.removeFirst()
            buffersBySize.remove(buf)
            currentSize -= buf.size
        }
    }
}
