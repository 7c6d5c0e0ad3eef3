/*
 * Wraps the TUTK IOTC and AV SDK calls a client needs to reach a camera over P2P, as process-wide
 * state in one object. A caller initializes the IOTC and AV layers, then uses getSid to get or
 * reopen a session for a UID, which stores the sid in a SessionIndex and resets its AV and event
 * indexes. The caller then starts an AV client and an event client on that session. Every I/O
 * control goes through the synchronized sendIoCtrl, including the CGI requests framed by
 * getDeviceIpViaP2p and sendCgiCommand, and closeSession reads the busy flag that sendIoCtrl sets.
 * closeAllSessions tears down in reverse: AV client, event client, then the session.
 */
package com.belmerex.mbccommon.p2p

import com.tutk.IOTC.AVAPIs
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.St_SInfo
import app.logging.Logger
import java.nio.ByteBuffer

internal object IotcClient {

    /**
     * Set only when IOTC_Initialize2 succeeds or reports the API as already initialized;
     * deInitializeIotcApi clears it again.
     */
    private var iotcInitialized = false
    /**
     * Set before avInitialize is called, whatever that call returns, so initializeAvApi calls it
     * at most once.
     */
    private var avInitialized = false
    /**
     * True only while sendIoCtrl is inside avSendIOCtrl; closeSession reads it to decide whether
     * to wait before closing.
     */
    private var isIoctlSending = false

    private val hexDigits = "0123456789ABCDEF".toCharArray()

    val IOTYPE_USER_IPCAM_START = 0x01FF
    val IOTYPE_USER_IPCAM_STOP = 0x02FF
    val IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300
    val IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301
    val IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350
    val IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351

    private val IOTYPE_USER_IPCAM_SET_VIDEO_QUALITY = 0x0320

    /**
     * I/O control type of a CGI request
     */
    private val IOCTRL_TYPE_DEVICE_CGI_PARAM_REQ = 0x2000
    /**
     * I/O control type of a CGI response
     */
    private val IOCTRL_TYPE_DEVICE_CGI_PARAM_RES = 0x2001

    private const val IOCTRL_TYPE_2002 = 0x2002
    val IOCTRL_TYPE_2003 = 0x2003
    val IOCTRL_TYPE_2004 = 0x2004

    private const val IOTYPE_031A = 0x031A
    private const val IOTYPE_031B = 0x031B

    val magicByte: Byte = 0x8B.toByte()

    private const val ioctlCode7 = 7

    private const val flagOne = 1

    private const val flagTwo = 1

    /**
     * Size of the receive buffers used by getDeviceIpViaP2p and waitCgiCommandResult.
     */
    private val bufferSize = 1024

    private val defaultAvOption = 0

    private val avEventOption = 20

    /**
     * Account name used by both client starts; the password below is used only when the caller
     * passes null.
     */
    private val defaultUser = "admin"
    private val defaultPassword = "12345678"
    private val avClientOption = 20
    private val avInitializeMode = 0x18

    /**
     * Sequence, status, port and timeout can only be written, through the setters, while codecId,
     * flags, timestamp and frameLength are public properties.
     */
    class Options {
        private var sequence: Short = 0
        private var status: Byte = 0
        private var port = 0
        private var timeout = 0
        private val reserved = ByteArray(3)
        var codecId: Short = 0
        var flags: Byte = 0
        var timestamp = 0
        var frameLength = 0

        fun setSequence(sequence: Short) {
            this.sequence = sequence
        }

        fun setStatus(status: Byte) {
            this.status = status
        }

        fun setTimeout(timeout: Int) {
            this.timeout = timeout
        }

        fun setPort(port: Int) {
            this.port = port
        }
    }


    // I/O control types sent by DP2PClient. Video start and audio start/stop follow the SDK's numbering
    // (0x01FF, 0x0300, 0x0301); the audio thread's set-up starts the camera's audio (0x0300), as its
    // end stops it. The frame-rate and playback-request types are not named anywhere, so they take
    // the otherwise unused 0x2003 and 0x2004.
    fun getVideoStartType() = IOTYPE_USER_IPCAM_START

