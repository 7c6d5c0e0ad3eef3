package com.ralvarel.plcbabymoov.cameralist

import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.model.Babycamera
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.ralvarel.plcbabymoov.adapter.CameraListAdapter
import com.tutk.IOTC.StandInCamera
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** The camera list's own jobs, from the launcher: see the cameras and their state, rename one. */
@RunWith(RobolectricTestRunner::class)
class CameraListJobsTest {

    @get:Rule
    val standIns = StandIns()

    private var controller: ActivityController<ActivityCameraList>? = null

    @Before
    fun setUp() {
        standIns.startShareServer()
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_settings_imported), true)
                .putBoolean("KEY_FIRST_LAUNCH", false).commit()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun save(vararg uidPass: String) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { for (s in uidPass) it.copyToRealm(Babycamera(s, "Cam " + s.substringBefore(';'))) }
    }

    private fun statut(uid: String) = Realm.getDefaultInstance().use { Babycamera.findCameraWithUid(it, uid)!!.statut }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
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
                .associateBy { it.findViewById<TextView>(R.id.textView).text.toString() }
    }

    private fun dot(row: View) = shadowOf(row.findViewById<ImageView>(R.id.imageViewStatus).drawable).createdFromResId

    @Test
    fun listShowsEachCameraOnlineOrOfflineAndOpensOrProbesOnTap() {
        StandInCamera.add("CAM1", "pw1")
        save("CAM1;pw1", "CAM2;pw2")
        val activity = start()
        waitFor("statuses") { statut("CAM1") == Babycamera.STATUT_ONLINE && statut("CAM2") == Babycamera.STATUT_OFFLINE }
        val rows = rows(activity)
        assertEquals(setOf("Cam CAM1", "Cam CAM2"), rows.keys)
        assertEquals(R.drawable.shape_circle_connected, dot(rows["Cam CAM1"]!!))
        assertEquals(R.drawable.shape_circle_disconnected, dot(rows["Cam CAM2"]!!))

        // The offline camera comes up: a tap probes it again.
        StandInCamera.add("CAM2", "pw2")
        rows["Cam CAM2"]!!.performClick()
        waitFor("CAM2 online") { statut("CAM2") == Babycamera.STATUT_ONLINE }
        assertEquals(R.drawable.shape_circle_connected, dot(rows(activity)["Cam CAM2"]!!))

        // Pull to refresh sees CAM1 gone.
        StandInCamera.get("CAM1")!!.online = false
        fragment(activity).onRefresh()
        waitFor("CAM1 offline") { statut("CAM1") == Babycamera.STATUT_OFFLINE }

        // An online camera opens its live screen.
        rows(activity)["Cam CAM2"]!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityMBCCameraDetail::class.java.name, started.component!!.className)
        assertEquals("CAM2", started.getStringExtra(PrefKeys.uidKey))
    }

    @Test
    fun renameFromTheRowMenuSavesAndShowsTheNewName() {
        save("CAM1;pw1")
        val activity = start()
        val list = fragment(activity).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val row = rows(activity)["Cam CAM1"]!!
        row.findViewById<View>(R.id.buttonMenu).performClick()
        val holder = list.getChildViewHolder(row) as CameraListAdapter.CameraViewHolder
        holder.popupMenu.menu.performIdentifierAction(R.id.menu_rename_camera, 0)
        ShadowLooper.idleMainLooper()

        val dialog = (fragment(activity).childFragmentManager.findFragmentByTag("renamedialog") as DialogFragment).dialog as AlertDialog
        assertEquals("Cam CAM1", dialog.findViewById<EditText>(android.R.id.edit)?.text?.toString()
                ?: findEdit(dialog.window!!.decorView)!!.text.toString())
        findEdit(dialog.window!!.decorView)!!.setText("Nursery")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals("Nursery", Realm.getDefaultInstance().use { Babycamera.findCameraWithUid(it, "CAM1")!!.name })
        assertTrue(rows(activity).containsKey("Nursery"))
    }

    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEdit(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}
