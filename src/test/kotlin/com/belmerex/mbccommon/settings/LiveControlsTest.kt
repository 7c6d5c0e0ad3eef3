/*
 * Robolectric tests that open the camera detail activity for one seeded camera, press a single
 * live control and check its effect on the camera from the StandIns rule or on the phone's
 * storage. setUp registers the camera and stores a Realm Babycamera row with the same uid and
 * password, so the activity can connect. openLive then waits for the picture before any control is
 * pressed. The talk, record and lullaby helpers each run one scenario that is used twice: once
 * over P2P, and once over the LAN after startCameraServer. tearDown destroys the activity and
 * clears the static microphone source, so no state carries into the next test.
 */
package com.belmerex.mbccommon.settings

import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.view.View
import com.belmerex.mbccommon.helpers.PhotoStorage
import com.belmerex.mbccommon.helpers.RecordingStorage
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.view.CameraControlView
import com.belmerex.mbccommon.view.ToggleImageButton
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.tutk.IOTC.StandInCamera
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandIns
import standin.waitFor

/**
 * The live screen's controls: each button, from the camera detail activity to its result
 * on the stand-in camera (P2P, or its HTTP server on the LAN) or on the phone.
 */
@RunWith(RobolectricTestRunner::class)
class LiveControlsTest {
    /**
     * JUnit rule that supplies the camera, the optional camera server and the media storage used
     * by every test here.
     */
    @get:Rule val standIns = StandIns()
    private lateinit var camera: StandInCamera
    /**
     * Null until openLive builds the activity, so tearDown uses safe calls and does nothing when
     * no activity was opened.
     */
    private var controller: ActivityController<ActivityMBCCameraDetail>? = null