    /**
     * Returns the same type as getStartAudioType.
     */
    fun getAudioSettingType() = IOTYPE_USER_IPCAM_AUDIOSTART

    fun getFrameRateType() = IOCTRL_TYPE_2003

    fun getStartAudioType() = IOTYPE_USER_IPCAM_AUDIOSTART

    fun getStopAudioType() = IOTYPE_USER_IPCAM_AUDIOSTOP

    fun getPlaybackRequestType() = IOCTRL_TYPE_2004

    /**
     * Sets the three 10000 timeouts before IOTC_Initialize2 runs. An already-initialized result
     * counts as success. A failure leaves the flag false, so the next call tries again.
     */
    fun initializeIotcApi(): Boolean {
        if (!iotcInitialized) {
            val longVersion = IntArray(1)
            IOTCAPIs.IOTC_Get_Version(longVersion)
            Logger.debug("initializeIOTCAPI IOTC_Get_Version " + longVersion[0])
            Logger.debug("initializeIOTCAPI avGetAVApiVer " + Integer.toHexString(AVAPIs.avGetAVApiVer()))
            IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(10000)
            IOTCAPIs.IOTC_Setup_LANConnection_Timeout(10000)
            IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(10000)
            val ret = IOTCAPIs.IOTC_Initialize2(0)
            if (ret != IOTCAPIs.IOTC_ER_NoERROR && ret != IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED) {
                Logger.error("initializeIOTCAPI device startInitCameraStream exit $ret")
                iotcInitialized = false
            } else {
                iotcInitialized = true
            }
        }

        return iotcInitialized
    }


    fun initializeAvApi() {
        if (!avInitialized) {
            avInitialized = true
            AVAPIs.avInitialize(avInitializeMode)
        }
    }

    /**
     * Any nonzero IOTC_Session_Check result counts as not connected; unlike isSessionAlive, a
     * negative sid is passed straight to the SDK.
     */
    fun checkConnectOk(sid: Int): Boolean {
        val retSessionInfo = IOTCAPIs.IOTC_Session_Check(sid, St_SInfo())
        Logger.debug("checkConnectOK $retSessionInfo")
        return retSessionInfo == 0
    }

    /**
     * Reuses DP2PIdIndex.sid while it is non-negative and passes checkConnectOk. Otherwise it
     * takes a fresh session ID, connects it to uid and stores the connect result (a sid or a
     * negative value) back in the index. avIndex and eventIndex are reset to -1 on every
     * reconnect, so clients must be started again on the new sid.
     */
    fun getSid(uid: String, DP2PIdIndex: SessionIndex): Int {
        if (DP2PIdIndex.sid < 0 || !checkConnectOk(DP2PIdIndex.sid)) {
            if (DP2PIdIndex.sid >= 0) {
                Logger.debug("getSid session check ${DP2PIdIndex.sid}")
            }

            DP2PIdIndex.sid = IOTCAPIs.IOTC_Get_SessionID()
            DP2PIdIndex.sid =
                IOTCAPIs.IOTC_Connect_ByUID_Parallel(
                    uid,
                    DP2PIdIndex.sid
                )
            Logger.debug("getSid $uid got sid ${DP2PIdIndex.sid}")
            DP2PIdIndex.avIndex = -1
            DP2PIdIndex.eventIndex = -1

            // Only logged; -48 is still stored and returned like any other negative sid.
            if (DP2PIdIndex.sid == -48) {
                Logger.error("getSid getsessionid max session ${DP2PIdIndex.sid}")
            }
        }

        return DP2PIdIndex.sid
    }
    /**
     * Returns false without calling the SDK when sid is negative.
     */
    fun cancelConnect(sid: Int): Boolean {
        Logger.debug("cancelConnect $sid")
        if (sid >= 0) {
            IOTCAPIs.IOTC_Connect_Stop_BySID(sid)
            return true
        }
        return false
    }

    /**
     * Returns the avClientStart2 result unchanged; stopClient acts on that value only when it is
     * non-negative.
     */
    fun startClient(sid: Int, password: String?): Int {
        val resendOut = IntArray(1)
        val serviceTypeOut = IntArray(1)


        val result = AVAPIs.avClientStart2(
            sid, defaultUser, password ?: defaultPassword,
            avClientOption, serviceTypeOut, defaultAvOption, resendOut
        )
        Logger.debug("avClientStart sid $sid return $result")
        return result
    }

