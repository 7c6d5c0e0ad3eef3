/*
 * Runs a one-way audio talk session to a doorbell over the TUTK IOTC and AV APIs. startTalk must
 * come first: it takes a free channel on the session, asks the doorbell to start its speaker on
 * that channel with an IO control message, then starts an AV server on it and keeps the returned
 * index. sendAudio pushes encoded frames only while that index is set and the context is not
 * stopped. stopTalk stops the AV server and sends the matching speaker-stop message carrying the
 * saved channel.
 */
package com.belmerex.mbccommon.helpers

import android.util.Log
import com.belmerex.mbccommon.p2p.IotcClient
import com.tutk.IOTC.AVAPIs
import com.tutk.IOTC.IOTCAPIs
import java.nio.ByteBuffer

class AudioTalkContext {

    /**
     * Channel saved for the speaker-stop payload in stopTalk; -1 means none is open.
     */
    private var channel = -1
    /**
     * Index returned by avServStart; sendAudio refuses to send while it is -1.
     */
    private var avIndex = -1
    /**
     * Set at the start of stopTalk and cleared again only when the speaker-stop message succeeds.
     */
    private var stopped = false

    /**
     * Returns the channel number on success, or -1 if the speaker start or the AV server start
     * fails; sessionId supplies the channel and AV server, while doorBellSessionId receives the
     * control message.
     */
    fun startTalk(sessionId: Int, doorBellSessionId: Int, timeout: Int): Int {
        val channel = IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId)

        // Start speaking on doorbell
        var buffer = ByteArray(8)
        // ByteBuffer writes big-endian, so copying its bytes in reverse stores the channel
        // little-endian, e.g. channel 2 becomes 02 00 00 00.
        var hex = ByteBuffer.allocate(4).putInt(channel).array()
        buffer[0] = hex[3]
        buffer[1] = hex[2]
        buffer[2] = hex[1]
        buffer[3] = hex[0]
        // Second 4 bytes are 0
        val result = IotcClient.sendIoCtrl(doorBellSessionId, IotcClient.IOTYPE_USER_IPCAM_SPEAKERSTART, buffer, buffer.size)

        if (result < 0) {
            Log.e("DP2PContext", "IOTYPE_USER_IPCAM_SPEAKERSTART failed[$result]\n")
            return -1
        }

        val serviceType: Long = 0
        val avServerStart = AVAPIs.avServStart(sessionId, null, null, timeout, serviceType.toInt(), channel)
        this.avIndex = avServerStart

        if (avServerStart < 0) {
            Log.e("DP2PContext", "avServStart failed[$avServerStart]\n")
            return -1
        }

        // Saved only after both steps succeed, so a failed start leaves the previous value.
        this.channel = channel

        return channel

    }

    /**
     * Returns true only when avSendAudioData reports success; returns false when not started,
     * stopped or the send fails.
     */
    fun sendAudio(adpcmData: ByteArray): Boolean {
        if (!stopped && avIndex != -1) {
            val options = IotcClient.Options()
            options.codecId = IotcClient.magicByte.toShort()
            options.flags = 31.toByte()
            options.timestamp = System.nanoTime().toInt()
            options.frameLength = 64

            // Frame info: codec, flags, data length and timestamp, little endian
            val frameInfo = ByteArray(16)
            frameInfo[0] = IotcClient.magicByte
            frameInfo[2] = 31
            // Same byte reversal as the channel, e.g. a 160-byte buffer puts A0 00 00 00 in bytes
            // 8 to 11.
            val length = ByteBuffer.allocate(4).putInt(adpcmData.size).array()
            frameInfo[8] = length[3]
            frameInfo[9] = length[2]
            frameInfo[10] = length[1]
            frameInfo[11] = length[0]
            // nanoTime is cut to its low 32 bits here, so the value wraps around.
            val timestamp = ByteBuffer.allocate(4).putInt(System.nanoTime().toInt()).array()
            frameInfo[12] = timestamp[3]
            frameInfo[13] = timestamp[2]
            frameInfo[14] = timestamp[1]
            frameInfo[15] = timestamp[0]
            val result = AVAPIs.avSendAudioData(avIndex, adpcmData, adpcmData.size, frameInfo, frameInfo.size)

            if (result < 0) {
                Log.e("DP2PClientContext", "avSendAudioData fail,error code:[$result]")
            } else
                return true
        }
        return false
    }

    /**
     * Returns true only if the speaker-stop message is accepted, which also resets channel and
     * stopped so the context can start again; a second call while stopped returns false without
     * any calls.
     */
    fun stopTalk(sessionId: Int): Boolean {
        if (!stopped) {
            stopped = true
            AVAPIs.avServStop(avIndex)
            avIndex = -1
            val buffer = ByteArray(8)
            val channel = ByteBuffer.allocate(4).putInt(this.channel).array()
            buffer[0] = channel[3]
            buffer[1] = channel[2]
            buffer[2] = channel[1]
            buffer[3] = channel[0]
            // Second 4 bytes are 0

            val returnValue = IotcClient.sendIoCtrl(sessionId, IotcClient.IOTYPE_USER_IPCAM_SPEAKERSTOP, buffer, buffer.size)

            if (returnValue < 0) {
                // On failure stopped stays true and the channel is kept, so further calls return
                // false.
                timber.log.Timber.d(tag, "avTalkStop IOTYPE_USER_IPCAM_SPEAKERSTOP failed $returnValue")
            } else {
                this.channel = -1
                stopped = false
                return true
            }
        }

        return false
    }

    companion object {
        private val tag = AudioTalkContext::class.java.simpleName
    }

}
