/*
 * Robolectric tests that open ActivityMBCCameraDetail for a StandInCamera taken from the StandIns
 * rule. setUp stores a Babycamera for the uid in Realm, open() builds and resumes the screen, and
 * each test then polls with waitFor on the registry client's bitmap and flags, on the views, or on
 * the camera's logged ioctls. Some tests drive touch events, the background audio service, dialogs
 * or the mosaic by hand, because Robolectric does not run them on its own. tearDown closes any
 * screen still held in controller and resets RxJavaHooks, since one test replaces the computation
 * scheduler with a TestScheduler.
 */
package com.belmerex.mbccommon.activity

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.belmerex.mbccommon.PreferenceKeys
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PrefsHelper
import com.belmerex.mbccommon.helpers.PreviewCache
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.service.BackgroundAudioService
import com.belmerex.mbccommon.settings.CameraDetailFragment
import com.belmerex.mbccommon.settings.FragmentMosaic
import com.belmerex.mbccommon.stream.StreamMode
import com.belmerex.mbccommon.view.CameraLayout
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.tutk.IOTC.StandInCamera
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import standin.StandIns
import standin.waitFor
import standin.writeScreen
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The live screen: a stand-in camera over P2P, watched from ActivityMBCCameraDetail,
 * its frames decoded by the H.264 decoder stand-in, its audio played in the background.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveScreenTest {
    /**
     * This is the watched camera. Tests that add more cameras use other uids, so their registry
     * clients and Realm rows stay apart from this one.
     */
    private val uid = "LIVECAMERA000000000001"
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var camera: StandInCamera
    /**
     * Null when no screen is open. Tests that close the screen themselves set it back to null, so
     * tearDown does not run the lifecycle a second time.
     */
    private var controller: ActivityController<ActivityMBCCameraDetail>? = null

    @get:Rule val standIns = StandIns()

    @Before
    fun setUp() {
        // The tests change this camera's fields (online, temperature, password, motion) before or
        // after opening, and the screen picks up the changes.
        camera = standIns.camera(uid)
        // The screen looks the camera up in Realm. The name "Nursery" is what the title and the
        // lost-camera toast are expected to show.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(uid).apply { name = "Nursery" }) } }
    }

    @After
    fun tearDown() {
        // Does nothing when a test has already closed the screen and cleared controller.
        controller?.pause()?.stop()?.destroy()
        // Removes the computation-scheduler hook, so a TestScheduler cannot leak into the next
        // test.
        RxJavaHooks.reset()
    }


    /**
     * setup() runs create, start, resume and the rest up to a visible activity. The controller is
     * kept so the test and tearDown can close it.
     */
    private fun open(cameraUid: String = uid): ActivityMBCCameraDetail {
        val intent = ActivityMBCCameraDetail.createIntent(app, cameraUid)
        controller = Robolectric.buildActivity(ActivityMBCCameraDetail::class.java, intent).setup()
        return controller!!.get()
    }

    /** The stand-in's picture: a light square (luma 228) on a darker ground (luma 88). */
    private fun showsCameraPicture(bitmap: Bitmap?) = bitmap != null && !bitmap.isRecycled &&
            (0 until bitmap.width step 8).any { x -> Color.green(bitmap.getPixel(x, bitmap.height / 2)) > 200 }

    /**
     * The !! makes a missing cameraLayout fail right here rather than in a later assertion.
     */
    private fun layout(activity: ActivityMBCCameraDetail) = activity.findViewById<CameraLayout>(R.id.cameraLayout)!!

    @Test
    fun watchLiveOverP2pDecodesFramesHintsPinchSavesPreviewAndClosesAfterLastViewer() {
        // The test relies on the client's stop delay being timed on the computation scheduler.
        // Advancing timer at the end then closes the connection without any real waiting.
        val timer = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { timer }
        val activity = open()
        // The screen has registered the client by the time setup() returns, so the !! holds.
        val client = ClientRegistry.getClient(uid)!!
        // Frames reach the bitmap asynchronously, so this polls until the light square is found.
        waitFor("a decoded frame") { showsCameraPicture(client.bitmap) }
        waitFor("the picture shown") { layout(activity).isCameraVisible() }
        // Once the picture shows, the message view must be GONE, so it takes no space over the
        // video.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mCameraMessageTextView)!!.visibility)
        val view = layout(activity).getCameraView()!!
        val drawn = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws the view into an offscreen bitmap. NATIVE graphics mode makes this produce real
        // pixels for showsCameraPicture to scan.
        view.draw(Canvas(drawn))
        assertTrue(showsCameraPicture(drawn))
        // the first frame shows the one-time pinch hint
        waitFor("the pinch hint") { !PrefsHelper.shouldShowPinch(app) }

        // The thumbnail is waited for between pause and stop, so it must exist once the screen has
        // only been paused.
        controller!!.pause()
        waitFor("the preview thumbnail") { PreviewCache.getPreviewFile(app, uid) != null }
        controller!!.stop().destroy()
        // Cleared so that tearDown does not destroy the activity again.
        controller = null
        assertTrue(client.isConnected) // kept for a viewer coming back
        // Advances the scheduler by exactly STOP_DELAY_SECONDS. The connection, still open right
        // after destroy, must close once that delay has passed.
        timer.advanceTimeBy(DP2PClient.STOP_DELAY_SECONDS, TimeUnit.SECONDS)
        assertFalse(client.isConnected)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun watchLiveOverTheLanDecodesTheStreamFromTheCamerasHttpServer() {
        // With the camera's HTTP server running, the client can reach the camera over the LAN,
        // which the assertion at the end checks.
        standIns.startCameraServer(camera)
        val activity = open()
        val client = ClientRegistry.getClient(uid)!!
        waitFor("a decoded frame") { showsCameraPicture(client.bitmap) }
        waitFor("the picture shown") { layout(activity).isCameraVisible() }
        // Saves a picture of the screen at the fixed 360x640dp xhdpi size set by the qualifiers.
        writeScreen(activity, "live_screen.png")
        assertTrue(client.getConnectionInfo().startsWith("CONNECTION_TYPE_LAN"))
    }

    /**
     * Builds one MotionEvent with n = xy.size / 2 pointers taken from x,y pairs, so (50,150,
     * 300,150) gives two fingers. Callers must OR the pointer index into the action for
     * POINTER_DOWN and POINTER_UP. An odd trailing value is ignored.
     */
    private fun touch(target: View, action: Int, vararg xy: Float) {
        val now = SystemClock.uptimeMillis()
        val n = xy.size / 2
        // Pointer ids 0..n-1 stay the same across events, which is how the gesture detectors
        // follow each finger from one event to the next.
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun pinchZoomsAndDragPansThePicture() {
        val activity = open()
        waitFor("the picture shown") { layout(activity).isCameraVisible() }
        val cameraLayout = layout(activity)
        val view = cameraLayout.getCameraView()!!
        // fingers spread from 250 px apart to 570 (the detector starts past its minimum span)
        touch(cameraLayout, MotionEvent.ACTION_DOWN, 50f, 150f)
        // Index 1 shifted into the action marks the second finger. Both fingers are passed, as a
        // real multi-touch event carries all pointers.
        touch(cameraLayout, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 150f, 300f, 150f)
        // Each step moves both fingers 20 px outward. After step 8 they are at -110 and 460, the
        // points the lifts below use.
        for (step in 1..8) touch(cameraLayout, MotionEvent.ACTION_MOVE, 50f - 20 * step, 150f, 300f + 20 * step, 150f)
        // The full span ratio would be 570 / 250 ≈ 2.28, and the detector counts from a later
        // start, so the test only asks for more than 1.5.
        assertTrue(view.scaleX > 1.5f)
        touch(cameraLayout, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), -110f, 150f, 460f, 150f)
        touch(cameraLayout, MotionEvent.ACTION_UP, -110f, 150f)
        // A one-finger drag of 50 px to the right, made while zoomed in, must change translationX.
        val before = view.translationX
        touch(cameraLayout, MotionEvent.ACTION_DOWN, 150f, 150f)
        for (step in 1..5) touch(cameraLayout, MotionEvent.ACTION_MOVE, 150f + 10 * step, 150f)
        touch(cameraLayout, MotionEvent.ACTION_UP, 200f, 150f)
        assertTrue(view.translationX != before)
        // dragged up as far as the picture goes, then zoomed a little more: the picture stays where it was
        touch(cameraLayout, MotionEvent.ACTION_DOWN, 150f, 400f)
        // Forty steps of 10 px move the finger 400 px up, to y = 0, which is past the pan limit.
        // The clamped translationY is what gets recorded.
        for (step in 1..40) touch(cameraLayout, MotionEvent.ACTION_MOVE, 150f, 400f - 10 * step)
        touch(cameraLayout, MotionEvent.ACTION_UP, 150f, 0f)
        val panned = view.translationY
        assertTrue(panned < 0)
        touch(cameraLayout, MotionEvent.ACTION_DOWN, 50f, 150f)
        touch(cameraLayout, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 150f, 300f, 150f)
        // A small zoom: each finger moves 3 px per step, so the span grows from 250 to 286 after 6
        // steps.
        for (step in 1..6) touch(cameraLayout, MotionEvent.ACTION_MOVE, 50f - 3 * step, 150f, 300f + 3 * step, 150f)
        touch(cameraLayout, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 32f, 150f, 318f, 150f)
        touch(cameraLayout, MotionEvent.ACTION_UP, 32f, 150f)
        // Runs main-looper tasks due within 400 ms, so any settling that the view posts is done
        // before the position is compared.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        // A 0.5 px tolerance: zooming while at the pan edge must not move the picture.
        assertEquals(panned, view.translationY, 0.5f)
    }

    @Test
    @Config(qualifiers = "w400dp-h400dp")
    fun aNearlySquareScreenShowsTheWholePictureAtFourByThree() {
        val activity = open()
        waitFor("the picture shown") { layout(activity).isCameraVisible() }
        val view = layout(activity).getCameraView()!!
        // The view fills the layout width, and its height is width * 3 / 4 in integer division; a
        // 400 px wide view would be 300 high.
        assertEquals(layout(activity).width, view.width)
        assertEquals(view.width * 3 / 4, view.height)
    }

    @Test
    fun connectionErrorIsShown() {
        // An offline camera makes the connection fail. The screen must show a non-empty message
        // and keep the picture hidden.
        camera.online = false
        val activity = open()
        val message = activity.findViewById<TextView>(R.id.mCameraMessageTextView)!!
        waitFor("the error message") { message.visibility == View.VISIBLE && message.text.isNotEmpty() }
        assertFalse(layout(activity).isCameraVisible())
    }

    @Test
    fun speakerOnByDefaultPlaysTheCamerasAudioInTheBackgroundWithPausePlayStop() {
        val pcm = ByteArrayOutputStream()
        // Every PCM buffer given to AudioTrack is collected. Both the writer and the readers lock
        // pcm, because the listener and the polling may run on different threads.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(pcm) { pcm.write(data) } }
        open()
        // peek leaves the intent in the queue for the next line to take. The uid extra identifies
        // the start that carries the camera.
        waitFor("the speaker to start") { shadowOf(app).peekNextStartedService()?.hasExtra(PreferenceKeys.uidKey) == true }
        val play = shadowOf(app).nextStartedService
        // Robolectric only records started services, so the service is built from the captured
        // intent and its start command is run by hand with startId 1.
        val service = Robolectric.buildService(BackgroundAudioService::class.java, play).create().startCommand(0, 1).get()
        // Any non-zero byte means the camera's sound arrived rather than silence.
        waitFor("the camera's tone played") { synchronized(pcm) { pcm.toByteArray().any { it.toInt() != 0 } } }

        val notification = shadowOf(service).lastForegroundNotification!!
        // Tapping the notification must reopen the live screen for this camera's uid.
        val content = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ActivityMBCCameraDetail::class.java.name, content.component!!.className)
        assertEquals(uid, content.getStringExtra(PrefKeys.uidKey))

        // The first action pauses the audio. Its PendingIntent's saved intent goes straight to
        // onStartCommand with a new startId.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).savedIntent, 0, 2) // pause
        // Read again from NotificationManager, because after pausing, the first action must have
        // turned into play.
        val paused = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(BackgroundAudioService.notificationId)
        assertEquals(app.getString(R.string.background_audio_play), paused.actions[0].title)
        // the live screen left while paused: no watcher stays, the streams stop; play brings the sound back
        controller!!.pause().stop().destroy()
        controller = null
        // Waits until the camera has logged ioctl 0x301, the event this wait is named after.
        waitFor("the camera's sound stopped") { camera.ioctls.contains(0x301) }
        // Cleared so that only audio received after play counts below.
        synchronized(pcm) { pcm.reset() }
        // Play comes from the paused notification's first action.
        service.onStartCommand(shadowOf(paused.actions[0].actionIntent).savedIntent, 0, 3) // play
        waitFor("the camera's tone again") { synchronized(pcm) { pcm.toByteArray().any { it.toInt() != 0 } } }
        // The second action of the first notification stops the audio, and the service must end
        // itself.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).savedIntent, 0, 4) // stop
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun temperatureShowsInCelsiusOrFahrenheitOrHides() {
        camera.temperature = 30.4f
        val activity = open()
        val text = activity.findViewById<TextView>(R.id.mTextViewTemperature)!!
        // 30.4 °C is shown as 30, a whole degree, followed by the Celsius string.
        waitFor("°C") { text.text == "30" + app.getString(R.string.celsius) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString(app.getString(R.string.key_temp_unit), "°F").apply()
        camera.temperature = 20f
        // 20 °C in Fahrenheit: 20 × 9 / 5 + 32 = 68.
        waitFor("°F") { text.text == "68°F" }
        prefs.edit().putBoolean(app.getString(R.string.key_temp_display), false).apply()
        camera.temperature = 25f
        // INVISIBLE rather than GONE, so the layout keeps the space where the text was.
        waitFor("hidden") { text.visibility == View.INVISIBLE }
        prefs.edit().putBoolean(app.getString(R.string.key_temp_display), true).apply()
        camera.temperature = 20f // the reading last shown
        // Showing the reading again also keeps the Fahrenheit unit chosen earlier.
        waitFor("shown again") { text.visibility == View.VISIBLE && text.text == "68°F" }
    }

    /** Another camera's readings stay off this camera's screen. */
    @Test
    fun anotherCamerasTemperatureStaysOffThisScreen() {
        camera.temperature = 30.4f
        val activity = open()
        val text = activity.findViewById<TextView>(R.id.mTextViewTemperature)!!
        waitFor("°C") { text.text == "30" + app.getString(R.string.celsius) }
        Thread.sleep(1000) // past the screen's one-reading-a-second throttle
        val other = "LIVECAMERA000000000004"
        StandInCamera.add(other).temperature = 18f
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(other)) } }
        // A second client connected outside the screen. Its own subscription shows that the 18°
        // reading really arrived before the check below.
        val second = ClientRegistry.getClientOrCreate(app, other)
        val readings = mutableListOf<Float>()
        second.dp2pEvent.temperature.asFlowable().subscribe { synchronized(readings) { readings.add(it) } }
        second.connect()
        waitFor("the other camera's reading") { synchronized(readings) { 18f in readings } }
        // Runs any posted UI work, so a reading sent to the wrong screen would already have
        // changed the text.
        ShadowLooper.idleMainLooper()
        assertEquals("30" + app.getString(R.string.celsius), text.text.toString())
    }

    /** Back from a settings screen: the camera's picture, its name and its temperature in the unit chosen there. */
    @Test
    fun backFromSettingsShowsThePictureTheNameAndTheTemperatureAgain() {
        camera.temperature = 30.4f
        val activity = open()
        val text = { activity.findViewById<TextView>(R.id.mTextViewTemperature)!! }
        waitFor("°C") { text().text == "30" + app.getString(R.string.celsius) }
        // Drawer item 4 opens the About page, which the title assertion confirms.
        activity.findViewById<NavigationView>(R.id.navigationViewSettings)!!.menu.performIdentifierAction(4, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.settings_item_about_title), activity.supportActionBar!!.title)
        // The unit changes while the settings page is shown, so going back must apply it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_temp_unit), "°F").apply()
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals("Nursery", activity.supportActionBar!!.title)
        waitFor("the picture again") { layout(activity).isCameraVisible() }
        // 30.4 °C is 86.72 °F, which the screen must show as 87.
        waitFor("°F") { text().text == "87°F" }
    }

    /** A refused password: the dialog says so above the field; the camera's password typed there reconnects. */
    @Test
    fun wrongPasswordDialogShowsItsMessageAndTheTypedPasswordReconnects() {
        // The camera now asks for this password, so the client's first attempt is refused and the
        // dialog opens.
        camera.setPassword("nursery1")
        val activity = open()
        waitFor("the password dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The refusal message, formatted with the uid, is expected in the dialog's title view.
        assertEquals(app.getString(R.string.camera_invalid_password_dialog_message, uid),
                dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        (dialog.findViewById<FrameLayout>(R.id.custom)!!.getChildAt(0) as EditText).setText("nursery1")
        // Confirming with the typed password must reconnect and show the picture.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the picture") { layout(activity).isCameraVisible() }
    }

    /** The stream worker finding the session gone, and the camera refusing its first reconnect, connects again. */
    @Test
    fun aLostSessionIsConnectedAgainByTheStreamWorker() {
        // Made and connected without the screen, so any reconnect has to come from the client's
        // stream worker.
        val client = ClientRegistry.getClientOrCreate(app, uid)
        client.connect()
        waitFor("a decoded frame") { showsCameraPicture(client.bitmap) }
        // Counts the camera's logged ioctls with code 0x01FF. A rise in the count means the video
        // was started again.
        val videoStarts = { camera.ioctls.count { it == 0x01FF } }
        val before = videoStarts()
        // Only the next connect attempt fails with DEVICE_NOT_LISTENING, so the worker's first
        // reconnect is refused and it must retry.
        camera.failConnects(StandInCamera.IOTC_ER_DEVICE_NOT_LISTENING, 1)
        camera.dropSessions()
        waitFor("the video started again") { videoStarts() > before }
    }

    /** A second camera failing once on the relay is retried, and the retry leaves the watched camera's session alone. */
    @Test
    fun aRelayFailureIsRetriedWithoutClosingAnotherCamerasSession() {
        open()
        waitFor("a decoded frame") { showsCameraPicture(ClientRegistry.getClient(uid)!!.bitmap) }
        val videoStarts = { camera.ioctls.count { it == 0x01FF } }
        val before = videoStarts()
        val other = "LIVECAMERA000000000003"
        // The other camera fails once while setting up its relay, then accepts.
        StandInCamera.add(other).failConnects(StandInCamera.IOTC_ER_FAIL_SETUP_RELAY, 1)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(other)) } }
        val second = ClientRegistry.getClientOrCreate(app, other)
        // startStream = false connects without streaming, so this camera adds nothing to the
        // watched camera's count.
        second.connect(startStream = false)
        waitFor("the second camera to connect") { second.isConnected }
        // One real second for any unwanted restart to show up. The watched camera's count of
        // 0x01FF ioctls must not change.
        Thread.sleep(1000)
        assertEquals(before, videoStarts())
    }

    @Test
    fun backOnTheWrongPasswordDialogLeavesTheLiveScreen() {
        camera.setPassword("nursery1")
        val activity = open()
        waitFor("the password dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Back is pressed on the dialog itself, and the screen must finish in response.
        ShadowDialog.getLatestDialog().onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun motionAndSoundDetectionsReachTheStreamEvents() {
        open()
        val client = ClientRegistry.getClient(uid)!!
        val motion = AtomicBoolean()
        val sound = AtomicBoolean()
        // The subscribers ignore false values, so only an actual detection sets each flag.
        client.dp2pEvent.motionDetected.asFlowable().subscribe { if (it) motion.set(true) }
        client.dp2pEvent.soundDetected.asFlowable().subscribe { if (it) sound.set(true) }
        camera.motion = true
        camera.sound = true
        waitFor("motion and sound") { motion.get() && sound.get() }
    }

    @Test
    fun cameraLostShowsToastStopsBackgroundAudioAndCloses() {
        // The disconnect alert preference is on, so losing the camera must play the alert and show
        // the toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_alert_disconnect), true).apply()
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every media file reports a length of 1000 ms, so the alert can play to its end. The
        // create listener records each player made.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        val activity = open()
        waitFor("a decoded frame") { showsCameraPicture(ClientRegistry.getClient(uid)!!.bitmap) }
        camera.dropSessions()
        waitFor("the screen to close") { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Nursery"))
        // The alert sounds: still playing, or played to its end and then released.
        val alert = players.first()
        // Either state passes: still STARTED, or END after reaching its 1000 ms length.
        assertTrue(alert.state == ShadowMediaPlayer.State.STARTED || alert.state == ShadowMediaPlayer.State.END && alert.currentPositionRaw >= alert.durationRaw)
        var stop: Intent? = null
        // Drains every recorded service start. Any start carrying actionStop proves the background
        // audio was told to stop.
        while (true) {
            val next = shadowOf(app).nextStartedService ?: break
            if (next.getIntExtra(PreferenceKeys.orderKey, -1) == BackgroundAudioService.actionStop) stop = next
        }
        assertNotNull(stop)
    }

    @Test
    fun mosaicShowsAllCamerasAndATapConnectsOrSwitches() {
        val other = "LIVECAMERA000000000002"
        StandInCamera.add(other).temperature = 18f
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(other)) } }
        val activity = open()
        // The mosaic button is pressed only once the first camera is connected.
        waitFor("the camera to connect") { ClientRegistry.getClient(uid)?.isConnected == true }
        activity.findViewById<View>(R.id.mImageButtonMosaic)!!.performClick()
        ShadowLooper.idleMainLooper()
        val mosaic = activity.supportFragmentManager.findFragmentById(R.id.mFrameLayoutContainer) as FragmentMosaic
        val grid = mosaic.view!!.findViewById<RecyclerView>(R.id.recyclerView)!!
        // A fixed 720x1280 layout makes the RecyclerView bind its view holders, so tiles can be
        // found by position.
        grid.measure(0, 0); grid.layout(0, 0, 720, 1280)
        // Two tiles, one for each Babycamera row in Realm.
        assertEquals(2, grid.adapter!!.itemCount)
        val tile = { i: Int -> grid.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.cameraLayout)!! }
        // The first tap on the second tile connects that camera.
        tile(1).performClick()
        waitFor("the second camera to connect") { ClientRegistry.getClient(other)?.isConnected == true }
        val client = ClientRegistry.getClient(other)!!
        // The tile's picture is 320 wide. After switching, the main view's picture is expected to
        // be 640 wide.
        waitFor("the tile's picture") { client.bitmap?.width == 320 }
        val tilePicture = client.bitmap!!
        // A second tap on the same tile opens that camera's detail page.
        tile(1).performClick()
        ShadowLooper.idleMainLooper()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.mFrameLayoutContainer)
        assertTrue(shown is CameraDetailFragment)
        assertEquals(other, shown!!.arguments!!.getString(PrefKeys.uidKey))
        // the picked camera streams picture, sound and events, the tile's picture left to be drawn
        assertEquals(StreamMode.ALL, client.mode)
        val text = activity.findViewById<TextView>(R.id.mTextViewTemperature)!!
        waitFor("its temperature") { text.text == "18" + app.getString(R.string.celsius) }
        // frameQueue is set once the chosen camera's sound is flowing.
        waitFor("its sound") { client.frameQueue != null }
        waitFor("the main view's picture") { client.bitmap?.width == 640 }
        // The 320-wide tile bitmap must still be usable after the client moves to the 640 picture.
        assertFalse(tilePicture.isRecycled)
    }
}