    /**
     * Same call as startClient, except the sixth argument is avEventOption (20) instead of
     * defaultAvOption (0); the result pairs with stopEventClient.
     */
    fun startEventClient(sid: Int, password: String?): Int {
        val resendOut = IntArray(1)
        val serviceTypeOut = IntArray(1)

        val result = AVAPIs.avClientStart2(
            sid, defaultUser, password ?: defaultPassword,
            avClientOption, serviceTypeOut, avEventOption, resendOut
        )

        Logger.debug("avEventStart sid $sid return $result")

        return result
    }

    /**
     * Declares a payload size of 8, so VB needs at least 8 bytes; a negative send result is only
     * logged.
     */
    fun setVideoQuality(avIndex: Int, VB: ByteArray) {
        val ret = sendIoCtrl(avIndex, IOTYPE_USER_IPCAM_SET_VIDEO_QUALITY, VB, 8)
        if (ret < 0) {
            Logger.error("setVideoQ failed $ret")
        }
    }

    /**
     * Clears the video, audio, local and general client buffers of one AV index, in that order.
     */
    fun cleanBuffers(avIndex: Int) {
        AVAPIs.avClientCleanVideoBuf(avIndex)
        AVAPIs.avClientCleanAudioBuf(avIndex)
        AVAPIs.avClientCleanLocalBuf(avIndex)
        AVAPIs.avClientCleanBuf(avIndex)
    }

    /**
     * Negative indexes, such as the -1 that getSid stores after a reconnect, skip both SDK calls
     * and are only logged; otherwise avSendIOCtrlExit runs before avClientStop.
     */
    fun stopClient(avIndex: Int) {
        if (avIndex >= 0) {
            AVAPIs.avSendIOCtrlExit(avIndex)
            AVAPIs.avClientStop(avIndex)
        }
        Logger.debug("avClientStop $avIndex")
    }

    fun stopEventClient(avIndex: Int) {
        if (avIndex >= 0) {
            AVAPIs.avSendIOCtrlExit(avIndex)
            AVAPIs.avClientStop(avIndex)
        }
        Logger.debug("avEventStop $avIndex")
    }

