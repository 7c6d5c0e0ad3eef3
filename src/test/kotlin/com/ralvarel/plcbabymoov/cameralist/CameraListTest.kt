/*
 * Drives ActivityCameraList from Realm-saved cameras and reads the outcome in three places: the
 * rows the RecyclerView shows, unmanaged Realm copies of the cameras, and the share server's
 * registrations. save stores a Babycamera built from "uid;pw" and named "Cam uid", and camera
 * reads it back by uid. rows forces a measure and layout so the list binds its rows, then keys
 * them by their shown name; rowMenu and findEdit reach the dialogs the rows open. Adding a camera
 * starts ActivityScanCamera for a result. The test builds that activity from the same intent and
 * hands its result back with receiveResult, so list and scan screen run in order on one thread.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.net.*
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.belmerex.mbccommon.activity.ActivityScanCamera
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PreviewCache
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.settings.ScanCameraFragment
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.ralvarel.plcbabymoov.adapter.CameraListAdapter
import com.ralvarel.plcbabymoov.preferences.GcmTokenStore
import com.makeramen.roundedimageview.RoundedDrawable
import com.tutk.IOTC.StandInCamera
import devliving.online.mvbarcodereader.BarcodeCaptureFragment
import io.realm.Realm
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandIns
import standin.waitFor
import java.io.File

/** The camera list from the launcher: see, add, rename, remove cameras; alerts; access-point mode. */
@RunWith(RobolectricTestRunner::class)
class CameraListTest {

    @get:Rule
    val standIns = StandIns()

    private val context = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<ActivityCameraList>? = null
    /**
     * Kept so tearDown can finish the scan activity that addCamera builds by hand.
     */
    private var scan: ActivityScanCamera? = null

