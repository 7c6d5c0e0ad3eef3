/*
 * Encodes a raw 16-bit mono PCM file into AAC-LC audio inside an MPEG-4 file, using MediaCodec as
 * the encoder and MediaMuxer as the container writer. Each pass of the outer loop first fills
 * every input buffer the codec frees within the timeout with the next PCM chunk. It then drains
 * every ready output buffer into the muxer. The muxer track is added and started when the codec
 * reports its output format, and the loop ends once an output buffer carries the end-of-stream
 * flag. Sample rate, bitrate and timeout live in the object's fields, so every call shares them.
 */
package com.belmerex.mbccommon.audio

import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object AudioEncoder {
    private val tag: String = AudioEncoder::class.java.getSimpleName()

    private var mimeType = "audio/mp4a-latm"
    private var bitrate = 64000
    /**
     * Used both in the codec format and in the timestamp math, so the PCM input must be sampled at
     * this rate.
     */
    private var sampleRate = 11025
    /**
     * Size of the staging array; each read asks for inputBuffer.limit() bytes, which must fit in
     * it.
     */
    private var bufferSize = 32000
    private var timeoutUs = 5000

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Throws(IOException::class)
    fun encodePcmToAac(audioAACFile: File, audioPCMFile: File) {
        val pcmInputStream = FileInputStream(audioPCMFile)
        // Removes an old file so the muxer writes a fresh container.
        if (audioAACFile.exists()) {
            audioAACFile.delete()
        }

        val muxer = MediaMuxer(audioAACFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, 1)
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)

        val mediaCodec = MediaCodec.createEncoderByType(mimeType)
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mediaCodec.start()

        val codecInputBuffers = mediaCodec.getInputBuffers()
        val codecOutputBuffers = mediaCodec.getOutputBuffers()

        val mediaBufferInfo = MediaCodec.BufferInfo()
        var codecInputDone = false
        var outputTrackIndex = 0

        var lastEncodedByteCount = 0
        var inputBytesRead: Int = 0
        var inputBufferIndex: Int = 0

        val pcmChunk = ByteArray(bufferSize)
        var presentationTimeUs = 0.0
        var outputBufferIndex = 0

        do {
            inputBufferIndex = 0
            // Keeps filling until no input buffer frees up within the timeout or end of stream has
            // been queued.
            while (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && !codecInputDone) {
                inputBufferIndex = mediaCodec.dequeueInputBuffer(timeoutUs.toLong())
                if (inputBufferIndex >= 0) {
                    val inputBuffer = codecInputBuffers[inputBufferIndex]
                    inputBuffer.clear()

                    inputBytesRead = pcmInputStream.read(pcmChunk, 0, inputBuffer.limit())
                    if (inputBytesRead == -1) {
                        // An empty buffer flagged end-of-stream makes the codec flush and later
                        // emit the output that ends the outer loop.
                        codecInputDone = true
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs.toLong(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        // The running byte total sets the next chunk's timestamp: 22050 bytes are
                        // 11025 samples, which at 11025 Hz give 1,000,000 µs.
                        lastEncodedByteCount += inputBytesRead
                        inputBuffer.put(pcmChunk, 0, inputBytesRead);
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBytesRead, presentationTimeUs.toLong(), 0);
                        // 16-bit mono PCM: two bytes per sample, timestamp in microseconds
                        presentationTimeUs = (1000000L * (lastEncodedByteCount / 2) / sampleRate).toDouble()
                    }
                }
            }

            outputBufferIndex = 0;
            while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(mediaBufferInfo, timeoutUs.toLong())
                if (outputBufferIndex >= 0) {
                    var outputBuffer = codecOutputBuffers[outputBufferIndex]
                    outputBuffer.position(mediaBufferInfo.offset)
                    outputBuffer.limit(mediaBufferInfo.offset + mediaBufferInfo.size)

                    // Codec-config data is not written as a sample; the muxer gets it from the
                    // output format passed to addTrack.
                    if (mediaBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 && mediaBufferInfo.size != 0) {
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                    } else {
                        muxer.writeSampleData(outputTrackIndex, codecOutputBuffers[outputBufferIndex], mediaBufferInfo)
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                    }
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputTrackIndex = muxer.addTrack(mediaCodec.getOutputFormat())
                    // MediaMuxer accepts writeSampleData only after start, so samples can be
                    // written only from this point on.
                    muxer.start()
                }
            }
        } while (mediaBufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        pcmInputStream.close();
        mediaCodec.stop()
        mediaCodec.release()

        // Stopping the muxer finalizes the MPEG-4 file before release frees it.
        muxer.stop();
        muxer.release();
    }
}
