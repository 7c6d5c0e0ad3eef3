/*
 * Keeps one camera link, reached either through a LAN address over HTTP via CameraHttpClient or
 * through an IOTC SDK session whose ids live in sessionIndex. connect() picks the route on a
 * background task and sets status. startStreams then runs a StreamWorker thread, which starts
 * either one LocalStreamThread or separate video, audio and event threads, watches them, and
 * restarts them until told to stop. Viewers are counted by registerWatcher and unregisterWatcher.
 * When the count reaches zero, streams stop and the session is closed STOP_DELAY_SECONDS later
 * unless a viewer returns. Settings, commands and talk-back audio go over HTTP when IP is
 * non-empty, and otherwise as CGI commands or IO controls on sessionIndex.avIndex.
 */
package com.belmerex.mbccommon.p2p

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Pair
import com.belmerex.core.util.executeParallel
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.event.PlayerState
import com.belmerex.mbccommon.helpers.AudioTalkContext
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.CameraRecorder
import com.belmerex.mbccommon.helpers.KeyValueParser
import com.belmerex.mbccommon.helpers.NetworkHelper
import com.belmerex.mbccommon.helpers.VideoRecorder
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.stream.AudioThread
import com.belmerex.mbccommon.stream.EventThread
import com.belmerex.mbccommon.stream.LocalStreamThread
import com.belmerex.mbccommon.stream.StreamMode
import com.belmerex.mbccommon.stream.StreamThread
import com.belmerex.mbccommon.stream.VideoThread
import com.belmerex.mbccommon.view.CameraView
import com.tutk.IOTC.AVAPIs
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.St_SInfo
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import timber.log.Timber
import io.realm.Realm
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Building an instance with a non-blank uid loads the stored password and registers the instance
 * in ClientRegistry under that uid. A blank uid skips both and only logs a warning.
 */
class DP2PClient(val context: Context, val uid: String = "",lanIp: String = "", mode: StreamMode = StreamMode.ALL) {
    /**
     * A non-empty lanIp makes IP return it and sends connect() down the LAN branch. connect()
     * clears it when the firmware check fails, so the retry takes the IOTC route.
     */
    var lanIp: String = lanIp
        set(value) {
            field = value
        }

    /**
     * With ALL, the worker runs audio and talk threads beside video and checks all three. Any
     * other mode runs and checks video only.
     */
    var mode: StreamMode = mode
        private set

    /**
     * States are compared by code, so CONNECTED, STREAMING and PAUSED (2 to 4) all count as
     * connected. FAIL_TO_CONNECT (-1) ranks below NOT_CONNECTED.
     */
    var status = ConnectionStatus.STATUS_NOT_CONNECTED
        private set

    /**
     * Frame target sized from imageSize. initBitmap replaces it with a new one and never recycles
     * the old one.
     */
    var bitmap: Bitmap? = null
        private set

    /**
     * setImageSizeInner mirrors this value into byte 4 of mVideoQuality.
     */
    var imageSize = CameraView.ImageSize.SIZE_VGA
        private set

    /**
     * Used by ConnectTask and by startClient and startEventClient in reset(). init fills it from
     * the stored camera only when that password is non-blank.
     */
    var password: String = ""

    /**
     * Playback audio comes from whichever source exists: the IOTC audio thread's queue first, then
     * the LAN stream thread's audioQueue, and otherwise null. StreamWorker clears audioThread
     * after each pass, so the value can change between reads.
     */
    val frameQueue: ConcurrentLinkedQueue<ByteArray>?
        get() {
            return if (audioThread != null) {
                audioThread?.queue
            } else if (streamThread != null) {
                streamThread?.audioQueue
            } else {
                null
            }
        }

    val isConnected: Boolean
        get() = status.code >= ConnectionStatus.STATUS_CONNECTED.code

    /**
     * Example: with lanIp empty and a P2P or relay session, remoteIp is "", so IP is "" and every
     * route check picks the IOTC session.
     */
    val IP: String
        get() = if (hasLanIp()) lanIp else remoteIp

    /**
     * Read without an initialization check everywhere except getSetting, so it must be set before
     * connecting, streaming or switching the light.
     */
    lateinit var dp2pEvent: PlayerState
    private var videoThread: VideoThread? = null
    private var audioThread: AudioThread? = null
    private var talkThread: EventThread? = null
    private var streamThread: LocalStreamThread? = null
    private var streamWorker: StreamWorker? = null
    private var connectTask: ConnectTask? = null
    /**
     * Streams stop only when this reaches zero. Each registerWatcher must be matched by one
     * unregisterWatcher.
     */
    private var watcherCount = 0
    /**
     * Filled by querySession once a ConnectTask ends. It stays null before then, and
     * getConnectionInfo then returns "".
     */
    private var sessionInfo: St_SInfo? = null
    /**
     * Pending delayed disconnect scheduled by stop(). addWatcher cancels it.
     */
    private var timerSubscription: Subscription? = null
    /**
     * connecting is true only while startConnect waits in getSid. cancelConnect sets cancelled
     * only in that window, and startConnect then closes the session it just got.
     */
    private var connecting = false
    private var cancelled = false
    /**
     * recording is true only when the recorder reported a start. stopRecording reads it to decide
     * whether to end anything.
     */
    private var recording = false
    private var recordStartTime: Long = 0
    /**
     * Set only on the LAN route, between openUploadConnection and closeUpload.
     */
    private var uploadStream: OutputStream? = null
    private var sckt: Socket? = null
    /**
     * Talk-back sender for the IOTC route, created by openUploadConnection and dropped by
     * closeUpload.
     */
    private var sender: AudioTalkContext? = null
    /**
     * Holds sid, avIndex and eventIndex for the IOTC session. ConnectTask and getSid fill it,
     * disconnectNow resets it, and each AVAPIs or IotcClient call here reads it.
     */
    private val sessionIndex = SessionIndex()
    /**
     * remoteIp is non-empty only after a LAN-mode session, and it then makes hasRemoteAddress
     * true. trimmedRemoteIp keeps the last decoded address whatever the mode.
     */
    private var remoteIp: String = ""
    private var trimmedRemoteIp = ""
    /**
     * Eight-byte payload of the video quality and video start commands. Only byte 4 is written in
     * this class.
     */
    private var mVideoQuality = ByteArray(8)
    /**
     * Sent with the audio setting command. None of its eight bytes are written in this class.
     */
    private var mFrameRate = ByteArray(8)
    /**
     * Two-byte payload shared by the short IO controls (audio start and stop, playback, and the
     * one sent by sendAudioCommands).
     */
    private var buf = ByteArray(2)

