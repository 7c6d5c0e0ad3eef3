/*
 * Pulls audio frames from the peer client on its own thread and keeps the most recent ones in a
 * bounded queue of pooled buffers. While a recording is open, it also writes each frame's bytes to
 * a raw PCM file. save opens that file only while the thread is alive, and setLatch asks the loop
 * to close it on its next pass. The loop runs until stopping is set or the client reports an
 * error, which leaves code as statusNotReady or statusRetry.
 */
package com.belmerex.mbccommon.stream

import android.content.Context
import com.belmerex.mbccommon.helpers.CameraRecorder
import com.belmerex.mbccommon.helpers.RecordingStorage
import com.belmerex.mbccommon.model.ByteArrayPool
import com.belmerex.mbccommon.p2p.DP2PClient
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Audio thread after connect cam, retrieves the audio stream
 */
class AudioThread(dp2PClient: DP2PClient) : StreamThread("Audio Thread", dp2PClient), CameraRecorder.RecordingCallback {

    protected lateinit var counterAudioReceived: rx.subjects.BehaviorSubject<Void>

    /**
     * Raw audio recorded only
     */
    private var recordFile: File? = null
    private var outputStream: FileOutputStream? = null

    /**
     * If true stop all records and files
     */
    private var stopRequested: Boolean = false

    val queue = ConcurrentLinkedQueue<ByteArray>()

    override fun getFile(): File? {
        return recordFile
    }

    override fun run() {

        /* received data buffer */
        var caches = ByteArray(audioQueueSize)
        var frameInfo = IntArray(1)
        var audioCaches = ByteArray(audioBufferSize)

        /* clear buffer */
        client.cleanAudioBuffer()

        /* clear queue */
        queue.clear()

        /* send audio start command */
        client.sendAudioCommands()

        val buffer = ByteBuffer.wrap(caches)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        counterAudioReceived = rx.subjects.BehaviorSubject.create()
       // Each read attempt emits one tick, and grouping the ticks into one-second windows makes
       // each window's size the number of attempts per second; this count is only logged.
       val countDisposable = counterAudioReceived.map { 1 }
                .buffer(1, TimeUnit.SECONDS)
                .asObservable()
                .subscribe ( { timber.log.Timber.v ("audio received per second : " + it.size ) } )
        // Runs until stopping is set true from outside.
        while (!stopping) {
            status = statusOk

            // stopRequested stays true until save clears it, so after setLatch the file stays
            // closed and later frames are not written.
            if (stopRequested) {
                if (outputStream != null) {
                    try {
                        outputStream!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    outputStream = null
                }
            }

            status = client.checkAudioBuffer()
            if (status < 0) {
                // These three codes end the loop with statusNotReady, and any other negative
                // result ends it with statusRetry.
                if (status == -20016 || status == -20015 ||
                        status == -20010) {
                    timber.log.Timber.w("run major error $status")
                    code = statusNotReady
                    break
                }

                timber.log.Timber.w("run avCheckAudioBuf() failed $status")
                code = statusRetry
                break
            }

            // Reading waits until more than three frames are buffered: a count of 3 sleeps 120 ms
            // and checks again, while a count of 4 reads one frame.
            if (status <= 3) { // count of buffered frames is too small
                try {
                    Thread.sleep(120)
                } catch (e: InterruptedException) {
                    timber.log.Timber.w("run")
                }

                continue
            }

            counterAudioReceived.onNext(null)
            // The result is taken as the byte count of the frame placed in audioCaches, and only
            // that many bytes are written and copied below.
            status = client.recvAudioFrame(
                audioCaches, audioBufferSize,
                caches, audioQueueSize, frameInfo)

            // record received audio data
            if (status > 0 ) {
                if (outputStream != null) {
                    try {
                        outputStream!!.write(audioCaches, 0, status)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                // Keeps at most BUFFER_COUNT (20) frames: when 20 are already queued, the oldest
                // is dropped and its array goes back to the pool before the new one is added.
                if (queue.size == BUFFER_COUNT) {
                    val removed = queue.poll()
                    bufferPool.returnBuf(removed)
                }

                // Each queued frame gets its own pooled array, so audioCaches can be reused for
                // the next read.
                val buffer = bufferPool.getBuf(audioBufferSize)
                System.arraycopy( audioCaches, 0, buffer, 0, status )

                queue.add( buffer );
            }

        }

        // After the loop, close any recording, stop audio on the client and hand queued buffers
        // back to the pool, each taken off the queue first.
        outputStream?.close()
        outputStream = null
        countDisposable.unsubscribe()
        client.sendStopAudio()

        if (!queue.isEmpty()) {
            // generateSequence ends at the first null from poll, so every buffer still queued goes
            // back to the pool.
            for (buffer in generateSequence { queue.poll() }) {
                bufferPool.returnBuf(buffer)
            }
        }
    }

    /**
     * Audio thread will dump raw audio data
     */
    override fun save(context: Context, recordName: String): Boolean {

        // Returns false and opens nothing when the thread is not running.
        val streaming = isAlive

        if (streaming) {
            /* opening output stream */
            stopRequested = false

            recordFile = RecordingStorage.getPcmFile(context, recordName)
            try {
                outputStream = FileOutputStream(recordFile!!)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }

        return streaming
    }

    /**
     * Passes 20480 bytes, the size of a full queue of 1024-byte frames.
     */
    private val bufferPool = ByteArrayPool(audioBufferSize * BUFFER_COUNT);

    /**
     * The latch argument is not used, and the call only asks the loop to close the recording.
     */
    override fun setLatch(latch: CountDownLatch?) {
        stopRequested = true
    }

    companion object {

        private val AUDIO_BUF_SIZE = 1024

        private val AUDIO_QUEUE_SIZE = 16

        val audioBufferSize get() = AUDIO_BUF_SIZE
        val audioQueueSize get() = AUDIO_QUEUE_SIZE
    }

    fun releaseBuffer(used: ByteArray) {
        bufferPool.returnBuf(used);
    }
}
