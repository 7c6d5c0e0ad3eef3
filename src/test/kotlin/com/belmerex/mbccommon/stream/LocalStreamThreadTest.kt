package com.belmerex.mbccommon.stream

import com.belmerex.mbccommon.p2p.DP2PClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The LAN stream's reading rules (the camera's raw `/media.live` stream): packets too large for their
 * buffer are passed over in step, event lengths are big-endian, and the thread ends when it can't
 * connect or the camera resets the connection.
 */
@RunWith(RobolectricTestRunner::class)
class LocalStreamThreadTest {
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    private val savedPort = System.getProperty("camera.port")

    @After
    fun tearDown() {
        server.close()
        if (savedPort == null) System.clearProperty("camera.port") else System.setProperty("camera.port", savedPort)
    }

    private fun streamFrom(port: Int): Pair<LocalStreamThread, LinkedBlockingQueue<Float>> {
        System.setProperty("camera.port", port.toString())
        val client = DP2PClient(RuntimeEnvironment.getApplication(), "LANCAMERA", "127.0.0.1")
        val temperatures = LinkedBlockingQueue<Float>()
        client.dp2pEvent.temperature.asFlowable().subscribe { temperatures.add(it) }
        return LocalStreamThread(client, "127.0.0.1").apply { start() } to temperatures
    }

    private fun packet(type: Char, size: Int, sizeAt: Int = 12): ByteArray =
            ByteBuffer.allocate(sizeAt + 4).order(ByteOrder.LITTLE_ENDIAN).put(type.code.toByte()).putInt(sizeAt, size).array()

    @Test
    fun oversizedPacketsAreSkippedInStepAndEventLengthsReadBigEndian() {
        val (thread, temperatures) = streamFrom(server.localPort)
        val camera = server.accept()
        val input = camera.getInputStream()
        var request = ""
        while (!request.endsWith("\r\n\r\n")) request += input.read().toChar()
        val out = camera.getOutputStream()
        out.write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        out.write(packet('V', 150001)); out.write(ByteArray(150001))
        out.write(packet('A', 4001, sizeAt = 8)); out.write(ByteArray(4001))
        // an 'I' event carrying 4 bytes of data (length 00 00 00 04), then a 'T' event of 25.0
        val events = ByteBuffer.allocate(28).put(11, 4).put(16, 'T'.code.toByte())
                .putInt(20, java.lang.Float.floatToIntBits(25f).let { Integer.reverseBytes(it) }).array()
        out.write(packet('E', events.size)); out.write(events)
        out.flush()
        assertEquals(25f, temperatures.poll(20, TimeUnit.SECONDS))
        // the camera resets the connection: the thread ends
        camera.setSoLinger(true, 0)
        camera.close()
        thread.join(10000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun noCameraAnsweringEndsTheThread() {
        val port = server.localPort
        server.close()
        val (thread, _) = streamFrom(port)
        thread.join(15000)
        assertFalse(thread.isAlive)
    }
}
