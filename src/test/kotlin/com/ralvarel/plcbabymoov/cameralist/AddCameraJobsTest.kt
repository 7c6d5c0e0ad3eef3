package com.ralvarel.plcbabymoov.cameralist

import android.Manifest
import android.content.Context
import android.hardware.Camera
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.belmerex.mbccommon.activity.ActivityScanCamera
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.settings.ScanCameraFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.adapter.CameraListAdapter
import com.tutk.IOTC.StandInCamera
import devliving.online.mvbarcodereader.BarcodeCaptureFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/**
 * Adding a camera from the list's add menu: by scanning its code, or by typing its UID, through the
 * scan screen, the stand-in camera's checks and the password dialogs, back to the saved list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddCameraJobsTest.PlayServicesPresent::class])
class AddCameraJobsTest {

    /** Google Play services as on a phone that has them (the scanner needs them). */
    @Implements(GoogleApiAvailability::class)
    class PlayServicesPresent {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    @get:Rule
    val standIns = StandIns()

    private val activities = ArrayList<FragmentActivity>()
    private var scanRequest: android.content.Intent? = null

    @Before
    fun setUp() {
        standIns.startShareServer()
        val context = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_settings_imported), true)
                .putBoolean("KEY_FIRST_LAUNCH", false).commit()
    }

    @After
    fun tearDown() {
        for (a in activities) a.finish()
        ShadowLooper.idleMainLooper()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEdit(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    private fun dialog(scan: ScanCameraFragment, tag: String): AlertDialog {
        waitFor("dialog $tag") { (scan.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return (scan.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun enter(dialog: AlertDialog, text: String) {
        findEdit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Opens the scan screen from the list's add menu; returns the list, the scan screen and its fragment. */
    private fun openScanner(): Triple<ActivityCameraList, ActivityScanCamera, ScanCameraFragment> {
        val list = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        activities.add(list)
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_camera_list_add))
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(ActivityScanCamera::class.java.name, request.intent.component!!.className)
        scanRequest = request.intent
        val scan = Robolectric.buildActivity(ActivityScanCamera::class.java, request.intent).setup().get()
        activities.add(scan)
        ShadowLooper.idleMainLooper()
        return Triple(list, scan, scan.supportFragmentManager.findFragmentById(R.id.container_framelayout) as ScanCameraFragment)
    }

    /** Hands the scan screen's result back to the list, as the system does when it finishes. */
    private fun returnResult(list: ActivityCameraList, scan: ActivityScanCamera, uid: String): Babycamera {
        waitFor("scan screen finished") { scan.isFinishing }
        shadowOf(list).receiveResult(scanRequest, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        ShadowLooper.idleMainLooper()
        // Listed: the list's one row is this camera.
        val rows = list.supportFragmentManager.findFragmentById(R.id.container_framelayout)!!.view!!
                .findViewById<RecyclerView>(R.id.recyclerView).adapter as CameraListAdapter
        assertEquals(1, rows.itemCount)
        assertEquals(uid, rows.getItem(0)!!.uid)
        return Realm.getDefaultInstance().use { it.copyFromRealm(Babycamera.findCameraWithUid(it, uid)!!) }
    }

    @Test
    fun scannedCameraOnTheDefaultPasswordGetsANewOneAndIsSaved() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val camera = StandInCamera.add("SCANCAM1")
        val (list, scan, fragment) = openScanner()

        val scanner = fragment.childFragmentManager.findFragmentById(R.id.mCompoundBarcodeView) as BarcodeCaptureFragment
        scanner.onTextScanned("SCANCAM1;12345678")
        val prompt = dialog(fragment, "changepass")
        // PasswordDialogFragment's rules: at least 8 characters, not the default one.
        enter(prompt, "short1")
        assertTrue(prompt.isShowing)
        enter(prompt, "12345678")
        assertTrue(prompt.isShowing)
        enter(prompt, "Nursery2024")

        val saved = returnResult(list, scan, "SCANCAM1")
        assertEquals("Nursery2024", camera.password())
        assertEquals("Nursery2024", saved.password)
    }

    @Test
    fun typedUidIsCheckedAskedForItsPasswordAndSaved() {
        StandInCamera.add("TYPEDCAM1", "secret99")
        val (list, scan, fragment) = openScanner()

        // No device camera: the manual entry opens at once; an empty entry keeps it open.
        val entry = dialog(fragment, "manualadd")
        enter(entry, "")
        assertTrue(entry.isShowing)
        enter(entry, "TYPEDCAM1;wrongpass")

        // The stand-in refuses the password (-20009): the app asks for it again.
        enter(dialog(fragment, "changepassword"), "secret99")

        val saved = returnResult(list, scan, "TYPEDCAM1")
        assertEquals("secret99", saved.password)
    }
}
