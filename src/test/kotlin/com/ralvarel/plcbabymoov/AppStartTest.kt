/*
 * Launches ActivityCameraList under Robolectric with one camera already saved in Realm, and checks
 * what the first screen shows: the manifest's Application is ApplicationMBC, the drawer has its
 * cameras item checked, and CameraListFragment is in the container with a visible RecyclerView. It
 * then polls until the saved camera's status reaches STATUT_ONLINE and writes a picture of the
 * screen with writeScreen. The camera server and the share server are started and the camera is
 * saved before the activity is built, because the screen reads them as it comes up.
 */
package com.ralvarel.plcbabymoov

import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.cameralist.CameraListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.belmerex.mbccommon.model.Babycamera
import io.realm.Realm
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import standin.writeScreen

/**
 * The start: the Application named in the manifest comes up and the launcher shows its drawer and
 * the camera list. It also writes a picture of the screen (the README's start command runs it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun applicationStartsAndShowsDrawerAndCameraList() {
        // one saved camera that the stand-in camera answers for, and the share server
        standIns.startCameraServer()
        standIns.startShareServer()
        val realm = Realm.getDefaultInstance()
        // Saving in a transaction before the activity is built means the row is already in Realm
        // when the list first loads.
        realm.executeTransaction { it.copyToRealm(Babycamera(StandIns.UID, "Baby room")) }
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // views and fragments exist when it returns.
        val activity = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        assertTrue(activity.application is ApplicationMBC)

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        val navigation = activity.findViewById<NavigationView>(R.id.navigationView)!!
        // The checked cameras item shows that the drawer's selection matches the screen in the
        // container.
        assertTrue(navigation.menu.findItem(R.id.menu_cameras).isChecked)
        assertNotNull(drawer)

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container_framelayout)
        assertTrue(fragment is CameraListFragment)
        val list = fragment!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals(View.VISIBLE, list.visibility)
        val camera = realm.where(Babycamera::class.java).findFirst()!!
        // The status changes through work the main looper has to run, so each pass runs the looper
        // and sleeps 20 ms. After 10 seconds the loop gives up and the assertion below reports the
        // last status.
        val deadline = System.currentTimeMillis() + 10000
        while (camera.statut != Babycamera.STATUT_ONLINE && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(Babycamera.STATUT_ONLINE, camera.statut)
        // Closed before the screenshot, because the Realm opened here is not used again.
        realm.close()

        val png = writeScreen(activity, "camera_list.png")
        println("Screen of the camera list written to $png")
    }
}
