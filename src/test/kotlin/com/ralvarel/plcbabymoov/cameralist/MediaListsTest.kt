/*
 * Robolectric tests for the picture and video lists opened from the camera list's drawer. Each
 * test first writes real media files into PhotoStorage or RecordingStorage, setting their
 * modification times so their order is known; the lists show the newer file at row 0. fromDrawer
 * builds the camera list, remembers it in cameraList for the other helpers, and returns the
 * fragment the drawer item shows. Viewers and players are built from the very intent the list
 * started. Files handed to other apps are checked by reading the granted Uri back through the
 * content resolver and comparing the bytes. deleteRow drives the long-press delete dialog, and the
 * last test checks that going back restores the same fragment instances.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.ShareActionProvider
import android.support.v7.widget.Toolbar
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.belmerex.mbccommon.helpers.PhotoStorage
import com.belmerex.mbccommon.helpers.RecordingStorage
import com.coremedia.iso.boxes.Container
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityVideo
import com.ralvarel.plcbabymoov.activity.ActivityViewPagerPicture
import com.tutk.IOTC.StandInCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** Saved pictures and recorded videos, each reached from the camera list's drawer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MediaListsTest {

    /**
     * Applied around each test; it sets up the surroundings the activities run in.
     */
    @get:Rule
    val standIns = StandIns()

    /**
     * Set only by fromDrawer; deleteRow, drawer and shown all read it, so fromDrawer must run
     * first in each test.
     */
    private lateinit var cameraList: ActivityCameraList

    /** FileProvider keeps its roots for the process; each test here has its own external storage. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Starts the app and taps the drawer item; returns the fragment it shows, laid out. */
    private fun fromDrawer(itemId: Int): Fragment {
        cameraList = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        // Drops anything started during startup, so later nextStartedActivity reads return only
        // what taps started.
        shadowOf(cameraList).clearNextStartedActivities()
        // performIdentifierAction runs the item's selection handler as if the user had tapped it
        // in the drawer.
        cameraList.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(itemId, 0)
        ShadowLooper.idleMainLooper()
        // The laid-out pass matters because a RecyclerView attaches its row views only during
        // layout; getChildAt(row) needs them.
        return cameraList.supportFragmentManager.findFragmentById(R.id.container_framelayout)!!.also { layout(cameraList) }
    }

    private fun layout(activity: Activity) {
        val root = activity.window.decorView
        // Uses an exact 720x1280 px size for every activity laid out here.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
    }

    /**
     * Throws if the fragment has no view or no recyclerView, which fails the test early.
     */
    private fun list(fragment: Fragment) = fragment.view!!.findViewById<RecyclerView>(R.id.recyclerView)!!

    /** Long-presses row [row] with a finger and confirms the delete dialog it opens; nothing else opens. */
    private fun deleteRow(fragment: Fragment, row: Int) {
        // Lays out again because an earlier deletion changes the adapter, and rows are rebound
        // only on layout. row is a child index among attached views.
        layout(cameraList)
        val view = list(fragment).getChildAt(row)
        val down = SystemClock.uptimeMillis()
        // A finger down at (10,10), held while the looper advances 1 s, lets the long-press
        // timeout fire before the ACTION_UP at the same spot.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        ShadowLooper.idleMainLooper()
        // The long-press must open only the dialog, not also act as a tap that starts a viewer or
        // player.
        assertNull(shadowOf(cameraList).nextStartedActivity)
        // The cast fails if no dialog with the tag "deletedialog" is in the fragment's child
        // manager.
        val dialog = fragment.childFragmentManager.findFragmentByTag("deletedialog") as DialogFragment
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the deletion and the list refresh that the confirm button posts.
        ShadowLooper.idleMainLooper()
    }

    /** Another app can read [file] through [uri] (file:// Uris may not leave the app on API 24+). */
    private fun assertSameFile(file: File, uri: Uri) {
        // Reading through the app's own content resolver checks that FileProvider maps the Uri
        // back to the same bytes on disk.
        assertEquals("content", uri.scheme)
        val bytes = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(file.readBytes()))
    }

    private fun photo(name: String, color: Int, modified: Long): File {
        val file = PhotoStorage.getPhotoFile(name)
        // A 64x48 image in a single colour, saved as JPEG at quality 90, so the file holds real
        // image data.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Set after writing, since writing the file would otherwise replace the modification time
        // the list sorts by.
        file.setLastModified(modified)
        return file
    }

    /** A real MP4 of the stand-in camera's H.264 picture, muxed with the recorder's own library. */
    private fun recording(name: String, modified: Long): File {
        // The raw stream goes to a temp file because H264TrackImpl reads it through a
        // FileDataSourceImpl.
        val h264 = File.createTempFile(name, ".h264")
        h264.outputStream().use { out -> StandInCamera.h264Frames(320, 240).forEach { out.write(it) } }
        val movie = Movie().apply { addTrack(H264TrackImpl(FileDataSourceImpl(h264))) }
        val file = RecordingStorage.getMp4File(name)
        val container: Container = DefaultMp4Builder().build(movie)
        // The built MP4 container is written through the output stream's channel; the temp .h264
        // file is deleted afterwards.
        FileOutputStream(file).use { container.writeContainer(it.channel) }
        h264.delete()
        // Set last for the same reason as in photo(): writing the file would reset it.
        file.setLastModified(modified)
        return file
    }

    @Test
    fun picturesAreListedViewedSwipedSharedAndDeleted() {
        // Only the order of the two times matters: 2_000_000 ms is later, so the blue picture is
        // the newer one.
        val older = photo("240101120000", Color.RED, 1_000_000L)
        val newer = photo("240102120000", Color.BLUE, 2_000_000L)
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(mailApp)
        packages.addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val fragment = fromDrawer(R.id.menu_photos)
        assertTrue(fragment is PictureListFragment)
        assertEquals(2, list(fragment).adapter!!.itemCount)

        // Tapping the second (older) picture opens the swipe viewer on it.
        list(fragment).getChildAt(1).performClick()
        val viewerIntent = shadowOf(cameraList).nextStartedActivity
        assertEquals(ActivityViewPagerPicture::class.java.name, viewerIntent.component!!.className)
        // The viewer is built from the list's intent and then laid out and idled so the pager
        // creates its pages.
        val viewer = Robolectric.buildActivity(ActivityViewPagerPicture::class.java, viewerIntent).setup().get()
        layout(viewer)
        ShadowLooper.idleMainLooper()
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)!!
        assertEquals(2, pager.adapter!!.count)
        // Opened on index 1, which matches the tapped row 1.
        assertEquals(1, pager.currentItem)

        // Swiping back to the newer one, then sharing it, hands that picture to another app.
        pager.currentItem = 0
        val share = shareIntent(viewer)
        assertEquals("image/*", share.type)
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes equal the newer file's, which shows that Share follows the page swiped to
        // rather than the page the viewer opened on.
        assertSameFile(newer, share.getParcelableExtra(Intent.EXTRA_STREAM)!!)

        // Long-press and confirm deletes the older picture; the list then shows only the other.
        deleteRow(fragment, 1)
        assertFalse(older.exists())
        assertTrue(newer.exists())
        // The deletion toast is checked by its text.
        assertEquals(cameraList.getString(R.string.photo_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(1, list(fragment).adapter!!.itemCount)
        // Deleting the last remaining row must bring up the empty-list text.
        deleteRow(fragment, 0)
        assertEquals(View.VISIBLE, fragment.view!!.findViewById<View>(R.id.textViewEmpty).visibility)
    }

    /** An app that takes shared pictures. */
    private val mailApp = ComponentName("org.example.mail", "org.example.mail.Send")

    /** Picks the image-sharing app from the viewer's Share action and returns what it was sent. */
    private fun shareIntent(viewer: ActivityViewPagerPicture): Intent {
        // Reaches the Share item through the toolbar's menu, the menu the viewer itself fills.
        val menu = viewer.findViewById<Toolbar>(R.id.toolbar)!!.menu
        val provider = MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_picture_share)) as ShareActionProvider
        // onPrepareSubMenu fills the added submenu with the apps the provider resolves; item id 0
        // picks the first of them.
        val apps = menu.addSubMenu("share")
        provider.onPrepareSubMenu(apps)
        apps.performIdentifierAction(0, 0)
        val sent = shadowOf(viewer).nextStartedActivity
        // mailApp is the only image-sharing app registered, so it must be the one chosen.
        assertEquals(mailApp, sent.component)
        return sent
    }

    @Test
    fun videosAreListedPlayedAndDeleted() {
        // With the same times as the pictures test, the newer clip sits at row 0.
        val older = recording("240101120000", 1_000_000L)
        val newer = recording("240102120000", 2_000_000L)
        val fragment = fromDrawer(R.id.menu_videos)
        assertTrue(fragment is VideosFragment)
        assertEquals(2, list(fragment).adapter!!.itemCount)

        // No video player is installed, so the app's own player plays the tapped clip and closes at its end.
        list(fragment).getChildAt(0).performClick()
        // No app yet handles ACTION_VIEW for this clip, so the list falls back to ActivityVideo.
        val playIntent = shadowOf(cameraList).nextStartedActivity
        assertEquals(ActivityVideo::class.java.name, playIntent.component!!.className)
        val player = Robolectric.buildActivity(ActivityVideo::class.java, playIntent).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.activity_video_VideoView)!!)
        // The VideoView's Uri must be a content Uri that reads back the newer clip's bytes.
        assertSameFile(newer, Uri.parse(video.videoURIString))
        // Calling the completion listener directly simulates the end of playback; the player must
        // finish in response.
        video.onCompletionListener.onCompletion(MediaPlayer())
        assertTrue(player.isFinishing)

        // With a video player installed, the clip goes to it, readable through the granted Uri.
        val videoApp = ComponentName("org.example.player", "org.example.player.Play")
        shadowOf(cameraList.packageManager).addActivityIfNotPresent(videoApp)
        shadowOf(cameraList.packageManager).addIntentFilterForActivity(videoApp, IntentFilter(Intent.ACTION_VIEW).apply {
            // The filter covers content-scheme video/mp4 with the DEFAULT category, so ACTION_VIEW
            // for the clip now resolves to videoApp.
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("video/mp4") })
        list(fragment).getChildAt(1).performClick()
        val external = shadowOf(cameraList).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertTrue(external.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Row 1 is the older clip; it reaches the outside app through a readable content Uri.
        assertSameFile(older, external.data!!)

        // Row 0 is still the newer clip, so it is the one removed.
        deleteRow(fragment, 0)
        assertFalse(newer.exists())
        assertTrue(older.exists())
        assertEquals(1, list(fragment).adapter!!.itemCount)
        deleteRow(fragment, 0)
        assertEquals(View.VISIBLE, fragment.view!!.findViewById<View>(R.id.textViewEmpty).visibility)
    }

    /**
     * Counts live threads named "Picasso-Dispatcher"; if the count stays the same after the list
     * is reopened, no new image loader was created.
     */
    private fun picassoThreads() = Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" }

    /**
     * Switches screens in the existing cameraList rather than building a new activity as
     * fromDrawer does.
     */
    private fun drawer(itemId: Int) {
        cameraList.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(itemId, 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * The fragment currently shown in the camera list's container.
     */
    private fun shown() = cameraList.supportFragmentManager.findFragmentById(R.id.container_framelayout)!!

    @Test
    fun listsShowAgainOnComingBackToThem() {
        photo("240101120000", Color.RED, 1_000_000L)
        recording("240101120000", 1_000_000L)
        val pictures = fromDrawer(R.id.menu_photos)
        drawer(R.id.menu_videos)
        // Back from videos must restore the pictures fragment from the back stack.
        cameraList.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Compares fragment identity, so this passes only if the same instance comes back rather
        // than a new one.
        assertEquals(pictures, shown())
        // The restored list must still hold its one picture.
        assertEquals(1, list(pictures).adapter?.itemCount)

        // Every video list shares one image loader.
        drawer(R.id.menu_videos)
        val threads = picassoThreads()
        drawer(R.id.menu_photos)
        drawer(R.id.menu_videos)
        // Reopening the video list after the pictures screen must not add a dispatcher thread.
        assertEquals(threads, picassoThreads())
        val videos = shown()
        drawer(R.id.menu_help)
        cameraList.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Back from help must bring back the very same videos fragment, with its one clip still
        // listed.
        assertEquals(videos, shown())
        assertEquals(1, list(videos).adapter?.itemCount)
    }
}