    @Before
    fun setUp() {
        standIns.startShareServer()
        // commit() writes synchronously, so both flags are stored before any activity reads the
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_settings_imported), true)
                .putBoolean("KEY_FIRST_LAUNCH", false).commit()
    }

    @After
    fun tearDown() {
        // The scan screen is finished first, the list is torn down next, and the looper is idled
        // last so work posted during teardown runs inside this test.
        scan?.finish()
        controller?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
    }

    /**
     * use closes the Realm once the transaction commits. registered defaults to true, so only
     * cameras saved with false count as not yet registered.
     */
    private fun save(uid: String, registered: Boolean = true) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { it.copyToRealm(Babycamera("$uid;pw", "Cam $uid").apply { registeredPush = registered }) }
    }

    /**
     * copyFromRealm returns an unmanaged copy that can still be read after use closes the Realm.
     * The result is null when no camera has that uid.
     */
    private fun camera(uid: String) = Realm.getDefaultInstance().use { r -> Babycamera.findCameraWithUid(r, uid)?.let { r.copyFromRealm(it) } }


    private fun start(): ActivityCameraList {
        // Stored in the field so tearDown destroys this screen.
        controller = Robolectric.buildActivity(ActivityCameraList::class.java).setup()
        return controller!!.get()
    }

    private fun fragment(activity: ActivityCameraList) =
            activity.supportFragmentManager.findFragmentById(R.id.container_framelayout) as CameraListFragment

    private fun list(activity: ActivityCameraList) = fragment(activity).view!!.findViewById<RecyclerView>(R.id.recyclerView)

    /** The list's camera rows by the name they show. */
    private fun rows(activity: ActivityCameraList): Map<String, View> {
        ShadowLooper.idleMainLooper()
        val list = list(activity)
        // A detached RecyclerView does not lay itself out, so it is measured exactly at 720 by
        // 4000 pixels and laid out to make it bind its rows. Children without the name TextView
        // are dropped, and associateBy keeps the last row when two share a name.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.textView) != null }
                .associateBy { it.findViewById<TextView>(R.id.textView).text.toString() }
    }

    /**
     * The dot is told apart by the drawable resource it was created from: connected or
     * disconnected shape.
     */
    private fun dot(row: View) = shadowOf(row.findViewById<ImageView>(R.id.imageViewStatus).drawable).createdFromResId

    /** Picks an item of a row's menu; returns the AlertDialog it opens under [tag]. */
    private fun rowMenu(activity: ActivityCameraList, row: View, item: Int, tag: String): AlertDialog {
        // The click opens the row's popup. The item is then performed directly on the view
        // holder's popup menu instead of tapping a menu view.
        row.findViewById<View>(R.id.buttonMenu).performClick()
        (list(activity).getChildViewHolder(row) as CameraListAdapter.CameraViewHolder).popupMenu.menu.performIdentifierAction(item, 0)
        ShadowLooper.idleMainLooper()
        return (fragment(activity).childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Depth-first search that returns the first EditText in a view tree, or null when there is
     * none.
     */
    private fun findEdit(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { g ->
        (0 until g.childCount).asSequence().mapNotNull { findEdit(g.getChildAt(it)) }.firstOrNull() }

    @Test
    fun listShowsEachCameraOnlineOrOfflineAndOpensOrProbesOnTap() {
        // Only CAM1 gets a StandInCamera, so CAM2 is expected to end offline.
        standIns.camera("CAM1", "pw")
        save("CAM1")
        save("CAM2")
        // CAM1's last preview, larger than the placeholder.
        android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90,
                File(PreviewCache.getCacheDirectory(context), PreviewCache.filePrefix + "CAM1").outputStream())
        // The preview file is written before the activity starts, so the first bind can load it.
        // An 80-pixel width tells it apart from the placeholder.
        val activity = start()
        // Picasso hands its results to the main thread in batches 200 ms apart on the clock.
        waitFor("CAM1 preview") { ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
            (rows(activity)["Cam CAM1"]?.findViewById<ImageView>(R.id.imageView)?.drawable as? RoundedDrawable)?.sourceBitmap?.width == 80 }
        // Statuses come from connection attempts, so the test polls the Realm copies until both
        // settle.
        waitFor("statuses") { camera("CAM1")!!.statut == Babycamera.STATUT_ONLINE && camera("CAM2")!!.statut == Babycamera.STATUT_OFFLINE }
        val rows = rows(activity)
        assertEquals(setOf("Cam CAM1", "Cam CAM2"), rows.keys)
        assertEquals(R.drawable.shape_circle_connected, dot(rows["Cam CAM1"]!!))
        assertEquals(R.drawable.shape_circle_disconnected, dot(rows["Cam CAM2"]!!))

        // The offline camera comes up: a tap probes it again.
        standIns.camera("CAM2", "pw")
        // Taps the row taken before CAM2 came up; the status change is checked in Realm and then
        // on a fresh row.
        rows["Cam CAM2"]!!.performClick()
        waitFor("CAM2 online") { camera("CAM2")!!.statut == Babycamera.STATUT_ONLINE }
        assertEquals(R.drawable.shape_circle_connected, dot(rows(activity)["Cam CAM2"]!!))

        // Pull to refresh sees CAM1 gone.
        StandInCamera.get("CAM1")!!.online = false
        // onRefresh is called directly, as a pull-to-refresh gesture would call it.
        fragment(activity).onRefresh()
        waitFor("CAM1 offline") { camera("CAM1")!!.statut == Babycamera.STATUT_OFFLINE }

        // An online camera opens its live screen.
        rows(activity)["Cam CAM2"]!!.performClick()
        // nextStartedActivity returns the last intent the activity started.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityMBCCameraDetail::class.java.name, started.component!!.className)
        assertEquals("CAM2", started.getStringExtra(PrefKeys.uidKey))
    }

    private fun dialog(scan: ScanCameraFragment, tag: String): AlertDialog {
        // The nullable cast lets the wait go on while no fragment with the tag exists yet.
        waitFor("dialog $tag") { (scan.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return (scan.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Types into the first EditText of the dialog and presses the positive button, then idles the
     * looper so the dialog's handling runs. A dialog that rejects the text stays showing.
     */
    private fun enter(dialog: AlertDialog, text: String) {
        findEdit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Add menu, then [add] on the scan screen, whose result goes back to the list; returns the saved camera. */
    private fun addCamera(uid: String, add: (ScanCameraFragment) -> Unit): Babycamera {
        val list = start()
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_camera_list_add))
        // The scan activity is built from this exact intent, so receiveResult below can match it
        // to the pending request.
        val request: Intent = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(ActivityScanCamera::class.java.name, request.component!!.className)
        val scan = Robolectric.buildActivity(ActivityScanCamera::class.java, request).setup().get().also { scan = it }
        ShadowLooper.idleMainLooper()
        add(scan.supportFragmentManager.findFragmentById(R.id.container_framelayout) as ScanCameraFragment)
        waitFor("scan screen finished") { scan.isFinishing }
        // Delivers the scan screen's result code and intent to the list as the answer to that
        // request.
        shadowOf(list).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // Saved and listed.
        assertEquals(listOf(context.getString(R.string.generic_my_babycamera)), rows(list).keys.toList())
        return camera(uid)!!
    }

    @Test
    fun scannedCameraOnTheDefaultPasswordGetsANewOneAndIsSaved() {
        // Gives Robolectric one device camera and grants the camera permission, so the scan screen
        // uses the barcode reader instead of manual entry.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val camera = standIns.camera("SCANCAM1")
        val saved = addCamera("SCANCAM1") { fragment ->
            (fragment.childFragmentManager.findFragmentById(R.id.mCompoundBarcodeView) as BarcodeCaptureFragment).onTextScanned("SCANCAM1;12345678")
            val prompt = dialog(fragment, "changepass")
            // No way round the new password: back leaves the prompt up.
            prompt.onBackPressed()
            assertTrue(prompt.isShowing)
            // PasswordDialogFragment's rules: at least 8 characters, not the default one.
            enter(prompt, "short1")
            assertTrue(prompt.isShowing)
            enter(prompt, "12345678")
            assertTrue(prompt.isShowing)
            enter(prompt, "Nursery2024")
        }
        // The password must change both on the camera itself and in the saved record.
        assertEquals("Nursery2024", camera.password())
        assertEquals("Nursery2024", saved.password)
    }

    @Test
    fun typedUidIsCheckedAskedForItsPasswordAndSaved() {
        standIns.camera("TYPEDCAM1", "secret99")
        val saved = addCamera("TYPEDCAM1") { fragment ->
            // No device camera: the manual entry opens at once; an empty entry keeps it open.
            val entry = dialog(fragment, "manualadd")
            enter(entry, "")
            assertTrue(entry.isShowing)
            // The uid matches, but the password is not the camera's.
            enter(entry, "TYPEDCAM1;wrongpass")
            // The stand-in refuses the password (-20009): the app asks for it again.
            enter(dialog(fragment, "changepassword"), "secret99")
        }
        assertEquals("secret99", saved.password)
    }

    @Test
    fun renameFromTheRowMenuSavesAndShowsTheNewName() {
        save("CAM1")
        val activity = start()
        // The dialog is found under the "renamedialog" tag and opens filled with the current name.
        val dialog = rowMenu(activity, rows(activity)["Cam CAM1"]!!, R.id.menu_rename_camera, "renamedialog")
        val edit = findEdit(dialog.window!!.decorView)!!
        assertEquals("Cam CAM1", edit.text.toString())
        edit.setText("Nursery")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The new name must reach both Realm and the list.
        assertEquals("Nursery", camera("CAM1")!!.name)
        assertTrue(rows(activity).containsKey("Nursery"))
    }

    /** The share server's alert registrations of this phone (sharetype M), as uid to token. */
    private fun registrations() = standIns.shareServer!!.registrations.filter { it.sharetype == "M" }.associate { it.uid to it.token }

    @Test
    fun camerasNotYetRegisteredAreRegisteredForAlerts() {
        // Only NEWCAM1 starts unregistered. Comparing the whole map shows OLDCAM1 is not
        // registered again and NEWCAM1 is registered with this phone's stored token.
        save("NEWCAM1", registered = false)
        save("OLDCAM1")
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
        val preview = File(PreviewCache.getCacheDirectory(context), PreviewCache.filePrefix + "CAM1").apply { writeText("jpeg") }
        val activity = start()
        // Removal is tested on a camera that is registered, online and has a client, so each of
        // them can be seen to go.
        waitFor("registered and online") { camera("CAM1")!!.registeredPush && camera("CAM1")!!.statut == Babycamera.STATUT_ONLINE }
        assertNotNull(ClientRegistry.getClient("CAM1"))

        rowMenu(activity, rows(activity)["Cam CAM1"]!!, R.id.menu_remove_camera, "deletedialog")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Unregistering is waited for, because it reaches the server after the dialog closes.
        waitFor("unregistered") { registrations().isEmpty() }
        // Removal must drop the Realm record, the preview file, the ClientRegistry entry and the
        // row.
        assertNull(camera("CAM1"))
        assertFalse(preview.exists())
        assertNull(ClientRegistry.getClient("CAM1"))
        assertTrue(rows(activity).isEmpty())
    }

    @Test
    fun onTheCamerasOwnWifiThatCameraIsMarkedConnectedAndOpensOnItsAddress() {
        val camera = standIns.camera("APCAM1", "pw")
        // Ap network type and a serial number matching the uid are the settings this camera server
        // reports for APCAM1.
        camera.settings["Interface1.NetworkType"] = "Ap"
        camera.settings["Root.Properties.System.SerialNumber"] = "APCAM1"
        standIns.startCameraServer(camera)
        save("APCAM1")
        save("OTHERCAM")
        // The phone is on the camera's Wi-Fi: its gateway is the camera's address (127.0.0.1 here).
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Both the active Wi-Fi network and this gateway are set, because the app reads the
        // phone's Wi-Fi state from these two services.
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F })

        val activity = start()
        // Only the camera whose server answers on the gateway is marked connected; OTHERCAM stays
        // disconnected.
        waitFor("connected dot") { dot(rows(activity)["Cam APCAM1"]!!) == R.drawable.shape_circle_connected }
        assertEquals(R.drawable.shape_circle_disconnected, dot(rows(activity)["Cam OTHERCAM"]!!))

        rows(activity)["Cam APCAM1"]!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityMBCCameraDetail::class.java.name, started.component!!.className)
        assertEquals("APCAM1", started.getStringExtra(PrefKeys.uidKey))
        // The live screen receives the gateway address through the ip extra, so it connects on the
        // local network.
        assertEquals("127.0.0.1", started.getStringExtra(PrefKeys.ipKey))
    }
}
