/*
 * Robolectric test of PopoutWindowService, the floating video window. setUp has standIns serve a
 * camera for uid and saves a matching Babycamera in Realm. The test opens the live screen, clicks
 * its pop-out menu item, runs the service start the click produced, finds the one CameraView in
 * the window manager, waits for the camera's green picture to appear, and then drags the window
 * with touch events while checking its LayoutParams. tearDown destroys whichever controllers are
 * still set; the test clears service itself after destroying it, so it is not destroyed twice.
 */
package com.ralvarel.plcbabymoov.service

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.view.WindowManagerGlobal
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.view.CameraView
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.tutk.IOTC.StandInCamera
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import standin.waitFor

/** The pop-out window: a floating, draggable video window of the camera it is started for. */
@RunWith(RobolectricTestRunner::class)
class PopoutWindowServiceTest {
    /**
     * Used both for the camera standIns serves and for the Babycamera saved in Realm.
     */
    private val uid = "POPOUTCAMERA0000000001"
    /**
     * Nullable so that tearDown can tell whether there is still a controller to destroy.
     */
    private var service: ServiceController<PopoutWindowService>? = null
    private var live: ActivityController<ActivityMBCCameraDetail>? = null

    @get:Rule val standIns = StandIns()

    @Before
    fun setUp() {
        standIns.camera(uid)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(uid)) } }
    }

    @After
    fun tearDown() {
        // Takes the live screen through pause, stop and destroy in order.
        service?.destroy()
        live?.pause()?.stop()?.destroy()
    }


    private fun touch(view: CameraView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant; setLocation sets the event's coordinates
        // again after obtain.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0).apply { setLocation(x, y) })
    }

    @Test
    fun showsTheCamerasVideoInAFloatingWindowThatDragsWithinTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        // started from the live screen's options menu, for the camera in view
        live = Robolectric.buildActivity(ActivityMBCCameraDetail::class.java, ActivityMBCCameraDetail.createIntent(app, uid)).setup()
        // clickMenuItem returns true only if the menu handled the item.
        assertTrue(shadowOf(live!!.get()).clickMenuItem(R.id.menu_popout))
        // Drains started services until the pop-out start and discards any others; first() throws
        // if the sequence ends, at null, without finding it.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == PopoutWindowService::class.java.name }
        service = Robolectric.buildService(PopoutWindowService::class.java, start).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // single() fails unless exactly one CameraView has been added as a window.
        val view = WindowManagerGlobal.getInstance().windowViews.filterIsInstance<CameraView>().single()
        val params = view.layoutParams as WindowManager.LayoutParams
        // The window is 640 px wide and is added as an application overlay.
        assertEquals(640, params.width)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        val client = ClientRegistry.getClient(uid)!!
        // Samples every 8th pixel along the middle row until one has green above 200. The
        // isRecycled check guards against reading a bitmap that has already been recycled.
        waitFor("the camera's picture") {
            val b = client.bitmap
            b != null && !b.isRecycled && (0 until b.width step 8).any { x -> Color.green(b.getPixel(x, b.height / 2)) > 200 }
        }

        touch(view, MotionEvent.ACTION_DOWN, 100f, 200f)
        touch(view, MotionEvent.ACTION_MOVE, 150f, 260f)
        // Moving from (100,200) to (150,260) must leave the window at (50,160), so the window
        // follows the finger.
        assertEquals(50, params.x)
        assertEquals(160, params.y)
        // dropped far below the screen, the window is pulled back above its bottom edge
        touch(view, MotionEvent.ACTION_UP, 150f, 100000f)
        val screenHeight = app.resources.displayMetrics.heightPixels
        // The expected top is the screen height minus the view height minus ceil(25 dp in px). At
        // density 2.0, for example, that margin is ceil(50.0) = 50 px.
        assertEquals(screenHeight - view.height - Math.ceil(25.0 * app.resources.displayMetrics.density).toInt(), params.y)

        // Destroying the service must take its CameraView out of the window manager; service is
        // set to null so tearDown skips it.
        service!!.destroy()
        service = null
        assertFalse(WindowManagerGlobal.getInstance().windowViews.any { it is CameraView })
    }
}
