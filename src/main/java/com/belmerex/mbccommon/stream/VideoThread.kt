/*
 * Runs a loop that receives video frames from DP2PClient, checks sequence continuity, and writes
 * frames to a recording file once a frame with header index 1 has arrived. Each frame is decoded
 * into client.bitmap through H264Android. Other threads steer the loop through shared fields: save
 * opens the file, setLatch asks the loop to close it and count down the latch, and requestKeyFrame
 * makes the next iteration resend video settings and rebuild the decoder. On exit the loop
 * releases the decoder, sends the audio start command and completes the frame subject.
 */
package com.belmerex.mbccommon.stream

import android.content.Context
import com.belmerex.mbccommon.decoder.H264Android
import com.belmerex.mbccommon.helpers.CameraRecorder
import com.belmerex.mbccommon.helpers.RecordingStorage
import com.belmerex.mbccommon.p2p.DP2PClient
import rx.functions.Action1
import rx.functions.Func1
import rx.subjects.BehaviorSubject
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class VideoThread(dp2PClient: DP2PClient) : StreamThread("Video Thread", dp2PClient), CameraRecorder.RecordingCallback {

    companion object {
        /**
         * The header is 0x10 = 16 bytes and the frame buffer is 100 * 1024 = 102400 bytes; both
         * are read-only from outside.
         */
        var headerSize: Int = 0x10
            private set
        var bufferSize: Int = 100 * 1024
            private set

        /**
         * For example, byte -1 gives 255, which keeps the sequence arithmetic in 0..255.
         */
        fun toUnsigned(value: Byte) = value.toInt() and 0xFF
    }

    var recordFile: File? = null
        private set

    override fun getFile(): File? = recordFile

    private var recordStream: FileOutputStream? = null

    /**
     * Set by setLatch; the run loop counts it down once the recording is closed, releasing whoever
     * waits on it.
     */
    private var stopLatch: CountDownLatch? = null

    private var frameBuffer: ByteBuffer? = null

    /**
     * true means a stop has been asked for; save clears it.
     */
    private var recordRequested: Boolean = false

    // Recording starts at the first key frame received after the file was opened.
    private var canStartRecord = false

    /**
     * Starts true, so the first iteration sends video settings and creates the decoder.
     */
    private var needsDecoder = true

    private var decoder: H264Android? = null

    private val frameSubject: BehaviorSubject<Void> = BehaviorSubject.create()

    override fun run() {
        val frameHeader = ByteArray(headerSize)
        val buffer = ByteArray(bufferSize)
        var lastIndex = 0
        var isFirstFrame = true
        // A one-element array used as an out-parameter that recvVideoFrame fills.
        val frameSize = IntArray(1)
        // Counts consecutive -20012 results and is reset when a frame is handled.
        var counter = 0

        client.sendVideoStartCommand()

        // Each frame maps to 1 and is buffered in one-second windows, so the list size is the
        // per-second count.
        val frameRateSubscription = frameSubject.map(Func1<Void, Int> { 1 }).buffer(1, TimeUnit.SECONDS).asObservable()
            .subscribe(Action1<List<Int>> { list -> Timber.v(list.size.toString() + " frame received per second") })

        // run loop
        while (!stopping) {
            code = StreamThread.statusOk
            // The stop also runs when no file is open but a latch waits, so setLatch without a
            // recording still releases its caller.
            if (recordRequested && (recordStream != null || stopLatch != null)) {
                try {
                    recordStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                recordStream = null
                canStartRecord = false
                if (stopLatch != null)
                    stopLatch!!.countDown()

                stopLatch = null
            }

            if (needsDecoder) {
                client.sendVideoSettings()
                initDecoder()
            }

            // receiving media
            code = client.recvVideoFrame(buffer, bufferSize, frameHeader, headerSize, frameSize)
            val flag = frameHeader[4]

            client.dp2pEvent.frameReceived.onNext(flag.toInt())
            // Each -20012 sleeps 20 ms; at 100 in a row the start command is resent, and at 1000
            // the thread reports not ready and ends.
            if (code == -20012) {
                counter++
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    Timber.e(e)
                    break
                }

                if (counter == 100)
                    client.sendVideoStartCommand()

                if (counter == 1000) {
                    notifyStatus(StreamThread.statusNotReady)
                    break
                }
            } else if (code == -20014) {
                Timber.d("Lost video frame number : " + frameSize[0])
            } else if (code == -20013) {
                Timber.d("Incomplete video frame number " + frameSize[0])
            } else {
                // These three codes end the loop after reporting not ready.
                if (code == -20016 || code == -20015 || code == -20010) {
                    Timber.w("run major error " + code)
                    notifyStatus(StreamThread.statusNotReady)
                    break
                }

                // Header byte 2 is the index and byte 5 the sequence number.
                val index = toUnsigned(frameHeader[2])
                val seq = toUnsigned(frameHeader[5])
                if (index == 1) {
                    lastIndex = seq
                    isFirstFrame = false
                }

                // Frames are dropped until one with index 1 arrives.
                if (isFirstFrame) {
                    counter = 0
                    continue
                }

                // counted for the frames-per-second log
                frameSubject.onNext(null)

                // a gap in the sequence waits for the next key frame
                if (index != 1 && seq != (lastIndex + 1) % 256)
                    // The current frame is still handled below; only later frames are skipped.
                    // Example: after lastIndex 255, the next seq must be (255 + 1) % 256 = 0.
                    isFirstFrame = true

                // A positive code is used as the frame length for both writing and decoding.
                if (code > 0) {
                    if (recordStream != null) {
                        if (!canStartRecord && index == 1) {
                            Timber.w("canstartrecord set to true $code")
                            canStartRecord = true
                        }

                        if (canStartRecord) {
                            try {
                                recordStream!!.write(buffer, 0, code)
                                Timber.v("video write " + code)
                            } catch (e1: IOException) {
                                e1.printStackTrace()
                            }

                        }

                    }

                    // processing media
                    if (client.bitmap != null && !client.bitmap!!.isRecycled) {
                        // decoder is set by initDecoder earlier in the loop, which runs whenever
                        // needsDecoder is true.
                        if (decoder!!.dalDecoder(frameBuffer, buffer, code, client.bitmap) > 0) {
                            client.dp2pEvent.frameDecoded.onNext(0)
                        }
                    }
                    counter = 0
                    // lastIndex advances only on frames with a positive code.
                    lastIndex = seq

                } else {
                    Timber.w("VideoThread run error " + code)
                    counter = 0
                }
            }
        }
        frameRateSubscription.unsubscribe()

        Timber.d("run stop uid " + client + ".uid")

        // cleaning: an open recording is closed and a waiting stop released
        recordStream?.close()
        stopLatch?.countDown()
        if (decoder != null) {
            decoder!!.releaseDecoder(frameBuffer)
        }
        // Audio is restarted after the video loop ends.
        client.sendStartAudio()
        frameSubject.onCompleted()
    }

    /**
     * The new decoder and buffer are built before the old ones are released, so decoder never
     * returns to null once set.
     */
    private fun initDecoder() {
        val newDecoder = H264Android()

        client.initBitmap()
        val newBuffer = newDecoder.initDecoder(client.imageSize.width, client.imageSize.height, client.bitmap)
        val prevDecoder = decoder
        decoder = newDecoder

        if (prevDecoder != null && frameBuffer != null) {
            prevDecoder.releaseDecoder(frameBuffer!!)
        }

        frameBuffer = newBuffer
        needsDecoder = false
        client.cleanVideoBuffer()
    }

    /**
     * Only sets a flag; the run loop acts on it at the start of its next iteration.
     */
    fun requestKeyFrame() {
        needsDecoder = true
    }

    /**
     * Returns false without opening a file when the thread is not running; a FileNotFoundException
     * still returns true.
     */
    override fun save(context: Context, recordName: String): Boolean {
        val isValid = isAlive
        if (isValid) {
            // Clearing the flag keeps the loop from closing the stream that is about to be opened.
            recordRequested = false
            recordFile = RecordingStorage.getH264File(context, recordName)

            try {
                recordStream = FileOutputStream(recordFile!!)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
        return isValid
    }

    /**
     * The loop closes any open stream and counts down this latch at the start of its next
     * iteration.
     */
    override fun setLatch(latch: CountDownLatch?) {
        stopLatch = latch
        recordRequested = true
    }
}
