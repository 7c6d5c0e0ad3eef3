/*
 * Pulls a camera's live stream over a plain TCP socket: it sends an HTTP GET for H.264, skips the
 * response header, then reads packets tagged 'A', 'V' or 'E' until the socket closes, a stop is
 * requested or a read fails. Video packets feed a native H.264 decoder that draws into the
 * client's bitmap. Audio packets go into pooled buffers on a bounded queue, and event packets go
 * to P2PEventParser. save opens raw H.264 and PCM files that the readers append to, and setLatch
 * asks the loop to close them at the next SPS frame and count down the latch. requestReconnect
 * only sets a flag that the run loop acts on.
 */
package com.belmerex.mbccommon.stream

import android.content.Context
import android.os.Build
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.decoder.H264Android
import com.belmerex.mbccommon.helpers.NetworkHelper
import com.belmerex.mbccommon.helpers.CameraRecorder
import com.belmerex.mbccommon.helpers.RecordingStorage
import com.belmerex.mbccommon.model.ByteArrayPool
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.p2p.P2PEventParser
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * getFile returns null because recordings go to the separate video and audio files that save
 * opens.
 */
class LocalStreamThread(dp2PClient: DP2PClient, private val ip: String) : StreamThread("Local Thread", dp2PClient), CameraRecorder.RecordingCallback {
    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Native decoder context from initDecoder; it is passed to every dalDecoder call and to
     * releaseDecoder.
     */
    private var decoderHandle: ByteBuffer? = null
    /**
     * Set by requestReconnect; the run loop closes and reopens the socket at the top of its next
     * pass.
     */
    private var reconnectRequested = false

    private var decoder: H264Android? = null
    private var audioFileStream: FileOutputStream? = null
    private var videoFileStream: FileOutputStream? = null
    private var audioFile: File? = null
    private var videoFile: File? = null
    /**
     * Counted down once the recording files are closed, either at an SPS frame after setLatch or
     * when run ends.
     */
    private var frameLatch: CountDownLatch? = null
    private var recordRequested = false
    /**
     * Stays false until an SPS frame arrives, so the video file starts at a sequence parameter set
     * and not mid-stream.
     */
    private var keyFrameSeen = false

    // fps stuff
    private var fps = 0
    private var frameCount = 0
    /**
     * Start of the current one-second window used for the fps average.
     */
    private var lastFpsTime: Long = 0

    /**
     * Emits once per received audio packet; run counts the emissions per second for a log line.
     */
    private val audioSubject = rx.subjects.BehaviorSubject.create<Void>()

    private val eventProcessor = P2PEventParser()

    override fun getFile(): File? {
        return null
    }

    fun getVideoFile(): File? {
        return videoFile
    }

    fun getAudioFile(): File? {
        return audioFile
    }

    /**
     * Holds at most BUFFER_COUNT filled audio buffers; once full, the oldest is handed back to the
     * pool before a new one is added.
     */
    val audioQueue = ConcurrentLinkedQueue<ByteArray>()

    /**
     * Room for BUFFER_COUNT buffers of audioBufferSize (2048) bytes.
     */
    private val bufferPool = ByteArrayPool(audioBufferSize * BUFFER_COUNT)

    fun openSocket() {
        val buffer = ByteArray(1024)
        socket = Socket()
        try {
            val serverAddr = InetSocketAddress(InetAddress.getByName(ip), NetworkHelper.cameraPort)
            // Connect and every later read time out after ten seconds; a read timeout is an
            // IOException that ends the run loop.
            socket!!.connect(serverAddr, 10000)
            socket!!.soTimeout = 10000

            inputStream = socket!!.getInputStream()
            outputStream = socket!!.getOutputStream()

            // Audio and events are requested unless the client is in VIDEO_ONLY mode.
            var audioOptions = "&audio=1&event=1"
            if (client.mode === StreamMode.VIDEO_ONLY) {
                audioOptions = "&audio=0&event=0"
            }

            val requestHeader = "GET /media.live?videocodec=h264&resolution=" + client.imageSize.key + audioOptions + " HTTP/1.1\r\n" +
                    "User-Agent: IMMP4C~1\r\n" +
                    "Host: " + ip + "\r\n" +
                    "Cache-Control: no-cache\r\n\r\n"

            outputStream!!.write(requestHeader.toByteArray())
            outputStream!!.flush()

            // read the response header up to the empty line
            var pos = 0
            // Reads one byte at a time so nothing after the blank line is consumed; it stops once
            // the last four bytes are CR LF CR LF, or at 1023 bytes, where the socket is closed.
            do {
                val s = inputStream!!.read(buffer, pos, 1)
                if (s > -1) {
                    pos += s
                    if (pos >= 1023) {
                        socket!!.close()
                        break
                    }
                } else {
                    socket!!.close()
                }
            } while (pos < 4 || buffer[pos - 4] != '\r'.toByte() || buffer[pos - 3] != '\n'.toByte() || buffer[pos - 2] != '\r'.toByte() || buffer[pos - 1] != '\n'.toByte())

            // The decoder is created per connection and sized to the client's image size, bound to
            // the bitmap initBitmap prepares; audio left from an earlier connection is dropped.
            decoder = H264Android()
            client.initBitmap()
            decoderHandle = decoder!!.initDecoder(client.imageSize.width, client.imageSize.height, client.bitmap)
            audioQueue.clear()

        } catch (e: IOException) {
            Timber.e(e, "initSocket error")
            // The closed socket makes the run loop exit at its isClosed check.
            code = StreamThread.statusFailed
            socket!!.close()
        }

    }

