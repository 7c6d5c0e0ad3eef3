/*
 * Wraps an InputStream as an OkHttp RequestBody so stream contents can be uploaded. The body
 * reports the given media type, uses the stream's available() count as its length, and copies the
 * stream into the request sink when written.
 */
package com.belmerex.mbccommon.helpers

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.Source
import okio.source
import java.io.IOException
import java.io.InputStream

object RequestBodyFactory {
    fun create(mediaType: MediaType, inputStream: InputStream): RequestBody {
        return InputStreamRequestBody(mediaType, inputStream)
    }

    class InputStreamRequestBody internal constructor(private val mediaType: MediaType, private val inputStream: InputStream) : RequestBody() {

        override fun contentType(): MediaType {
            return mediaType
        }

        /**
         * Returns whatever available() reports at call time, or 0 if it throws.
         */
        override fun contentLength(): Long {
            var size: Long = 0
            try {
                size = inputStream.available().toLong()
            } catch (e: IOException) {
                // do nothing
            }

            return size
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            var source: Source? = null
            try {
                source = inputStream.source()
                sink.writeAll(source)
            } finally {
                source?.closeQuietly()
            }
        }
    }
}