    /**
     * Checks IP, which falls back to remoteIp, not lanIp alone. connect() evaluates it inside a
     * background task.
     */
    val isLanIpValid: Boolean
        get() = CameraHttpClient.checkFirmwareReachable(IP)


    /**
     * True when IP is non-empty, from a LAN address or a LAN-mode remoteIp. Every method here uses
     * it to choose between the HTTP route and the IOTC session route.
     */
    fun hasRemoteAddress(): Boolean {
        return !TextUtils.isEmpty(IP)
    }

    fun hasLanIp(): Boolean {
        return !TextUtils.isEmpty(lanIp)
    }

    /**
     * Registration runs inside the Realm use block, so it happens whether or not a camera is
     * found, and the Realm instance is closed afterwards.
     */
    init {
        context.getAppComponent().inject(this)
        if (uid.isNotBlank()) {
            Realm.getDefaultInstance().use {
                val camera = Babycamera.findCameraWithUid(it, uid)
                if (camera != null) {
                    val pwd = camera.password
                    if (!pwd.isNullOrBlank()) {
                        password = camera.password
                    }
                }
                ClientRegistry.registerClient(uid, this)
            }
        } else {
            Timber.w("error no camera found with this uid $uid)")
        }
    }

    /**
     * Both branches allocate a new ARGB_8888 bitmap at the current imageSize and differ only in
     * their log line, so call this again after the size changes.
     */
    fun initBitmap() {
        bitmap?.let { oldBitmap ->
            if (!oldBitmap.isRecycled) {
                // The replacement is published and the old bitmap is left to the garbage collector,
                // since the UI thread may still draw or copy it. An already recycled bitmap is
                // simply replaced.
                bitmap = Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888)
                Timber.d("initBitmap scaledBitmap " + imageSize)
                return
            }
        }
        bitmap = Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888)
        Timber.d("initBitmap createBitmap " + imageSize)
    }

    /**
     * Returns the session id, or SessionIndex.UNSET after a cancel. An existing sid that
     * IotcClient.checkConnectOk still accepts is reused, so repeated calls don't open a second
     * session.
     */
    fun startConnect(): Int {
        if (sessionIndex.sid < 0 || !IotcClient.checkConnectOk(sessionIndex.sid)) {
            connecting = true
            // The camera list checks cameras before any ConnectTask ran, and the SDK hands out no
            // session before it is initialized.
            IotcClient.initializeIotcApi()
            if(sessionIndex.sid < 0) Timber.d("startConnect new for $uid")
            else Timber.d("startConnect for ${sessionIndex.sid}")
            IotcClient.getSid(uid, sessionIndex)
            Timber.d("startConnect end for ${sessionIndex.sid}")
            connecting = false
        }
        // A cancel arriving during getSid closes the session just obtained and reports UNSET.
        // Clearing the flag lets the next call try again.
        if (cancelled) {
            IotcClient.closeSession(sessionIndex.sid)
            sessionIndex.sid = SessionIndex.UNSET
            cancelled = false
        }

        return sessionIndex.sid
    }

    /**
     * Effective only while startConnect is inside getSid, otherwise it only logs. The SDK cancel
     * receives the sid as it stands at that moment.
     */
    fun cancelConnect() {
        if (connecting) {
            Timber.d("cancelConnect will be cancelled for $uid ${sessionIndex.sid}")
            cancelled = true
            IotcClient.cancelConnect(sessionIndex.sid)
        } else {
            Timber.d("cancelConnect connection not started for $uid ${sessionIndex.sid}")
        }
    }

    /**
     * With be true, the caller waits on the task via get(). For the IOTC task, onPostExecute still
     * runs later on the main thread, so status and streams may not be updated yet when connect
     * returns.
     */
    fun connect(be : Boolean = false, startStream : Boolean = true) {
        if(!isConnected) {
            var task : AsyncTask<*,*,*>? = null
            Timber.d("connect sid:"+ sessionIndex.sid);
            if (!hasLanIp()) {
                if (status.code <= ConnectionStatus.STATUS_CONNECTED.code) {
                    // CONNECTING is set before the task runs. onConnectFinished replaces it with
                    // ConnectTask's status when that task set one.
                    status = ConnectionStatus.STATUS_CONNECTING
                    connectTask = object : ConnectTask(context, uid, password, sessionIndex, dp2pEvent) {
                        override fun onPostExecute(result: Boolean) {
                            onConnectFinished(result)
                        }

                        private fun onConnectFinished(connected: Boolean) {
                            if (connectTask!!.status != null) {
                                this@DP2PClient.status = connectTask!!.status!!
                            }
                            // Runs even on failure. For a LAN-mode session it fills remoteIp,
                            // which then makes hasRemoteAddress true and moves streams and
                            // commands to HTTP.
                            querySession()
                            Timber.d((if (connected) "" else "not") + " connected to " + uid + " with ip:" + remoteIp + " sid:" + sessionIndex.sid)
                            if (connected) {
                                // startStreams itself requires a connected status, so a
                                // ConnectTask that left status below CONNECTED starts nothing
                                // here.
                                if(startStream) {
                                    startStreams()
                                }
                                postConnectEvent();
                            }
                        }
                    }
                    task = connectTask!!.executeParallel()
                } else {
                    Timber.w("connect already connected")
                    postConnectEvent();
                }
            }
            else {
                status = ConnectionStatus.STATUS_CONNECTING
                // Trace: if the firmware check on IP passes, status jumps to CONNECTED with no
                // IOTC session. If it fails, lanIp is cleared and connect recurses with be=true,
                // so this background thread waits for the IOTC attempt. Status is still CONNECTING
                // (1), which passes the <= CONNECTED check there.
                task = object: AsyncTask<Void, Void , Void>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        if(isLanIpValid) {
                            this@DP2PClient.status = ConnectionStatus.STATUS_CONNECTED
                            if(startStream) {
                                startStreams()
                            }
                            postConnectEvent();
                        }
                        else {
                            lanIp = ""
                            connect(true,startStream)
                        }
                        return null
                    }
                }.executeParallel()
            }
            if(be && task != null) {
                try {
                    // get() wraps failures from doInBackground in ExecutionException. All three
                    // exceptions are only logged, so connect never throws from here.
                    task!!.get()
                } catch (e: InterruptedException) {
                    Timber.e(e)
                } catch (e: ExecutionException) {
                    Timber.e(e)
                } catch (e: CancellationException) {
                    Timber.e(e)
                }

            }
        }
    }

    /**
     * Emits 0 on dp2pEvent.connected. connect() calls it only after a successful connection or LAN
     * check, never on failure.
     */
    fun postConnectEvent() {
        dp2pEvent.connected.onNext(0)
    }

    /**
     * Byte 4 of mVideoQuality becomes 1 for SIZE_VGA and 0 for any other size. Nothing is sent
     * here; sendVideoSettings and sendVideoStartCommand carry the payload.
     */
    private fun setImageSizeInner(imageSize : CameraView.ImageSize) {
        this.imageSize = imageSize
        if (this.imageSize === CameraView.ImageSize.SIZE_VGA) {
            mVideoQuality[4] = 0x01
        } else {
            mVideoQuality[4] = 0x00
        }
    }

    fun sendVideoSettings() {
        IotcClient.setVideoQuality(sessionIndex.avIndex, mVideoQuality)
    }

    /**
     * Takes effect only while STREAMING. On the LAN route the stream thread is restarted or asked
     * to reconnect. On the IOTC route a key frame is requested from the video thread.
     */
    fun setImageSize(imageSize: CameraView.ImageSize) {
        setImageSizeInner(imageSize)
        if (status == ConnectionStatus.STATUS_STREAMING) {
            if(hasRemoteAddress()) {
                if(streamThread == null || !streamThread!!.isAlive) {
                    startStreams()
                }
                else {
                    streamThread?.requestReconnect()
                }
            }
            else {
                videoThread?.requestKeyFrame()
            }
        }
    }

    /**
     * Requires a connected status. A live worker that was asked to stop is revived with cancelStop
     * instead of getting a second worker. STREAMING is set only when a new worker starts.
     */
    fun startStreams() {
        Timber.d("startStreams status " + status.name)
        if(status.code >= ConnectionStatus.STATUS_CONNECTED.code) {
            if (streamWorker == null || !streamWorker!!.isAlive) {
                streamWorker = StreamWorker()
                streamWorker!!.start()
                status = ConnectionStatus.STATUS_STREAMING
            } else {
                streamWorker!!.cancelStop()
            }
        }
    }


    /**
     * Closes the sessions, then opens a new sid and restarts the av and event clients on the
     * caller's thread. checkThread calls it after a not-ready error, and the worker's next pass
     * starts fresh threads on the new indexes.
     */
    fun reset() {
        Timber.d("reset")
        disconnectNow()
        IotcClient.getSid(uid, sessionIndex)
        sessionIndex.avIndex = IotcClient.startClient(sessionIndex.sid, password)
        sessionIndex.eventIndex = IotcClient.startEventClient(sessionIndex.sid, password)
    }

    /**
     * Ignored while watchers remain. requestStop only flags the threads, and the worker's loop
     * ends once the current pass returns.
     */
    fun stopStreams() {
        if (streamWorker != null ) {
            if (watcherCount == 0) {
                Timber.d("stopStreams")
                streamWorker!!.requestStop()
            }
        }
    }

    /**
     * Leaves status untouched. scheduleDisconnect and restartConnection set it themselves
     * afterwards.
     */
    fun disconnectNow() {
        Timber.d("disconnectNow")
        IotcClient.closeAllSessions(sessionIndex)
        sessionIndex.reset()
    }

    /**
     * Streams stop at once, but the session closes only STOP_DELAY_SECONDS (15 s) later, so a
     * registerWatcher in that window keeps it open.
     */
    fun stop() {
        stopStreams()
        scheduleDisconnect()
    }

    private fun scheduleDisconnect() {
        // Observable.timer without a scheduler fires on RxJava's computation scheduler, so
        // disconnectNow and the status change run off the caller's thread.
        timerSubscription = Observable.timer(STOP_DELAY_SECONDS, TimeUnit.SECONDS).subscribe(object : Action1<Long> {
            override fun call(aLong : Long?) {
                disconnectNow()
                status = ConnectionStatus.STATUS_NOT_CONNECTED
            }
        })
    }

    /**
     * Does nothing when no disconnect is pending.
     */
    private fun cancelDisconnect() {
        timerSubscription?.unsubscribe()
        timerSubscription = null
    }

    /**
     * The caller in connect ignores the returned SDK code. RemoteIP is decoded as UTF-8, and
     * leading or trailing NULs and whitespace are trimmed. P2P and relay clear remoteIp, LAN sets
     * it, and any other mode leaves the previous value.
     */
    private fun querySession(): Int {
        sessionInfo = St_SInfo()
        val ret = IOTCAPIs.IOTC_Session_Check(sessionIndex.sid, sessionInfo!!)
        trimmedRemoteIp = String(sessionInfo!!.RemoteIP).trim({ it <= ' ' })
        if (sessionInfo!!.Mode == TYPE_P2P.toByte()) {
            remoteIp = ""
        } else if (sessionInfo!!.Mode == TYPE_RELAY.toByte()) {
            remoteIp = ""
        } else if (sessionInfo!!.Mode == TYPE_LAN.toByte()) {
            remoteIp = trimmedRemoteIp
        }

        return ret
    }

    /**
     * Example: a LAN session gives "CONNECTION_TYPE_LAN(2), " followed by its address, and a P2P
     * session gives "CONNECTION_TYPE_P2P(0), ". The LAN branch also copies trimmedRemoteIp into
     * remoteIp.
     */
    fun getConnectionInfo(): String {
        val sb = StringBuilder()
        if (sessionInfo != null) {
            var mode: String
            val ip: String
            if (sessionInfo!!.Mode == TYPE_P2P.toByte()) {
                mode = "CONNECTION_TYPE_P2P"
                ip = ""
            } else if (sessionInfo!!.Mode == TYPE_RELAY.toByte()) {
                mode = "CONNECTION_TYPE_RELAY"
                ip = ""
            } else if (sessionInfo!!.Mode == TYPE_LAN.toByte()) {
                mode = "CONNECTION_TYPE_LAN"
                remoteIp = trimmedRemoteIp
                ip = remoteIp
            } else {
                mode = "Unknown"
                ip = ""
            }
            sb.append(mode).append("(").append(sessionInfo!!.Mode).append(")")
                    .append(", ")
                    .append(ip)
        }
        return sb.toString()
    }

    /**
     * The route follows hasRemoteAddress: the LAN stream thread via VideoRecorder, or the IOTC
     * video and audio threads via CameraRecorder. The start time is stamped even when the recorder
     * did not start.
     */
    @Synchronized
    fun startRecording(context: Context) {
        if (hasRemoteAddress()) {
            recording = VideoRecorder.startRecording(context, streamThread)
        } else {
            recording = CameraRecorder.startRecording(context, videoThread, audioThread)
        }
        recordStartTime = System.currentTimeMillis()
    }

    @Synchronized
    fun stopRecording(activity: Activity) {
        // Recording ends only if startRecording actually started it. The end step runs in the
        // background with the start time recorded there.
        if (recording) {
            recording = false
            object : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void): Void? {
                    if (hasRemoteAddress()) {
                        VideoRecorder.endRecord(activity, streamThread, recordStartTime)
                    } else {
                        CameraRecorder.endRecord(activity, videoThread, audioThread, recordStartTime)
                    }
                    return null
                }
            }.executeParallel()
        }
    }

    /**
     * Works on the caller's thread. On the session route it sends a CGI command, then reads
     * replies with 5000 as each wait's limit, skipping replies that don't start with key, up to
     * three extra times. Example: key "k" with replies "x=1" then "k=2" returns the value parsed
     * from "k=2". On any failure it returns "".
     */
    fun getSetting(key: String): String {
        val cmd = CameraHttpClient.buildParamList(key)
        var res: String? = null
        // Stays 0 on the HTTP route, so only res decides success there.
        var code = 0
        if (hasRemoteAddress()) {
            try {
                res = CameraHttpClient.fetchBody(IP, cmd)
            } catch (e: IOException) {
                Timber.e(e)
            }

        } else {
            code = IotcClient.sendCgiCommand(sessionIndex.avIndex, cmd)
            res = IotcClient.waitCgiCommandResult(sessionIndex.avIndex, 5000)
            var i = 0
            while (i < 3 && code >= 0 && !res!!.startsWith(key)) {
                res = IotcClient.waitCgiCommandResult(sessionIndex.avIndex, 5000)
                Timber.d("getSetting wait $i")
                i++
            }
            if (TextUtils.isEmpty(res) || !res!!.startsWith(key)) {
                res = null
            } else {
                Timber.d("getSetting $res")
            }
        }
        // The night light's state, when read, is reported like a switch (see LightStateListener).
        if (code >= 0 && !res.isNullOrEmpty() && ::dp2pEvent.isInitialized && key == context.getString(R.string.key_nightlight_enabled)) {
            dp2pEvent.lightState.onNext(KeyValueParser.extractValue(res) == "1")
        }
        // A negative send code, a null or empty reply, or a reply for another key all end here as
        // "".
        return if (code >= 0 && !res.isNullOrEmpty()) {
            KeyValueParser.extractValue(res)
        } else {
            Timber.w("getSetting error while getting settings for $key code $code")
            ""
        }
    }

    /**
     * Runs getSetting on a parallel AsyncTask and reports on the main thread. Any empty value,
     * including a failed read, goes to onFailure with code 0. cmd is built only as the command
     * string given to the listener.
     */
    fun getSettingAsync(key: String, listener : P2PEventListener?) {
        val cmd = CameraHttpClient.buildParamList(key)
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params : Void?): String {
                return getSetting(key);
            }

            override fun onPostExecute(result: String) {
                onResult(result)
            }

            private fun onResult(result: String) {
                if (listener != null) {
                    if (TextUtils.isEmpty(result)) {
                        listener.onFailure(cmd, 0, result)
                    } else {
                        listener.onSuccess(cmd, result)
                    }
                }
            }
        }.executeParallel()
    }

    /**
     * These command wrappers all go through sendCommand, so they follow its route choice and its
     * callback rules.
     */
    fun playMP3(listener: P2PEventListener? = null) {
        sendCommand(CameraHttpClient.playMp3Path, listener)
    }

    fun stopMp3(listener: P2PEventListener?) {
        sendCommand(CameraHttpClient.stopMp3Path, listener)
    }

    /**
     * Wrapped so that a non-empty reply publishes the new light state before the caller's listener
     * runs.
     */
    fun turnLightOn(listener: P2PEventListener?) {
        sendCommand(CameraHttpClient.lightOnPath, LightStateListener(true, listener))
    }

    fun turnLightOff(listener: P2PEventListener?) {
        sendCommand(CameraHttpClient.lightOffPath, LightStateListener(false, listener))
    }

    /**
     * Reports the night light's state on dp2pEvent.lightState once the camera has answered a
     * switch, then hands the result on.
     */
    private inner class LightStateListener(private val on: Boolean, private val listener: P2PEventListener?) : P2PEventListener {
        /**
         * An empty reply still reaches the caller's onSuccess, but lightState is left unchanged.
         */
        override fun onSuccess(command: String?, response: String?) {
            if (!response.isNullOrEmpty()) {
                dp2pEvent.lightState.onNext(on)
            }
            listener?.onSuccess(command, response)
        }

        override fun onFailure(command: String?, code: Int, message: String?) {
            listener?.onFailure(command, code, message)
        }
    }

    fun factoryResetCamera(listener: P2PEventListener? = null) {
        sendCommand(CameraHttpClient.factoryDefaultPath, listener)
    }

    /**
     * LAN route: opens a TCP socket to IP on cameraPort with 15-second connect and read timeouts,
     * then writes the HTTP and multipart part headers. sendAudioData streams the body, and
     * closeUpload writes the closing delimiter. Errors are only printed, leaving uploadStream null
     * or partly written. The session route instead starts an AudioTalkContext on sid and avIndex.
     */
    fun openUploadConnection() {
        if (hasRemoteAddress()) {
            try {
                val sb = StringBuilder()
                val parms = InetSocketAddress(InetAddress.getByName(IP), NetworkHelper.cameraPort)
                sckt = Socket()
                sckt!!.soTimeout = 15000
                sckt!!.tcpNoDelay = true
                sckt!!.connect(parms, 15000)
                uploadStream = sckt!!.getOutputStream()

                // The boundary in Content-Type must match the delimiter lines written here and in
                // closeUpload, which prefix it with the two dashes multipart requires.
                sb.append("POST /audio.upload?format=g711 HTTP/1.1\r\n")
                        .append("Host: $IP:${NetworkHelper.cameraPort}\r\n").append("Keep-Alive: 115\r\n")
                        .append("Connection: keep-alive\r\n")
                        .append("Referer: http://$IP/upload.html\r\n")
                        .append("Content-Type: multipart/form-data; boundary=---------------------------7db1c523809b2\r\n")
                        .append("\r\n")
                        .append("-----------------------------7db1c523809b2\r\n")
                        .append("Content-Disposition: form-data; name=\"file\"; filename=\"test.pcm\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n")
                        .append("\r\n")
                uploadStream!!.write(sb.toString().toByteArray(charset("UTF-8")))

            } catch (e: SocketException) {
                e.printStackTrace()
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else {
            sender = AudioTalkContext()
            sender!!.startTalk(sessionIndex.sid, sessionIndex.avIndex, 30)
        }
    }

    /**
     * The LAN route writes the first size bytes of bData, and the session route hands the whole
     * array to the sender. Nothing is sent if the matching open step did not set its stream or
     * sender.
     */
    fun sendAudioData(size: Int, bData: ByteArray) {
        if (hasRemoteAddress()) {
            if (uploadStream != null) {
                try {
                    uploadStream!!.write(bData, 0, size)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

        } else if (sender != null) {
            sender!!.sendAudio(bData)
        }
    }

    /**
     * The final delimiter is the boundary with trailing "--", which ends the multipart body before
     * the stream and socket close. On the session route the talk channel on avIndex is stopped and
     * the sender dropped.
     */
    fun closeUpload() {
        if (hasRemoteAddress()) {
            try {
                if (uploadStream != null) {
                    uploadStream!!.write("\r\n-----------------------------7db1c523809b2--\r\n".toByteArray(charset("UTF-8")))
                    uploadStream!!.close()
                }
                if (sckt != null) {
                    sckt!!.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else if (sender != null) {
            sender!!.stopTalk(sessionIndex.avIndex)
            sender = null
        }
    }

    /**
     * The LAN route hands the request and listener to CameraHttpClient's queue. Otherwise a
     * parallel AsyncTask sends the CGI command, waits with waitCgiCommandResult's default limit,
     * and calls the listener from onPostExecute on the main thread.
     */
    fun sendCommand(cmd: String, listener: P2PEventListener? = null) {
        if (hasRemoteAddress()) {
            CameraHttpClient.enqueueRequest(IP, cmd, listener)
        } else {
            object : AsyncTask<Void, Void, Pair<Int, String>>() {
                override fun doInBackground(vararg params: Void): Pair<Int, String> {
                    val code = IotcClient.sendCgiCommand(sessionIndex.avIndex, cmd)
                    val res = IotcClient.waitCgiCommandResult(sessionIndex.avIndex)

                    return Pair.create(code, res)
                }

                override fun onPostExecute(result: Pair<Int, String>) {
                    onResult(result)
                }

                private fun onResult(result: Pair<Int, String>) {
                    if (listener != null) {
                        // A negative send code is reported as a failure. Any other code goes to
                        // onSuccess with the reply text. With no listener, the result is
                        // dropped.
                        if (result.first < 0) {
                            Timber.w("onFailure $cmd code:${result.first} result:${result.second}")
                            listener.onFailure(cmd, result.first, result.second)
                        } else {
                            Timber.d("onSuccess $cmd result:$result")
                            listener.onSuccess(cmd, result.second)
                        }
                    }
                }
            }.executeParallel()
        }
    }

    /**
     * The consumed buffer is offered to both threads, and each one that exists gets the call.
     */
    fun markBufferUsed(used: ByteArray) {
        audioThread?.releaseBuffer(used)
        streamThread?.releaseBuffer(used)
    }

    /**
     * These receive calls pass the caller's buffers straight to AVAPIs and return the SDK's result
     * unchanged. The stream threads call them in their receive loops.
     */
    fun recvVideoFrame(buf: ByteArray, bufSize: Int, pFrmInfo: ByteArray, frmInfoSize: Int, pFrmNo: IntArray): Int {
        return AVAPIs.avRecvFrameData(sessionIndex.avIndex, buf, bufSize, pFrmInfo, frmInfoSize, pFrmNo)
    }

    fun recvAudioFrame(buf: ByteArray, bufSize: Int, pFrmInfo: ByteArray, frmInfoSize: Int, pFrmNo: IntArray): Int {
        return AVAPIs.avRecvAudioData(sessionIndex.avIndex, buf, bufSize, pFrmInfo, frmInfoSize, pFrmNo)
    }

    /**
     * Reads through eventIndex rather than avIndex.
     */
    fun recvLocalVideoFrame(buf: ByteArray, bufSize: Int, pFrmInfo: ByteArray, frmInfoSize: Int, pFrmNo: IntArray): Int {
        return AVAPIs.avRecvFrameData(sessionIndex.eventIndex, buf, bufSize, pFrmInfo, frmInfoSize, pFrmNo)
    }

    fun checkAudioBuffer(): Int {
        return AVAPIs.avCheckAudioBuf(sessionIndex.avIndex)
    }

    /**
     * Skipped while avIndex is negative, so nothing is cleaned before an av client is running.
     */
    fun cleanVideoBuffer() {
        if (sessionIndex.avIndex >= 0) {
            AVAPIs.avClientCleanVideoBuf(sessionIndex.avIndex)
            AVAPIs.avClientCleanLocalVideoBuf(sessionIndex.avIndex)
        }
    }

    fun cleanAudioBuffer() {
        if (sessionIndex.avIndex >= 0) {
            AVAPIs.avClientCleanAudioBuf(sessionIndex.avIndex)
        }
    }

    fun cleanBuffer() {
        if (sessionIndex.eventIndex >= 0) {
            AVAPIs.avClientCleanBuf(sessionIndex.eventIndex)
        }
    }

    /**
     * The mode is stored first, so a worker started later reads it. A live worker also adjusts its
     * threads at once.
     */
    fun setStreamMode(STREAMMODE: StreamMode) {
        Timber.d("setMode $STREAMMODE")
        this.mode = STREAMMODE
        if (streamWorker != null && streamWorker!!.isAlive) {
            streamWorker!!.setMode(STREAMMODE)
        }
    }

    /**
     * When called from StreamWorker after a failed start, the reconnect's startStreams finds that
     * worker still alive and only calls cancelStop, so the same worker keeps looping.
     */
    fun restartConnection() {
        Timber.d("restartConnection")
        disconnectNow()
        // connect() does nothing while the status still reads connected or streaming.
        status = ConnectionStatus.STATUS_NOT_CONNECTED
        connect()
    }

    fun registerWatcher() {
        addWatcher()
        // A watcher coming back within the disconnect delay revives the streams the last one stopped.
        if (status == ConnectionStatus.STATUS_STREAMING) startStreams()
    }

    /**
     * Only the unregister that brings the count to exactly zero triggers stop().
     */
    fun unregisterWatcher() {
        if (removeWatcher()) {
            stop()
        }
    }

    private fun addWatcher() {
        watcherCount++
        cancelDisconnect()
        Timber.d("addWatcher uid $uid count $watcherCount")
    }

    private fun removeWatcher(): Boolean {
        watcherCount--
        Timber.d("removeWatcher uid $uid count $watcherCount")
        return watcherCount == 0
    }

    /**
     * Sends all eight bytes of mVideoQuality, so the size chosen through setImageSizeInner travels
     * with the start request.
     */
    fun sendVideoStartCommand() {
        IotcClient.sendIoCtrl(sessionIndex.avIndex, IotcClient.getVideoStartType(), mVideoQuality, 8)
    }

    /**
     * Sends buf with type 255, then mFrameRate with the audio setting type, in that order.
     */
    fun sendAudioCommands() {
        IotcClient.sendIoCtrl(sessionIndex.avIndex, 255, buf, 2)
        IotcClient.sendIoCtrl(sessionIndex.avIndex, IotcClient.getAudioSettingType(), mFrameRate, 8)
    }

    fun sendFrameRateCommand() {
        var data = ByteArray(8)
        // frame rate 20 written as a little-endian int
        val buffer = ByteBuffer.allocate(4).putInt(20).array()
        // ByteBuffer writes big-endian: 20 is 00 00 00 14, so reversing it makes data 14 00 00 00
        // followed by four zero bytes.
        data[0] = buffer[3]
        data[1] = buffer[2]
        data[2] = buffer[1]
        data[3] = buffer[0]
        IotcClient.sendIoCtrl(sessionIndex.avIndex, IotcClient.getFrameRateType(), data, 8)
    }

    /**
     * These three only skip NOT_CONNECTED; CONNECTING, PAUSED and FAIL_TO_CONNECT still send on
     * whatever avIndex holds.
     */
    fun sendStartAudio() {
        if (status != ConnectionStatus.STATUS_NOT_CONNECTED) {
            IotcClient.sendIoCtrl(sessionIndex.avIndex, IotcClient.getStartAudioType(), buf, 2)
        }
    }

    fun sendStopAudio() {
        if (status != ConnectionStatus.STATUS_NOT_CONNECTED) {
            IotcClient.sendIoCtrl(sessionIndex.avIndex, IotcClient.getStopAudioType(), buf, 2)
        }
    }

    fun sendRequestPlayback() {
        if (status != ConnectionStatus.STATUS_NOT_CONNECTED) {
            IotcClient.sendIoCtrl(sessionIndex.avIndex, IotcClient.getPlaybackRequestType(), buf, 2)
        }
    }

    /**
     * mLocalIp shows IP, which may be remoteIp rather than lanIp.
     */
    override fun toString(): String {
        return "DP2PClient{" +
                "mUid='" + uid + '\'' +
                ", mLocalIp='" + IP + '\'' +
                ", mCurrentStatus=" + status +
                '}'
    }

    /**
     * Each pass of run() either starts one LAN stream thread and joins it, or starts the IOTC
     * threads and polls them. Passes repeat until stopRequested is set by requestStop or by
     * repeated failures.
     */
    private inner class StreamWorker : Thread() {

        private var stopRequested: Boolean = false
        private var loopPaused: Boolean = false
        /**
         * Counts consecutive passes where the session was down. It resets to 0 whenever threads
         * start, and above 3 the worker gives up.
         */
        private var failCount: Int = 0
        private val tag = StreamWorker::class.java.simpleName
        /**
         * Code of the last dead thread that checkThread examined, reset to statusOk at the start
         * of each pass.
         */
        private var errorLevel: Int = StreamThread.statusOk

        override fun run() {
            Timber.d("start")
            while (!stopRequested) {
                errorLevel = StreamThread.statusOk
                if(hasRemoteAddress()) {
                    startStreamThread()
                }
                else {
                    startThreads()
                }
            }
            Timber.d("stop")
        }

        /**
         * One LocalStreamThread per pass, joined on this worker. When it ends for any reason, the
         * loop starts another unless a stop was requested.
         */
        private fun startStreamThread() {
            streamThread = LocalStreamThread(this@DP2PClient, IP)
            streamThread!!.start()
            try {
                streamThread!!.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }

        /**
         * Polls every 10 ms. It returns when video is dead and either the mode is not ALL or audio
         * and talk are dead too, or when checkThread reports a not-ready or failed thread. Threads
         * that died with the retry code are restarted in place.
         */
        private fun monitorThreads() {
            while (!loopPaused && !stopRequested) {
                if (!videoThread!!.isAlive) {
                    if(mode != StreamMode.ALL) {
                        break
                    }
                    else if(!audioThread!!.isAlive && !talkThread!!.isAlive) {
                        break
                    }
                }
                // Video is always checked, audio and talk only in ALL. || short-circuits, so a
                // true result skips the later checks.
                if (checkThread(videoThread) || mode== StreamMode.ALL && (checkThread(audioThread) || checkThread(talkThread)))
                    break
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Trace: each pass while the session is down adds one to failCount and calls
         * restartConnection. On the fourth such pass in a row failCount is 4 > 3, so errors are
         * posted and the worker stops.
         */
        private fun startThreads() {
            if (status.code >= ConnectionStatus.STATUS_CONNECTED.code && IotcClient.isSessionAlive(sessionIndex.sid) && !stopRequested) {
                val imgSize = imageSize
                // Re-applies imageSize to mVideoQuality before the new video thread sends it.
                setImageSizeInner(imgSize)
                IotcClient.cleanBuffers(sessionIndex.avIndex)
                failCount = 0
                startVideoThread()
                if (mode== StreamMode.ALL) {
                    startAudioThread()
                    startTalkThread()
                }
                monitorThreads()
                // A retry-or-worse code from the ended pass turns STREAMING into PAUSED.
                if (errorLevel >= StreamThread.statusRetry) {
                    if (status == ConnectionStatus.STATUS_STREAMING) status = ConnectionStatus.STATUS_PAUSED
                }
                loopPaused = false
                // Clearing the references makes frameQueue fall back to the LAN queue, or to null,
                // between passes.
                videoThread = null
                audioThread = null
                talkThread = null
            } else {
                Timber.w(tag, "startThreadsDP2P error starting camera")
                failCount++
                restartConnection()
            }
            if (failCount > 3) {
                status = ConnectionStatus.STATUS_FAIL_TO_CONNECT
                dp2pEvent.connectionError.onNext(PlayerState.Item(context.getString(R.string.error_connecting_to_camera), 0))
                dp2pEvent.connectionLost.onNext("")
                stopRequested = true
            }
        }

        /**
         * Acts only on a thread that died outside a stop or pause, and the parameter hides the
         * outer streamThread field. Retry restarts the same kind of thread and returns false.
         * Not-ready stops all threads and calls reset(), returning true. Failed stops the worker,
         * posts an error and returns true.
         */
        private fun checkThread(streamThread: StreamThread?): Boolean {
            if (streamThread != null && !streamThread.isAlive && !stopRequested && !loopPaused) {
                errorLevel = streamThread.code
                val st = streamThread.status
                if (st == -20016 || st == -20015) {
                    errorLevel = StreamThread.statusNotReady
                    // The message is camera_error_text with its "(%s)" placeholder removed.
                    dp2pEvent.connectionLost.onNext(context.getString(R.string.camera_error_text).replace("(%s)", ""))
                }
                if (errorLevel == StreamThread.statusRetry) {
                    Timber.w(tag, "checkThread error minor $streamThread")
                    if (streamThread is VideoThread) {
                        startVideoThread()
                    } else if (streamThread is AudioThread) {
                        startAudioThread()
                    } else if (streamThread is EventThread) {
                        startTalkThread()
                    }

                    return false
                } else if (errorLevel == StreamThread.statusNotReady) {
                    Timber.w(tag, "checkThread error major $streamThread")
                    stopAllThreads()
                    reset()

                    return true
                } else if (errorLevel == StreamThread.statusFailed) {
                    Timber.w(tag, "checkThread error critical $streamThread")
                    requestStop()
                    dp2pEvent.connectionError.onNext(PlayerState.Item(context.getString(R.string.error_camera_av_stream), 0))

                    return true
                } else {
                    Timber.w(tag, "checkThread thread not alive but no error ")
                }
            }
            return false
        }

        private fun startVideoThread() {
            videoThread = VideoThread(this@DP2PClient)
            videoThread!!.start()
        }

        private fun startAudioThread() {
            audioThread = AudioThread(this@DP2PClient)
            audioThread!!.start()
        }

        private fun startTalkThread() {
            talkThread = EventThread(this@DP2PClient)
            talkThread!!.start()
        }

        /**
         * Only sets stopping flags; the threads end on their own, and nothing here waits for them.
         */
        fun stopAllThreads() {
            if(hasRemoteAddress()) {
                if(streamThread != null) {
                    streamThread?.stopping = true
                }
            }
            else {
                if (videoThread != null) {
                    videoThread?.stopping = true
                }
                if (audioThread != null) {
                    audioThread?.stopping = true
                }
                if (talkThread != null) {
                    talkThread?.stopping = true
                }
            }
        }

        fun requestStop() {
            stopRequested = true
            stopAllThreads()
        }

        /**
         * startStreams calls this to keep the worker when streams are requested again before its
         * loop exits.
         */
        fun cancelStop() {
            Timber.d("cancelStop")
            stopRequested = false
        }

        /**
         * LAN route: a live stream thread is asked to reconnect. IOTC route: ALL starts audio and
         * talk threads that are missing or dead, and VIDEO_ONLY flags them to stop. Other modes
         * change only the stored mode.
         */
        fun setMode(mode: StreamMode) {
            if (hasRemoteAddress()) {
                if(streamThread != null && streamThread!!.isAlive) {
                    streamThread!!.requestReconnect()
                }
            } else {
                if (mode == StreamMode.ALL) {
                    if (audioThread != null) {
                        if(!audioThread!!.isAlive) {
                            startAudioThread()
                        }
                    } else {
                        startAudioThread()
                    }
                    if (talkThread != null) {
                        if(!talkThread!!.isAlive) {
                            startTalkThread()
                        }
                    } else {
                        startTalkThread()
                    }
                } else if (mode == StreamMode.VIDEO_ONLY) {
                    if (audioThread != null) {
                        audioThread!!.stopping = true
                    }
                    if (talkThread != null) {
                        talkThread!!.stopping = true
                    }
                }
            }
            // monitorThreads reads mode on each poll, so after VIDEO_ONLY the stopped audio and
            // talk threads are no longer checked.
            this@DP2PClient.mode = mode
        }

    }

    companion object {
        /**
         * Compared against sessionInfo.Mode in querySession and getConnectionInfo.
         */
        const val TYPE_P2P = 0
        const val TYPE_RELAY = 1
        const val TYPE_LAN = 2
        const val STOP_DELAY_SECONDS = 15L
    }

    /**
     * code orders the states for the >= and <= checks; declaration order is not used.
     */
    enum class ConnectionStatus(val code: Int) {
        STATUS_NOT_CONNECTED(0),
        STATUS_CONNECTING(1),
        STATUS_CONNECTED(2),
        STATUS_STREAMING(3),
        STATUS_PAUSED(4),
        STATUS_FAIL_TO_CONNECT(-1)
    }

}