    fun requestReconnect() {
        reconnectRequested = true
    }

    override fun run() {
        val videoFrame = ByteArray(maxVideoFrameSize)
        val eventFrame = ByteBuffer.allocate(P2PEventParser.BUFFER_SIZE)
        val packetTypeBuffer = ByteArray(headerSize)
        val packetSizeBuffer = ByteArray(4)

        // Each audio packet maps to a 1, and one-second batches of them are logged as a count of
        // packets per second.
        val audioStats = audioSubject.map(rx.functions.Func1<Any, Int> {
            val b = 1
            b
        }).buffer(1L, TimeUnit.SECONDS).asObservable().subscribe { ints -> Timber.v("audio received per second : " + ints.size) }

        openSocket()

        lastFpsTime = System.currentTimeMillis()
        while (socket != null) {
            if (socket!!.isClosed || stopping) {
                break
            }

            // Reconnecting here, on the reading thread, keeps the socket and decoder from being
            // swapped while a packet is being read.
            if (reconnectRequested) {
                closeResources()
                openSocket()
                reconnectRequested = false
            }

            this.status = StreamThread.statusOk

            Arrays.fill(packetTypeBuffer, 0.toByte())

            if (inputStream == null || outputStream == null) {
                continue
            }

            try {
                // These headerSize (8) bytes only pick the type from byte 0; each reader then
                // reads its own length header from the stream.
                if (!readFully(inputStream!!, headerSize, packetTypeBuffer)) {
                    Timber.w("error read packet type")
                    break
                }

                Arrays.fill(packetSizeBuffer, 0.toByte())
                when (packetTypeBuffer[0]) {
                    'A'.toByte() -> readAudioPacket(packetTypeBuffer, packetSizeBuffer, bufferPool)
                    'V'.toByte() -> readVideoPacket(packetTypeBuffer, packetSizeBuffer, videoFrame)
                    'E'.toByte() -> readEventPacket(packetTypeBuffer, packetSizeBuffer, eventFrame)
                    else -> Timber.w("run wrong type : " + packetTypeBuffer[0])
                }
            } catch (e: IOException) {
                Timber.e(e)
                // The camera error text is sent with its "(%s)" placeholder removed.
                client.dp2pEvent.connectionLost.onNext(client.context.getString(R2.StringRes.camera_error_text).replace("(%s)", "", false))
                code = StreamThread.statusFailed
                break
            }

        }

        // A reconnect or failure leaves the socket and decoder to be closed here.
        closeResources()
        audioStats.unsubscribe()
        // A recording still open is closed and a waiting stop released.
        videoFileStream?.close()
        audioFileStream?.close()
        frameLatch?.countDown()
    }