    /**
     * While a send is in progress it sleeps once for 400 ms and then closes whether or not the
     * flag has cleared. An interrupt during the sleep is printed, and the close still happens.
     */
    fun closeSession(sid: Int) {
        if (sid >= 0) {
            Logger.debug("sessionClose is currently sendio called $isIoctlSending")
            if (isIoctlSending) {
                try {
                    Thread.sleep(400)
                    Logger.debug("waited 400ms")
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                Logger.debug("sessionClose sendio still called $isIoctlSending")
            }
            IOTCAPIs.IOTC_Session_Close(sid)
        }
        Logger.debug("sessionClose $sid")
    }

    /**
     * Shares the object's monitor with sendIoCtrl, so a teardown and a send never overlap; both
     * clients are stopped before their session is closed.
     */
    @Synchronized
    fun closeAllSessions(sessionsIds: SessionIndex) {
        stopClient(sessionsIds.avIndex)
        stopEventClient(sessionsIds.eventIndex)
        closeSession(sessionsIds.sid)
    }

    /**
     * Resets only the IOTC flag; avInitialized stays set, so a later initializeAvApi will not call
     * avInitialize again.
     */
    fun deInitializeIotcApi() {
        IOTCAPIs.IOTC_DeInitialize()
        iotcInitialized = false

        Logger.debug("deInitializeIOTCAPI")
    }

    /**
     * Big-endian: 54 becomes 0x00, 0x00, 0x00, 0x36, with the most significant byte first.
     */
    fun intToBytes(i: Int): ByteArray {
        val b = byteArrayOf(0, 0, 0, 0)
        b[0] = (i shr 24 and 0xFF).toByte()
        b[1] = (i shr 16 and 0xFF).toByte()
        b[2] = (i shr 8 and 0xFF).toByte()
        b[3] = (i and 0xFF).toByte()
        return b
    }

    /**
     * Query the IP address of the device using P2P channel
     * @param sid Session ID
     * @return IP address, NULL to indicate error
     */
    fun getDeviceIpViaP2p(sid: Int): String? {
        var ret: Int
        var ip: String? = null

        val serviceType = IntArray(1)
        var buffer = ByteArray(bufferSize)

        // The request is sent at most three times; ip stays null when no answer came.
        for (attempt in 1..3) {
            // Packet layout is a 4-byte zero packet type, a 4-byte big-endian length, the query
            // text and one zero byte. The 53-byte query gives a length field of 54 (text plus the
            // zero) and a 62-byte packet.
            val infoBytes = "/param.cgi?action=list&group=Interface1.Net.IPAddress".toByteArray()
            val size = infoBytes.size
            var offset = 4
            val cmd = ByteArray(4 + size + 4 + 1)

            //Packet Type
            cmd[0] = 0
            cmd[1] = 0
            cmd[2] = 0
            cmd[3] = 0

            //Content Length
            val length = intToBytes(size + 1)

            for (i in 0..3) {
                cmd[offset++] = length[i]
            }

            //Content
            for (i in 0 until size) {
                cmd[offset++] = infoBytes[i]
            }

            // Reserved
            cmd[offset] = 0

            // A send failure ends all attempts at once with a null result.
            ret = sendIoCtrl(
                sid,
                IOCTRL_TYPE_DEVICE_CGI_PARAM_REQ,
                cmd,
                cmd.size
            )

            if (ret < 0) {
                Logger.error("getDeviceIP_via_P2P failed $ret")
                ip = null
                break
            }

            ret = AVAPIs.avRecvIOCtrl(
                sid, serviceType,
                buffer, bufferSize, 2000
            )

            val length2 = ret
            if (ret >= 0) {
                if (serviceType[0] == IOCTRL_TYPE_DEVICE_CGI_PARAM_RES) {
                    // Decodes the whole 1024-byte buffer rather than ret bytes; trailing zero
                    // bytes fall at or below 0x20 and the trim below removes them.
                    val string = String(buffer, Charsets.UTF_8)

                    // Trim whitespace and control characters from both ends
                    var startPos = 0
                    var endPos = string.length - 1
                    var hitValidChar = false

                    // Scans forward past characters at or below 0x20, then scans backward from the
                    // end. For a NUL, a space, "a=1", a newline and a NUL it keeps "a=1". If every
                    // character is at or below 0x20, startPos passes endPos and the result is
                    // empty.
                    while (startPos <= endPos) {
                        val currentChar = if (!hitValidChar) {
                            string[startPos].code
                        } else {
                            string[endPos].code
                        }

                        if (!hitValidChar) {
                            if (currentChar <= 0x20) {
                                startPos++
                            } else {
                                hitValidChar = true
                            }
                        } else {
                            if (currentChar <= 0x20) {
                                endPos--
                            } else {
                                break
                            }
                        }
                    }

                    val trimmedMessage = string.subSequence(startPos, endPos + 1).toString()

                    // Only a reply that begins with the exact key sets ip, and replace strips the
                    // key to leave the address text. Any other CGI reply leaves ip null and still
                    // ends the loop.
                    if (trimmedMessage.startsWith("Interface1.Net.IPAddress=")) {
                        ip = trimmedMessage.replace("Interface1.Net.IPAddress=", "")
                    }

                    Logger.debug("getDeviceIP_via_P2P $ip")
                } else {
                    // A response of another type goes round the loop and sends the request again.
                    continue
                }

            } else if (length2 == -20011) {
                // A receive result of -20011 is retried like an unrelated response, and it uses up
                // one of the three attempts.
                continue
            } else {
                // Any other negative receive result ends the loop with null.
                Logger.error("getDeviceIP_via_P2P avRecvIOCtrl error code $length2")
                ip = null
            }
            // Reached after a matching reply or a receive error; only the continue paths above
            // start another attempt.
            break
        }

        return ip
    }

    /**
     * Always sends a fixed 512-byte packet: a zero packet type, a little-endian length at bytes 4
     * to 7, the command text from byte 8 and zero padding after it. A command longer than 504
     * bytes makes System.arraycopy throw IndexOutOfBoundsException.
     */
    fun sendCgiCommand(sid: Int, commandString: String): Int {

        Logger.debug("sendCGICommand $commandString")

        val cmd = ByteArray(512)

        //PktType 0x0000
        cmd[0] = 0

        //Length
        val infoBytes = commandString.toByteArray()
        val length = infoBytes.size

        val temp = ByteBuffer.allocate(4).putInt(length).array()

        // ByteBuffer writes big-endian, so this reversed copy stores the least significant byte
        // first: 300 (0x12C) becomes 0x2C, 0x01, 0x00, 0x00. getDeviceIpViaP2p writes its length
        // the other way round.
        cmd[4] = temp[3]
        cmd[5] = temp[2]
        cmd[6] = temp[1]
        cmd[7] = temp[0]

        System.arraycopy(infoBytes, 0, cmd, 8, length)

        val ret = sendIoCtrl(
            sid,
            IOCTRL_TYPE_DEVICE_CGI_PARAM_REQ,
            cmd,
            cmd.size
        )

        if (ret < 0) {
            Logger.debug("sendCGICommand $commandString failed $ret")
        } else {
            Logger.debug("sendCGICommand $commandString success $ret")
        }

        return ret
    }

    /**
     * Collects CGI response chunks until one ends in a zero byte, trimming each chunk and
     * appending it to result. A zero-length receive simply retries, and responses of other I/O
     * types are skipped while the loop goes on. Any negative receive result returns what has been
     * collected so far.
     */
    fun waitCgiCommandResult(sid: Int, timeOutMs: Int = 5000): String {

        var result = ""

        val infoBytes = ByteArray(IotcClient.bufferSize)

        val ioTypes = IntArray(1)

        var receivedTerminator = false

        while (!receivedTerminator) {

            val length = AVAPIs.avRecvIOCtrl(
                sid, ioTypes,
                infoBytes, IotcClient.bufferSize, timeOutMs
            )

            if (length == 0) {
                continue
            }

            if (length > 0) {
                if (ioTypes[0] == IotcClient.IOCTRL_TYPE_DEVICE_CGI_PARAM_RES) {
                    // Only length bytes are decoded, so leftover bytes from a longer earlier chunk
                    // are left out.
                    val string = String(infoBytes, 0, length, Charsets.UTF_8)

                    // Trim whitespace and control characters from both ends
                    var startPos = 0
                    var endPos = string.length - 1
                    var hitValidChar = false

                    while (startPos <= endPos) {
                        val currentChar = if (!hitValidChar) {
                            string[startPos].code
                        } else {
                            string[endPos].code
                        }

                        if (!hitValidChar) {
                            if (currentChar <= 0x20) {
                                startPos++
                            } else {
                                hitValidChar = true
                            }
                        } else {
                            if (currentChar <= 0x20) {
                                endPos--
                            } else {
                                break
                            }
                        }
                    }

                    result += string.subSequence(startPos, endPos + 1).toString()

                    // Tests the raw last byte; the trim has already dropped that zero from the
                    // appended text.
                    receivedTerminator = infoBytes[length - 1].toInt() == 0
                }
            } else {
                return result
            }
        }

        return result
    }

    /**
     * Synchronized on the object, so sends for all sessions run one at a time. The flag brackets
     * only the SDK call, and the log decodes the whole msg array rather than size bytes.
     */
    @Synchronized
    fun sendIoCtrl(sessionId: Int, ioType: Int, msg: ByteArray, size: Int): Int {
        var ret = -1
        Logger.debug("sendIOCtrl $sessionId type $ioType msg ${String(msg)} length $size")
        isIoctlSending = true
        ret = AVAPIs.avSendIOCtrl(sessionId, ioType, msg, size)
        isIoctlSending = false

        return ret
    }

    /**
     * Verify if [sid] is okay to use.
     * @return _true_ if [sid] is alive and well.
     */
    fun isSessionAlive(sid: Int) : Boolean {
        // Unlike checkConnectOk, rejects a negative sid without calling the SDK and does not log.
        return  sid >= 0 && IOTCAPIs.IOTC_Session_Check(sid, St_SInfo()) == IOTCAPIs.IOTC_ER_NoERROR
    }
}