    @Before
    fun setUp() {
        // The uid and password given here must match the Babycamera row stored below, or the
        // activity would have no working credentials for this camera.
        camera = standIns.camera(StandIns.UID, "nursery1")
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealmOrUpdate(Babycamera(StandIns.UID, "Nursery").apply {
                    password = "nursery1"; dateLastCheckUpdate = System.currentTimeMillis()
                })
            }
        }
    }

    @After
    fun tearDown() {
        // Each lifecycle call returns the same controller, so the activity is paused, stopped and
        // destroyed in that order.
        controller?.pause()?.stop()?.destroy()
        // The AudioRecord source is static, so talk's generated microphone would otherwise still
        // feed later tests.
        ShadowAudioRecord.clearSource()
    }

    private fun openLive(): CameraControlView {
        val intent = ActivityMBCCameraDetail.createIntent(RuntimeEnvironment.getApplication(), StandIns.UID)
        // setup() runs create, start and resume, but the video connection finishes asynchronously,
        // hence the polling below.
        controller = Robolectric.buildActivity(ActivityMBCCameraDetail::class.java, intent).setup()
        val picture = controller!!.get().findViewById<View>(R.id.mCameraView)!!
        // Controls are returned only once mCameraView is VISIBLE, so every button press happens on
        // a running stream.
        waitFor("the picture", 30000) { picture.visibility == View.VISIBLE }
        return controller!!.get().findViewById(R.id.mCameraControlView)!!
    }


    /**
     * Throws at once if the id is missing from the control view, rather than failing later on a
     * null button.
     */
    private fun CameraControlView.button(id: Int) = findViewById<ToggleImageButton>(id)!!

    /** Talk on: the speaker toggle goes off and the microphone reaches the camera's speaker; off ends it. */
    private fun talk(speakerStopped: () -> Boolean) {
        // The microphone hears 0, 1, ... 255 over and over, in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Indices restart at 0 on each read and wrap through toByte(), so 256 becomes 0
                // again and every read begins with the 0..255 pattern.
                for (i in 0 until size) data[offset + i] = i.toByte()
                // Paces reads at 22050 bytes per second: a 4410-byte read sleeps 4410 * 1000 /
                // 22050 = 200 ms.
                Thread.sleep(size * 1000L / 22050)
                return size
            }
        })
        val controls = openLive()
        val talk = controls.button(R.id.mToggleImageButtonTalk)
        talk.performClick()
        // Turning talk on must also switch the speaker toggle off.
        assertFalse(controls.button(R.id.mToggleImageButtonSpeaker).isChecked)
        waitFor("the microphone on the camera's speaker") { camera.speakerData().size >= 4096 }
        // The camera's first 256 speaker bytes must be exactly 0..255, the start of the first
        // microphone read, in order.
        assertTrue(camera.speakerData().copyOf(256).contentEquals(ByteArray(256) { it.toByte() }))
        talk.performClick()
        // Each caller passes the transport-specific sign that the talk has ended.
        waitFor("the end of the talk", condition = speakerStopped)
    }

    @Test
    fun talkSendsTheMicrophoneToTheCameraSpeakerOverP2p() =
            talk { !camera.speakerOn() && camera.ioctls.contains(0x351) }

    @Test
    fun talkUploadsTheMicrophoneAsG711OverTheLan() {
        standIns.startCameraServer(camera)
        // Over the LAN the talk ends with a request to the server whose path starts with the g711
        // audio upload.
        talk { standIns.cameraServer!!.requests.any { it.startsWith("/audio.upload?format=g711") } }
    }

    @Test
    fun snapshotPlaysTheShutterAndSavesAJpegWithItsMediaStoreEntry() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's MediaProvider refuses _data from every app (scoped storage); the platform
        // takes it from an app that targets API 28, as this one does. With no provider the resolver
        // keeps the insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
        var shutter: ShadowMediaPlayer? = null
        // The shutter sound gets a 300 ms duration and no preparation delay, so the shadow player
        // can start it at once and complete it on the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.snapshot}"),
                ShadowMediaPlayer.MediaInfo(300, 0))
        // Keeps the shadow of the player the app creates, so its state can be read after the
        // click.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shutter = shadow }
        val controls = openLive()
        // Photos that already exist are set aside, so the new file is found by set difference.
        val before = PhotoStorage.listPhotos().toSet()
        controls.findViewById<View>(R.id.mImageButtonPhoto).performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, shutter!!.state)
        // Advancing the main looper by the registered 300 ms completes playback, and the app must
        // then release the player (END).
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals("released once played", ShadowMediaPlayer.State.END, shutter!!.state)
        // The photo is saved off the main thread; the resolver's recorded insert marks that the
        // save is done.
        waitFor("the MediaStore entry") { shadowOf(app.contentResolver).insertStatements.isNotEmpty() }
        val photo = (PhotoStorage.listPhotos() - before).single()
        assertTrue(photo.name, photo.name.matches(Regex("\\d{12}\\.jpg")))
        // Decoding to a positive width shows the file holds a real image, not just a name.
        assertTrue(BitmapFactory.decodeFile(photo.path).width > 0)
        val row = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals(photo.absolutePath, row.contentValues.getAsString(MediaStore.MediaColumns.DATA))
    }

    /** Record on, the counter runs to [seconds]; off: the toast tells the outcome. */
    private fun record(seconds: Int): String? {
        val controls = openLive()
        val activity = controller!!.get()
        val record = controls.button(R.id.mToggleImageButtonRecord)
        record.performClick()
        // Subtitles are compared as strings, which only works for one-digit seconds: with seconds
        // = 3 the wait ends once the subtitle reaches "00:03". With 0 there is no wait, and
        // recording stops at once.
        if (seconds > 0) waitFor("the counter") { activity.supportActionBar?.subtitle?.toString().orEmpty() >= "00:0$seconds" }
        record.performClick()
        // Stopping clears the counter subtitle synchronously.
        assertEquals(null, activity.supportActionBar?.subtitle)
        // Finishing the file takes time, and its outcome is shown only in a toast.
        waitFor("the end of the recording", 20000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** A 3 s clip is saved as an MP4 of the camera's H.264 video and its sound. */
    private fun recordClip() {
        val before = RecordingStorage.listRecordings().toSet()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.camera_recording_done), record(3))
        val clip = (RecordingStorage.listRecordings() - before).single()
        // mp4parser must find exactly two tracks: video first, then sound.
        assertEquals(listOf("vide", "soun"), MovieCreator.build(clip.path).tracks.map { it.handler })
    }

    @Test
    fun recordSavesAnMp4OfTheStreamOverP2p() = recordClip()

    @Test
    fun recordSavesAnMp4OfTheStreamOverTheLan() {
        standIns.startCameraServer(camera)
        recordClip()
    }

    @Test
    fun aClipUnderTwoSecondsIsDiscarded() {
        val before = RecordingStorage.listRecordings().toSet()
        // Stopping straight away stays under the two-second minimum, which gives the cancelled
        // toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.camera_recording_cancelled), record(0))
        // A discarded clip leaves no file behind.
        assertEquals(before, RecordingStorage.listRecordings().toSet())
    }

    /** Song on, then off, reach the camera; when the camera can't be reached the toggle goes back. */
    private fun lullaby() {
        val song = openLive().button(R.id.mToggleImageButtonSong)
        song.performClick()
        waitFor("play_mp3") { camera.playingMp3 }
        song.performClick()
        waitFor("stop_mp3") { !camera.playingMp3 }
        // Exactly one play_mp3 and one stop_mp3, in that order, with no duplicate requests.
        assertEquals(listOf("play_mp3", "stop_mp3"), camera.actions)
        // With the camera unreachable, the third click must fail.
        camera.online = false
        song.performClick()
        waitFor("the toggle back off") { !song.isChecked }
        // The failed click adds no third action.
        assertEquals(2, camera.actions.size)
    }

    @Test
    fun lullabyTogglePlaysAndStopsTheCamerasSongOverP2p() = lullaby()

    @Test
    fun lullabyTogglePlaysAndStopsTheCamerasSongOverTheLan() {
        standIns.startCameraServer(camera)
        lullaby()
        // Over the LAN the play command goes out as an ioctl.cgi request, and the camera's action
        // log still records it.
        assertTrue(standIns.cameraServer!!.requests.contains("/ioctl.cgi?action=play_mp3"))
    }

    @Test
    fun nightLightToggleSwitchesTheCamerasColorLight() {
        val light = openLive().button(R.id.mToggleImageButtonLight)
        light.performClick()
        waitFor("light on") { camera.settings["Root.ColorLight.Enabled"] == "1" }
        assertTrue(light.isChecked)
        light.performClick()
        waitFor("light off") { camera.settings["Root.ColorLight.Enabled"] == "0" }
        assertFalse(light.isChecked)
        Thread.sleep(300) // the camera's answer to "off" reaches the screen first
        // Runs the queued answer to "off" now, so the toggle state is settled before the offline
        // click is checked.
        ShadowLooper.idleMainLooper()
        camera.online = false
        light.performClick()
        waitFor("the toggle back off") { !light.isChecked }
        // The failed request left the light setting unchanged.
        assertEquals("0", camera.settings["Root.ColorLight.Enabled"])
    }
}
