package com.belmerex.mbccommon.helpers

import d.a.c
import d.aa
import d.u
import e.d
import e.l
import e.s
import java.io.IOException
import java.io.InputStream

object RequestBodyFactory {
    fun create(mediaType: u, inputStream: InputStream): aa {
        return InputStreamRequestBody(mediaType, inputStream)
    }

    class InputStreamRequestBody internal constructor(private val mediaType: u, private val inputStream: InputStream) : aa() {

        override fun a(): u {
            return mediaType
        }

        /**
         * Reports whatever available() returns, or 0 if it throws.
         */
        override fun b(): Long {
            var size: Long = 0
            try {
                size = inputStream.available().toLong()
            } catch (e: IOException) {
                // do nothing
            }

            return size
        }

        @Throws(IOException::class)
        override fun a(sink: d) {
            var source: s? = null
            try {
                // The source is closed in the finally block even when writing to the sink fails.
                source = l.a(inputStream)
                sink.a(source)
            } finally {
                c.a(source)
            }
        }
    }
}
