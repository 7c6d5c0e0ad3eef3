package com.ralvarel.plcbabymoov.cameralist

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PreviewCache
import com.belmerex.mbccommon.model.Babycamera
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.ralvarel.plcbabymoov.adapter.CameraListAdapter
import com.ralvarel.plcbabymoov.preferences.GcmTokenStore
import io.realm.Realm
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandIns
import java.io.File

/**
 * The camera list's jobs that reach servers: alerts registration and its removal on the share server
 * stand-in, and a camera reached on its own Wi-Fi through its HTTP stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CameraListServerJobsTest {

    @get:Rule
    val standIns = StandIns()

    private val context = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<ActivityCameraList>? = null

    @Before
    fun setUp() {
        standIns.startShareServer()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_settings_imported), true)
                .putBoolean("KEY_FIRST_LAUNCH", false).commit()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun save(uid: String, registered: Boolean) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { it.copyToRealm(Babycamera("$uid;pw", uid).apply { registeredPush = registered }) }
    }

    private fun camera(uid: String) = Realm.getDefaultInstance().use { r -> Babycamera.findCameraWithUid(r, uid)?.let { r.copyFromRealm(it) } }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun start(): ActivityCameraList {
        controller = Robolectric.buildActivity(ActivityCameraList::class.java).setup()
        return controller!!.get()
    }

    private fun fragment(activity: ActivityCameraList) =
            activity.supportFragmentManager.findFragmentById(R.id.container_framelayout) as CameraListFragment

    private fun rows(activity: ActivityCameraList): Map<String, View> {
        ShadowLooper.idleMainLooper()
        val list = fragment(activity).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.findViewById<TextView>(R.id.textView) != null }
                .associateBy { it.findViewById<TextView>(R.id.textView).text.toString() }
    }

    /** The share server's current alert registrations of this phone (sharetype M), as uid to token. */
    private fun registrations() = standIns.shareServer!!.registrations
            .filter { it.sharetype == "M" }.associate { it.uid to it.token }

    @Test
    fun camerasNotYetRegisteredAreRegisteredForAlerts() {
        save("NEWCAM1", registered = false)
        save("OLDCAM1", registered = true)
        start()
        waitFor("registration") { camera("NEWCAM1")!!.registeredPush }
        val token = GcmTokenStore.getStoredToken(context)
        assertTrue(token.isNotEmpty())
        assertEquals(mapOf("NEWCAM1" to token), registrations())
    }

    @Test
    fun removeFromTheRowMenuDropsCameraPreviewClientAndRegistration() {
        standIns.camera("CAM1", "pw")
        save("CAM1", registered = false)
        val preview = File(PreviewCache.getCacheDirectory(context), PreviewCache.filePrefix + "CAM1")
        preview.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val activity = start()
        waitFor("registered and online") { camera("CAM1")!!.registeredPush && camera("CAM1")!!.statut == Babycamera.STATUT_ONLINE }
        assertTrue(ClientRegistry.getClient("CAM1") != null)

        val list = fragment(activity).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val row = rows(activity)["CAM1"]!!
        row.findViewById<View>(R.id.buttonMenu).performClick()
        (list.getChildViewHolder(row) as CameraListAdapter.CameraViewHolder).popupMenu.menu.performIdentifierAction(R.id.menu_remove_camera, 0)
        ShadowLooper.idleMainLooper()
        val confirm = (fragment(activity).childFragmentManager.findFragmentByTag("deletedialog") as DialogFragment).dialog as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("unregistered") { registrations().isEmpty() }
        assertNull(camera("CAM1"))
        assertFalse(preview.exists())
        assertNull(ClientRegistry.getClient("CAM1"))
        assertTrue(rows(activity).isEmpty())
    }

    @Test
    fun onTheCamerasOwnWifiThatCameraIsMarkedConnectedAndOpensOnItsAddress() {
        val camera = standIns.camera("APCAM1", "pw")
        camera.settings["Interface1.NetworkType"] = "Ap"
        camera.settings["Root.Properties.System.SerialNumber"] = "APCAM1"
        standIns.startCameraServer(camera)
        save("APCAM1", registered = true)
        save("OTHERCAM", registered = true)
        // The phone is on the camera's Wi-Fi: its gateway is the camera's address (127.0.0.1 here).
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F })

        val activity = start()
        waitFor("connected dot") { dot(rows(activity)["APCAM1"]!!) == R.drawable.shape_circle_connected }
        assertEquals(R.drawable.shape_circle_disconnected, dot(rows(activity)["OTHERCAM"]!!))

        rows(activity)["APCAM1"]!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityMBCCameraDetail::class.java.name, started.component!!.className)
        assertEquals("APCAM1", started.getStringExtra(PrefKeys.uidKey))
        assertEquals("127.0.0.1", started.getStringExtra(PrefKeys.ipKey))
    }

    private fun dot(row: View) = shadowOf(row.findViewById<ImageView>(R.id.imageViewStatus).drawable).createdFromResId
}
