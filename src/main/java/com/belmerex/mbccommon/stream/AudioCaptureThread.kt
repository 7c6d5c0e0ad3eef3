/*
 * Records mono 16-bit PCM from the microphone at 11025 Hz and forwards it to a DP2PClient upload
 * connection in 256-byte chunks on its own thread. The constructor already creates the AudioRecord
 * and starts recording. run opens the upload and loops over reads until stopCapture clears the
 * flag, then closes the upload and stops and releases the recorder. The client is held weakly, so
 * each send and close is skipped once it is gone.
 */
package com.belmerex.mbccommon.stream

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.belmerex.mbccommon.p2p.DP2PClient
import java.lang.ref.WeakReference

class AudioCaptureThread(client: DP2PClient) : Thread() {

    lateinit var pcmBuffer: ByteArray
    private var recorder: AudioRecord? = null
    private var capturing: Boolean = false
    private val client: WeakReference<DP2PClient>
    private var bufferSize: Int = 0

    init {
        this.client = WeakReference(client)
        initRecorder()
    }

    override fun run() {
        if (client.get() != null) {
            client.get()!!.openUploadConnection()
            captureLoop()
        }
    }

    fun initRecorder() {
        // Four times the platform minimum, so a single read can return many chunks' worth of
        // samples.
        bufferSize = 4 * AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding)
        pcmBuffer = ByteArray(bufferSize)

        recorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioEncoding, bufferSize)

        recorder!!.startRecording()
        capturing = true
    }

    fun captureLoop() {
        // split buffer in chunks
        val chunk = ByteArray(256)
        while (capturing) {
            val bufferReadResult = recorder!!.read(pcmBuffer, 0, bufferSize)
            var read = 0
            while (read < bufferReadResult) {
                // Checked per chunk, so a stop takes effect in the middle of a large read.
                if (!capturing) break

                // The last chunk of a read is shorter: a 1000-byte read is sent as 256, 256, 256
                // and 232 bytes.
                val size = if (read + 256 > bufferReadResult) bufferReadResult - read else 256
                System.arraycopy(pcmBuffer, read, chunk, 0, size)
                if (client.get() != null) {
                    // The same chunk array is reused for every send; size says how many of its
                    // bytes are valid.
                    client.get()!!.sendAudioData(size, chunk)
                }
                read += size
            }
        }

        if (client.get() != null) {
            client.get()!!.closeUpload()
        }

        recorder!!.stop()
        recorder!!.release()
        recorder = null

    }

    fun stopCapture() {
        capturing = false
    }

    companion object {
        // the sample rate expressed in Hertz
        private var sampleRate = 11025

        // the configuration of the audio channels
        private var channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO

        // the format in which the audio data is to be returned
        private var audioEncoding = AudioFormat.ENCODING_PCM_16BIT
    }
}
