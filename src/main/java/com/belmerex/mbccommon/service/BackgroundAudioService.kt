/*
 * Runs an Android started service that plays a peer client's audio in the background and keeps a
 * foreground notification with play/pause/stop actions. An intent with a non-blank uid picks the
 * client and starts playback, while an intent with an order extra plays, pauses or stops. Playing
 * shows the notification and hands the client from ClientRegistry to a worker thread, reusing a
 * live thread by queuing a client switch. Pausing and stopping release that thread, and stopping
 * also leaves the foreground and ends the service. The worker owns an AudioTrack, drains the
 * client's frame queue into it and fills gaps with silence.
 */
package com.belmerex.mbccommon.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.IBinder
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.NotificationCompat
import com.crashlytics.android.Crashlytics
import com.belmerex.mbccommon.MbcApplication
import com.belmerex.mbccommon.PreferenceKeys
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.event.BooleanState
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.stream.AudioThread
import rx.functions.Action1
import rx.functions.Func1
import rx.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class BackgroundAudioService: Service() {

    /**
     * Receives true when playback starts and false on release; being lateinit, it must be injected
     * in onCreate before any command is handled.
     */
    @Inject lateinit var backgroundEvent: BooleanState

    @Suppress("ObjectPropertyName")
    companion object Launcher {

        /**
         * Order codes read from the orderKey extra in onStartCommand, where -1 means no order and
         * is ignored.
         */
        const val actionPlay = 0
        const val actionPause = 1
        const val actionStop = 2

        /**
         * The same id is used for startForeground and for later notify calls, so each update
         * replaces the one notification.
         */
        const val notificationId = 44239
        const val contentRequestCode = 43999

        fun createPauseIntent(context: Context) = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(PreferenceKeys.orderKey, actionPause)
        }

        /**
         * Carries only the uid, because onStartCommand treats any non-blank uid as a play request
         * and never reads the order in that case.
         */
        fun createPlayIntent(context: Context, uid: String) = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(PreferenceKeys.uidKey, uid)
        }

        fun createStopIntent(context: Context) = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(PreferenceKeys.orderKey, actionStop)
        }

        /**
         * Stopping this way still runs onDestroy and therefore release, but skips the
         * stopForeground call made in stop().
         */
        fun stopService(context: Context) {
            context.stopService(Intent(context, BackgroundAudioService::class.java))
        }
    }

    /**
     * Decides whether displayNotification promotes the service with startForeground or just
     * updates the posted notification; only stop resets it.
     */
    private var isForeground: Boolean = false
    /**
     * Remembered from the last uid intent so that a bare play order resumes the same client.
     */
    private var currentUid: String = ""
    /**
     * Null after release; a live thread here is reused by playAudio instead of starting a second
     * one.
     */
    private var audioThread: AudioPlayerThread? = null

    override fun onCreate() {
        super.onCreate()
        applicationContext.getAppComponent().inject(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * A non-blank uid takes precedence over any order extra, and an unknown or missing order does
     * nothing. START_NOT_STICKY keeps the system from restarting the service on its own after it
     * is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uid = intent?.getStringExtra(PreferenceKeys.uidKey)
        if (uid != null && uid.isNotBlank()) {
            currentUid = uid
            play()
        } else {
            val order = intent?.getIntExtra(PreferenceKeys.orderKey, -1 /* default */)
            if (order == actionPlay) {
                play()
            } else if (order == actionPause) {
                pause()
            } else if (order == actionStop) {
                stop()
            }
        }

        return START_NOT_STICKY
    }

    fun play() {
        displayNotification()
        playAudio(currentUid)
    }

    /**
     * Keeps the service in the foreground but swaps the notification's pause action for play; the
     * thread is discarded, so resuming builds a new one for currentUid.
     */
    fun pause() {
        displayNotification(false)
        release()
    }

    /**
     * Release runs first so the worker is already told to stop before the notification is removed
     * and the service ends.
     */
    fun stop() {
        release()
        isForeground = false
        stopForeground(true)
        stopSelf()
    }

    /**
     * The stop, pause and play pending intents use request codes 1, 2 and 3, because intents that
     * differ only in extras would otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would
     * overwrite its order.
     */
    fun displayNotification(playing: Boolean = true) {
        val router = (applicationContext as MbcApplication<*>).router
        val contentIntent = router.buildIntent(applicationContext, currentUid).apply {
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        val contentPendingIntent = PendingIntent.getActivity(applicationContext, contentRequestCode,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val stopIntent = Intent(applicationContext, BackgroundAudioService::class.java).apply {
            putExtra(PreferenceKeys.orderKey, actionStop)
        }

        val stopPendingIntent = PendingIntent.getService(applicationContext, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val pauseIntent = Intent(applicationContext, BackgroundAudioService::class.java).apply {
            putExtra(PreferenceKeys.orderKey, actionPause)
        }

        val pausePendingIntent = PendingIntent.getService(applicationContext, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val playIntent = Intent(applicationContext, BackgroundAudioService::class.java).apply {
            putExtra(PreferenceKeys.orderKey, actionPlay)
        }

        val playPendingIntent = PendingIntent.getService(applicationContext, 3, playIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(applicationContext)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon_resgen)
                .setContentTitle(router.getTitle(applicationContext))
        if (playing) {
            builder.addAction(R.drawable.ic_pause, getString(R.string.background_audio_pause), pausePendingIntent)
        } else {
            builder.addAction(R.drawable.ic_play, getString(R.string.background_audio_play), playPendingIntent)
        }
        builder.addAction(R.drawable.ic_stop, getString(R.string.background_audio_stop), stopPendingIntent)
        val notification = builder
                .setContentIntent(contentPendingIntent)
                .build()
        // The first call promotes the service to the foreground, and later calls only repost under
        // notificationId.
        if (!isForeground) {
            startForeground(notificationId, notification)
            isForeground = true
        } else {
            NotificationManagerCompat.from(applicationContext).notify(notificationId, notification)
        }
    }

    /**
     * With a live thread the switch is queued and happens at the thread's next check; with no
     * registered client the error is logged and the service stops.
     */
    fun playAudio(uid: String) {
        backgroundEvent.onNext(true /* playing */)
        val client = ClientRegistry.getClient(uid)
        if (client != null) {
            if (audioThread?.isAlive == true) {
                audioThread?.setNextClient(client)
            } else {
                audioThread = AudioPlayerThread(client)
                audioThread?.start()
            }
        } else {
            Timber.e(IllegalStateException("No client found to play audio"))
            stop()
        }
    }

    /**
     * Only sets the stop flag; the thread finishes its current write and releases its own
     * AudioTrack.
     */
    fun release() {
        backgroundEvent.onNext(false /*playing*/)
        audioThread?.requestStop()
        audioThread = null
    }

    /**
     * Owns one AudioTrack for its whole run. Other threads talk to it only through setNextClient
     * and requestStop.
     */
    protected class AudioPlayerThread(mDP2PClient: DP2PClient) : Thread("AudioPlayerThread ${mDP2PClient.uid}") {
        private var audioTrack: AudioTrack? = null
        private var stopRequested: Boolean = false
        private var pendingChunks: ConcurrentLinkedQueue<ByteArray>? = null
        private var client = mDP2PClient
        private var nextClient: DP2PClient? = null
        /**
         * All zero bytes, which are silent 16-bit PCM samples, written while there is too little
         * data to play.
         */
        private val silenceBuffer = ByteArray(AudioThread.audioBufferSize)
        private var bufferReady = true

        companion object {
            /**
             * Minimum number of queued chunks before draining starts; with 6, a queue holding 5
             * chunks still produces silence.
             */
            private var bufferValue = 6
            // Number of audio tracks started so far
            private var nbValue = 0


            private fun setNb(nb: Int) {
                nbValue = nb
            }

            private fun getBuffer() = bufferValue

            private fun getNb() = nbValue
        }

        override fun run() {
            super.run()

            // Each played chunk emits one item, and one-second buffers turn the count into a
            // chunks-per-second verbose log.
            val subject = PublishSubject.create<Void>()
            val subscription = subject.map(Func1<Void, Int> { 1 })
                    .buffer(1L, TimeUnit.SECONDS)
                    .asObservable()
                    .subscribe(Action1<List<Int>> {
                        Timber.v("audio played per second : " + it.size)
                    })

            // Mono 16-bit PCM at 11025 Hz with the smallest buffer the platform allows for that
            // format.
            val minimumSize = AudioTrack.getMinBufferSize(11025,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, 11025,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    minimumSize, AudioTrack.MODE_STREAM)
            val track = audioTrack!!
            // On failure run ends without playing. The service still holds the dead thread, so the
            // next playAudio sees isAlive false and creates a new one.
            if (track.state == AudioTrack.STATE_UNINITIALIZED) {
                val e = IllegalStateException("AudioTrack uninitialized (play() called on uninitialized AudioTrack).")
                Crashlytics.setInt("NbAudiotrack initialized", getNb())
                Timber.e(e)
            } else {
                setNb(getNb() + 1)

                track.play()
                client.registerWatcher()
                while (!stopRequested) {
                    // If new client is available, we will play future audio

                    pendingChunks = client.frameQueue
                    if (pendingChunks != null) {
                        // For example, with 5 chunks queued and a minimum of 6, one silence buffer
                        // is written and the queue is checked again.
                        if (bufferReady && pendingChunks!!.size < getBuffer()) {
                            // Not enough frames queued yet: play silence while buffering
                            writeAudio(silenceBuffer)
                        } else {
                            // Breaks right after a switch so the next pass reads the new client's
                            // queue instead of draining the old one.
                            while (!stopRequested && pendingChunks!!.size > 0) {
                                subject.onNext(null)
                                val chunk = pendingChunks!!.poll()
                                if (chunk != null) {
                                    writeAudio(chunk)
                                    client.markBufferUsed(chunk)
                                }
                                if (nextClient != null) {
                                    switchClient()
                                    break
                                }
                            }
                            bufferReady = true
                        }
                    } else {
                        writeAudio(silenceBuffer)
                    }

                    // Covers passes that only wrote silence, so a queued switch is not held up
                    // waiting for data.
                    if (nextClient != null) {
                        switchClient()
                    }

                }

                // The thread releases the track itself after the loop, so requestStop never
                // releases it from another thread.
                track.flush()
                track.release()

                client.unregisterWatcher()
            }
            subscription.unsubscribe()
        }

        /**
         * Moves the watcher registration from the old client to the new one before clearing the
         * pending switch.
         */
        private fun switchClient() {
            client.unregisterWatcher()
            client = nextClient!!
            client.registerWatcher()
            nextClient = null
        }

        /**
         * Ignores a client that is already playing or already queued, so repeated play requests do
         * not trigger extra switches.
         */
        fun setNextClient(newClient: DP2PClient?) {
            if (client != newClient &&
                    nextClient != newClient) {
                nextClient = newClient
            }
        }

        /**
         * AudioTrack.write in streaming mode may accept fewer bytes than offered, so the offset
         * advances until the buffer is written or a stop is requested.
         */
        private fun writeAudio(buffer: ByteArray) {
            try {
                var offset = 0
                while (!stopRequested && offset < buffer.size) {
                    offset += audioTrack!!.write(buffer, offset, buffer.size - offset)
                }
            } catch (error: Throwable) {
                Timber.e(error, "writeAudio error")
            }
        }

        /**
         * Flushing discards audio already queued in the track, and the flag ends both the write
         * loop and the drain loop.
         */
        fun requestStop() {
            audioTrack?.flush()
            stopRequested = true
        }
    }
}