    /**
     * Closes the socket and frees the native decoder; used on reconnect and when run ends. The
     * decoder is nulled, so a second call does not release it again.
     */
    private fun closeResources() {
        if (socket != null && !socket!!.isClosed) {
            try {
                socket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        if (decoder != null) {
            decoder!!.releaseDecoder(decoderHandle)
            decoder = null
        }
    }

    @Throws(IOException::class)
    fun readVideoPacket(packetTypeBuffer: ByteArray, packetSizeBuffer: ByteArray, videoFrame: ByteArray) {
        // Reads the 8-byte video header; bytes 4 to 7 hold the payload length, little-endian.
        if (readFully(inputStream!!, headerSize, packetTypeBuffer)) {
            System.arraycopy(packetTypeBuffer, 4, packetSizeBuffer, 0, 4)
            val packetSize = readLittleEndianInt(packetSizeBuffer, 0)

            // Sizes of 0 or of maxVideoFrameSize and above are logged, and the payload is
            // skipped.
            if (packetSize < maxVideoFrameSize && packetSize > 0) {
                if (readFully(inputStream!!, packetSize, videoFrame)) {
                    frameCount++
                    if (System.currentTimeMillis() - lastFpsTime >= 1000) {
                        if (fps == 0)
                            fps = frameCount
                        else
                            fps = (frameCount + fps) / 2

                        frameCount = 0
                        lastFpsTime = System.currentTimeMillis()
                    }

                    // Recording runs only while save has opened a video stream.
                    if (videoFileStream != null) {
                        if (!keyFrameSeen && isSpsNal(videoFrame)) {
                            keyFrameSeen = true
                        }

                        if (keyFrameSeen) {
                            try {
                                videoFileStream!!.write(videoFrame, 0, packetSize)
                                Timber.v("video write $packetSize")
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }

                        // After setLatch, the next SPS frame is written and then both files are
                        // closed, so a stop waits for that frame.
                        if (recordRequested && isSpsNal(videoFrame)) {
                            if (videoFileStream != null) {
                                try {
                                    videoFileStream!!.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                                videoFileStream = null
                            }
                            if (audioFileStream != null) {
                                try {
                                    audioFileStream!!.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                                audioFileStream = null
                            }

                            keyFrameSeen = false
                            if (frameLatch != null) {
                                frameLatch!!.countDown()
                                frameLatch = null
                            }
                        }
                    }

                    // Decoding is skipped while the bitmap is missing or recycled; a positive
                    // decoder result emits frameDecoded.
                    if (client.bitmap != null && !client.bitmap!!.isRecycled) {
                        if (decoder!!.dalDecoder(decoderHandle, videoFrame, packetSize, client.bitmap) > 0) {
                            client.dp2pEvent.frameDecoded.onNext(0) // decode ok
                        }
                    }
                } else {
                    Timber.w("readVideoPacket error reading packet")
                }
            } else {
                Timber.d("readVideoPacket wrong size $packetSize")
                skipPayload(packetSize)
            }
        } else {
            Timber.w("error reading video packet size")
        }
    }

    @Throws(IOException::class)
    fun readAudioPacket(packetTypeBuffer: ByteArray, packetSizeBuffer: ByteArray, byteArrayPool: ByteArrayPool) {
        // Audio packets carry only a 4-byte little-endian length after the type header.
        if (readFully(inputStream!!, 4, packetTypeBuffer)) {
            System.arraycopy(packetTypeBuffer, 0, packetSizeBuffer, 0, 4)
            val packetSize = readLittleEndianInt(packetSizeBuffer, 0)

            // Lengths from 1 to audioBufferSize (2048) are read; others are skipped.
            if (packetSize <= audioBufferSize && packetSize > 0) {
                // Every pooled buffer is audioBufferSize long whatever the packet length.
                val buf = byteArrayPool.getBuf(audioBufferSize)
                if (readFully(inputStream!!, packetSize, buf)) {
                    audioSubject.onNext(null)

                    if (audioFileStream != null) {
                        try {
                            audioFileStream!!.write(buf, 0, packetSize)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }
                    // Keeps the queue bounded when the consumer falls behind: the oldest buffer is
                    // dropped and reused.
                    if (audioQueue.size == BUFFER_COUNT) {
                        val oldBuf = audioQueue.poll()
                        bufferPool.returnBuf(oldBuf)
                    }
                    audioQueue.add(buf)
                } else {
                    Timber.w("readAudioPacket error reading packet")
                }
            } else {
                skipPayload(packetSize)
            }
        } else {
            Timber.w("error reading audio packet size")
        }
    }

    @Throws(IOException::class)
    fun readEventPacket(packetTypeBuffer: ByteArray, packetSizeBuffer: ByteArray, eventFrame: ByteBuffer) {
        if (readFully(inputStream!!, headerSize, packetTypeBuffer)) {
            // Same layout as video: the length is in bytes 4 to 7 of the 8-byte header.
            System.arraycopy(packetTypeBuffer, 4, packetSizeBuffer, 0, 4)
            val packetSize = readLittleEndianInt(packetSizeBuffer, 0)
            if (packetSize < P2PEventParser.BUFFER_SIZE && packetSize > 0) {

                // clear resets the position, but the backing array is reused as is, so parseEvents
                // is given packetSize to bound what it reads.
                eventFrame.clear()
                val eventBuffer = eventFrame.array()

                if (readFully(inputStream!!, packetSize, eventBuffer)) {
                    val frame = eventFrame.array()
                    eventProcessor.parseEvents(frame, packetSize, client.dp2pEvent)
                } else {
                    Timber.w("readEventPacket error reading packet")
                }
            } else {
                skipPayload(packetSize)
            }
        } else {
            Timber.w("error reading event packet size")
        }
    }

    /**
     * Loops because read may return fewer bytes than asked, and stops early at end of stream. The
     * result reflects only the last read call: true when it returned at least one byte, so a size
     * of 0 gives false.
     */
    fun readFully(inputStream: InputStream, size: Int, buffer: ByteArray): Boolean {
        var total = 0
        var status = 0
        while (total < size) {
            status = inputStream.read(buffer, total, size - total)
            if (status == -1)
                break
            total += status
        }

        if (total != size) {
            Timber.w("read wrong total $total size $size")
        }

        return status > 0
    }

    /**
     * Skips the payload of a packet too large for its buffer, so the next header is read in place.
     */
    private fun skipPayload(size: Int) {
        // skip may skip fewer bytes than asked, so it repeats until the payload is used up or skip
        // makes no progress; a negative size skips nothing.
        var left = size.toLong()
        while (left > 0) {
            val skipped = inputStream!!.skip(left)
            if (skipped <= 0) break
            left -= skipped
        }
    }

    /**
     * Bytes 0x10 0x27 0x00 0x00 give 0x2710 = 10000; a set top bit in the last byte gives a
     * negative Int, which the size checks reject.
     */
    fun readLittleEndianInt(bytes: ByteArray, offset: Int): Int {
        var result = bytes[offset].toInt() and 0xff
        result += (bytes[offset + 1].toInt() and 0xff) shl 8
        result += (bytes[offset + 2].toInt() and 0xff) shl 16
        result += (bytes[offset + 3].toInt() and 0xff) shl 24

        return result
    }

    /**
     * Consumers of audioQueue hand buffers back here so the pool can reuse them.
     */
    fun releaseBuffer(used: ByteArray) {
        bufferPool.returnBuf(used)
    }

    /**
     * Only acts while the thread is alive, and returns that state. It opens a raw H.264 file and,
     * on API 18 or later, a PCM file. A file that cannot be opened leaves its stream null, so that
     * track is not written.
     */
    override fun save(c: Context, baseName: String): Boolean {
        val result = isAlive
        if (result) {
            recordRequested = false
            videoFile = RecordingStorage.getH264File(c, baseName)

            try {
                videoFileStream = FileOutputStream(videoFile)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                audioFile = RecordingStorage.getPcmFile(c, baseName)
                try {
                    audioFileStream = FileOutputStream(audioFile)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        }

        return result
    }

    /**
     * Sets the latch and the stop request that readVideoPacket acts on at the next SPS frame.
     */
    override fun setLatch(latch: CountDownLatch?) {
        frameLatch = latch
        recordRequested = true
    }

    companion object {
        /**
         * 4 * 4 * 128 = 2048 bytes per audio packet at most.
         */
        var audioBufferSize = 4 * 4 * 128
            private set
        /**
         * 100 * 1024 = 102400 bytes; a video payload must be smaller than this.
         */
        var maxVideoFrameSize = 100 * 1024
            private set
        var headerSize = 8
            private set

        /**
         * Reads the NAL header byte at index 4 and is true only for type 7 (sequence parameter
         * set) with nal_ref_idc 3: 0x67 gives ref_idc 3 and type 7.
         */
        fun isSpsNal(nal: ByteArray): Boolean {
            val nalUnitHeader = com.googlecode.mp4parser.authoring.tracks.h264.H264NalUnitHeader()
            nalUnitHeader.nal_ref_idc = nal[4].toInt() shr 5 and 3
            nalUnitHeader.nal_unit_type = nal[4].toInt() and 0x1f
            return nalUnitHeader.nal_unit_type == 7 && nalUnitHeader.nal_ref_idc == 3
        }
    }
}
