/*
 * Robolectric tests that open ActivityMBCCameraDetail for StandIns.UID, pick an entry from its
 * settings drawer by index, and check that each settings page shows the camera's settings map and
 * writes changes back into it. openLive and openSettings open the screens and wait for them. pref,
 * dialog, find, ok and type reach preferences and dialog fields. LAN tests start the rule's camera
 * server and open the screen by address, and firmware tests also run a local HttpServer for the
 * update list. tearDown destroys every opened controller newest first, stops that server and
 * restores the default time zone.
 */
package com.belmerex.mbccommon.settings

import android.app.Dialog
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.SeekBar
import android.widget.TextView
import android.view.MotionEvent
import com.appyvet.rangebar.RangeBar
import com.belmerex.mbccommon.dialog.SongsHelpFragment
import com.belmerex.mbccommon.model.Song
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.design.widget.NavigationView
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.preference.ListPreference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.SeekBarPreference
import android.support.v7.preference.SwitchPreferenceCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.belmerex.mbccommon.activity.ActivityCheckFirmware
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.preference.ColorPickerPreference
import com.belmerex.mbccommon.preference.RangeBarPreference
import com.belmerex.mbccommon.view.CirclesDrawingView
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.sun.net.httpserver.HttpServer
import com.tutk.IOTC.StandInCamera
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import standin.waitFor
import java.net.InetSocketAddress
import java.util.TimeZone

/**
 * The camera settings screens, each opened from the live screen's settings drawer for a
 * stand-in camera, over P2P (CGI tunnel) or on the LAN (the camera's HTTP stand-in), reading and
 * writing the camera's settings map.
 */
@RunWith(RobolectricTestRunner::class)
class CameraSettingsTest {
    @get:Rule val standIns = StandIns()
    private val uid = StandIns.UID
    private lateinit var camera: StandInCamera
    /**
     * Every controller opened, live or firmware screen, so tearDown can close it. A test that
     * closes one itself removes it from the list.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Set only by serveUpdateList, and stopped in tearDown.
     */
    private var jsonServer: HttpServer? = null

    @Before
    fun setUp() {
        camera = standIns.camera()
        // The live screen needs the camera's Realm row before it opens.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(uid)) } }
    }

    @After
    fun tearDown() {
        // Newest first, so a firmware screen is closed before the live screen it was started from.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        jsonServer?.stop(0)
        // setDefault(null) puts back the JVM's startup zone after the songs test switches to
        // Kolkata.
        TimeZone.setDefault(null)
    }

    /** Opens the live screen (on the LAN at the camera's address when [lan]) and waits for the camera. */
    private fun openLive(lan: Boolean = false): ActivityController<ActivityMBCCameraDetail> {
        val app = RuntimeEnvironment.getApplication()
        // When lan is set, the intent carries the loopback address, so the client goes straight to
        // the camera's HTTP server.
        val intent = if (lan) ActivityMBCCameraDetail.createIntentWithIp(app, StandIns.LOOPBACK, uid)
                     else ActivityMBCCameraDetail.createIntent(app, uid)
        val c = Robolectric.buildActivity(ActivityMBCCameraDetail::class.java, intent).setup()
        controllers.add(c)
        // The client connects asynchronously, and the settings pages need a connection before they
        // can load.
        waitFor("the camera to connect") { ClientRegistry.getClient(uid)?.isConnected == true }
        return c
    }

    /**
     * Opens the live screen, then picks settings drawer entry [index] (ItemMenuSettings order) and
     * waits for its values.
     */
    private fun <T : Fragment> openSettings(index: Int, lan: Boolean = false): T {
        val c = openLive(lan)
        // Item ids match their index: 0 alerts, 1 night light, 2 songs, 3 settings, 4 about, as
        // the tests' casts show.
        c.get().findViewById<NavigationView>(R.id.navigationViewSettings)!!.menu.performIdentifierAction(index, 0)
        // Runs the fragment transaction so that findFragmentById can see the new page.
        ShadowLooper.idleMainLooper()
        // The cast to T is unchecked. A wrong index only fails with ClassCastException where the
        // caller uses the result as its own type.
        @Suppress("UNCHECKED_CAST")
        val fragment = c.get().supportFragmentManager.findFragmentById(R.id.mFrameLayoutContainer) as T
        // The values load behind a progress dialog, which goes when they are in.
        if (fragment is BasePreferenceFragment) waitFor("the camera's values") { ShadowDialog.getLatestDialog()?.isShowing == false }
        return fragment
    }

    /**
     * The key comes from the string resource, the same key the page's SharedPreferences use.
     */
    private fun pref(f: PreferenceFragmentCompat, key: Int) = f.findPreference(f.getString(key))

    private fun dialog(fm: FragmentManager, tag: String): Dialog {
        // A DialogFragment's dialog exists only after its transaction runs, so this polls until it
        // shows.
        waitFor("dialog $tag") { (fm.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (fm.findFragmentByTag(tag) as DialogFragment).dialog!!
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match, or null if
     * there is none.
     */
    private fun <V : View> find(view: View, type: Class<V>): V? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun Dialog.ok() {
        // button1 is the positive button of an AlertDialog. The looper then runs whatever the
        // click posts.
        findViewById<Button>(android.R.id.button1)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Types into the first EditText in the dialog's window, found depth-first.
     */
    private fun Dialog.type(text: String) = find(window!!.decorView, EditText::class.java)!!.setText(text)

    @Test
    fun nightLightLoadsTheCameraAndSendsColourLightAndIntensity() {
        // Only the timer is preset. The colour 255,200,120 and intensity 2 checked below are the
        // camera's own defaults.
        camera.settings["Root.ColorLight.Timer"] = "25"
        val f = openSettings<NightLightFragment>(1)
        val prefs = f.preferenceManager.sharedPreferences
        // The colour arrives after the other values, so it is waited for.
        waitFor("the camera's colour") { prefs.getInt(f.getString(R.string.key_nightlight_color), 0) == Color.rgb(255, 200, 120) }
        val intensity = pref(f, R.string.key_nightlight_intensity) as ListPreference
        assertEquals("2", intensity.value)
        assertEquals(25, (pref(f, R.string.key_nightlight_timer) as SeekBarPreference).value)

        (pref(f, R.string.key_nightlight_color) as ColorPickerPreference).saveColor(Color.rgb(10, 20, 30))
        // A single saveColor call must produce all three channel values on the camera.
        waitFor("one red/green/blue update") {
            camera.settings["Root.ColorLight.Red"] == "10" && camera.settings["Root.ColorLight.Green"] == "20" && camera.settings["Root.ColorLight.Blue"] == "30"
        }
        // The centre click turns the light on, and the camera stores Enabled as 1.
        f.onCenterClick(true)
        waitFor("the light to go on") { camera.settings["Root.ColorLight.Enabled"] == "1" }
        // The last entry value, which the camera must then hold as 3.
        intensity.value = intensity.entryValues.last().toString()
        (pref(f, R.string.key_nightlight_rainbow) as SwitchPreferenceCompat).isChecked = true
        pref(f, R.string.key_nightlight_timer_on).performClick() // on (timer 25) to off
        waitFor("the intensity, rainbow and timer") {
            camera.settings["Root.ColorLight.Intensity"] == "3" && camera.settings["Root.ColorLight.Rainbow"] == "1" && camera.settings["Root.ColorLight.Timer"] == "0"
        }
    }

    @Test
    fun nightLightLeavesATimerOfZeroOff() {
        // A timer of 0 must show the switch off and the slider at 0.
        camera.settings["Root.ColorLight.Timer"] = "0"
        val f = openSettings<NightLightFragment>(1)
        assertFalse((pref(f, R.string.key_nightlight_timer_on) as SwitchPreferenceCompat).isChecked)
        assertEquals(0, (pref(f, R.string.key_nightlight_timer) as SeekBarPreference).value)
        ShadowLooper.idleMainLooper()
        // After the looper runs, the camera still holds 0, so showing the timer as off sends no
        // new value.
        assertEquals("0", camera.settings["Root.ColorLight.Timer"])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1600dp")
    fun nightLightWheelSendsTheColourUnderTheFinger() {
        val f = openSettings<NightLightFragment>(1)
        val wheel = f.listView.findViewById<CirclesDrawingView>(R.id.circleDrawingView)!!
        // The wheel's own drawable, decoded so the test knows which colour lies under each point.
        val picture = BitmapFactory.decodeResource(f.resources, R.drawable.picker_circle_resgen)
        for (colour in listOf(Color.RED, Color.GREEN, Color.BLUE)) {
            val at = wheel.colorToPoint(colour)
            // Scales the view point to bitmap size; for example, x 90 on a 360 px view over a 720
            // px picture reads column 180.
            val shown = picture.getPixel((at.x * picture.width / wheel.width).toInt(), (at.y * picture.height / wheel.height).toInt())
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0))
                wheel.draw(Canvas(Bitmap.createBitmap(wheel.width, wheel.height, Bitmap.Config.ARGB_8888))) // a frame: the colour under the finger
            }
            // The picker button sends the colour chosen on the wheel.
            f.listView.findViewById<View>(R.id.buttonPicker)!!.performClick()
            waitFor("the colour under the finger on the camera") {
                listOf("Red" to Color.red(shown), "Green" to Color.green(shown), "Blue" to Color.blue(shown))
                        .all { (c, v) -> Math.abs(camera.settings["Root.ColorLight.$c"]!!.toInt() - v) < 8 }
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    fun nightLightKeepsRedAmongTheRecentColours() {
        val f = openSettings<NightLightFragment>(1)
        (pref(f, R.string.key_nightlight_color) as ColorPickerPreference).applyColor(Color.RED)
        f.listView.findViewById<View>(R.id.buttonPicker)!!.performClick()
        ShadowLooper.idleMainLooper()
        // The fixed white swatch first, then red in the first recent slot; each swatch its own colour.
        val swatch = { id: Int -> f.listView.findViewById<View>(id)!! }
        // The first swatch stays white and the second becomes visible in red.
        assertEquals(Color.WHITE, (swatch(R.id.savedColor1).background as GradientDrawable).color!!.defaultColor)
        assertEquals(View.VISIBLE, swatch(R.id.savedColor2).visibility)
        assertEquals(Color.RED, (swatch(R.id.savedColor2).background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // the whole list in view: the range bar is shown as the values load
    fun alertsLoadTheCameraValuesAndSendChanges() {
        // Both values are preset so the sliders can be checked against them.
        camera.settings["Root.Sound.Threshold"] = "45"
        camera.settings["Root.Motion.Interval"] = "300"
        val f = openSettings<AlertsFragment>(0)
        val prefs = f.preferenceManager.sharedPreferences
        assertEquals(45, (pref(f, R.string.key_mic_detection_sensitivity) as SeekBarPreference).value)
        assertEquals(300, (pref(f, R.string.key_motion_detection_value) as SeekBarPreference).value)
        // Motion detection is on by the camera's default.
        assertTrue((pref(f, R.string.key_motion_detection_enabled) as SwitchPreferenceCompat).isChecked)
        // The range bar keeps its pair a moment (300 ms) before storing it.
        waitFor("the camera's temperature range") {
            // 16 and 26 are the camera's default temperature thresholds, stored as strings.
            prefs.getString(f.getString(R.string.key_temp_detection_thresholdlow), null) == "16" &&
                    prefs.getString(f.getString(R.string.key_temp_detection_thresholdhigh), null) == "26"
        }

        (pref(f, R.string.key_motion_detection_enabled) as SwitchPreferenceCompat).isChecked = false
        (pref(f, R.string.key_motion_detection_value) as SeekBarPreference).value = 600
        // Both preference changes must reach the camera's map.
        waitFor("the changes on the camera") {
            camera.settings["Root.Motion.Enabled"] == "0" && camera.settings["Root.Motion.Interval"] == "600"
        }
        // A tap at the bar's left end moves the low thumb there: the camera gets the value shown.
        val bar = f.listView.findViewById<RangeBar>(R.id.rangeBar)!!
        // Down and up at x = 1 on the bar's middle line is a tap at its left end.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, bar.height / 2f, 0))
        val shown = f.listView.findViewById<TextView>(R.id.rangeMin)!!
        // The text shown and the camera's value must agree, whichever value the left end gives.
        waitFor("the low threshold shown and sent") { shown.text.isNotEmpty() && shown.text == "${camera.settings["Root.Temperature.Low"]}°C" }
    }

    /** A range bar whose ticks start above 0: its pins show the camera's values, and a tap sends the value it shows. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    fun alertsRangeFromTenShowsAndSendsTheCameraValues() {
        val f = openSettings<AlertsFragment>(0)
        val prefs = f.preferenceManager.sharedPreferences
        waitFor("the camera's temperature range") { prefs.getString(f.getString(R.string.key_temp_detection_thresholdhigh), null) == "26" }
        (pref(f, R.string.key_temp_detection_threshold) as RangeBarPreference).setDefaultRange(10, 40)
        // Rebinds the list so the range bar is drawn again with the new 10..40 range.
        f.listView.adapter!!.notifyDataSetChanged()
        ShadowLooper.idleMainLooper()
        // The pins still show the camera's 16 and 26, not values shifted by the range starting at
        // 10.
        assertEquals("16°C", f.listView.findViewById<TextView>(R.id.rangeMin)!!.text.toString())
        assertEquals("26°C", f.listView.findViewById<TextView>(R.id.rangeMax)!!.text.toString())
        val bar = f.listView.findViewById<RangeBar>(R.id.rangeBar)!!
        // A tap at the left end now gives 10, the lowest value of the range.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, bar.height / 2f, 0))
        assertEquals("10°C", f.listView.findViewById<TextView>(R.id.rangeMin)!!.text.toString())
        waitFor("the low threshold sent") { camera.settings["Root.Temperature.Low"] == "10" }
    }

    @Test
    fun alertsLeftWhileLoadingPutTheirLoadingDialogAway() {
        val c = openLive()
        synchronized(camera.settings) { // the camera holds its answers until the screen is left
            c.get().findViewById<NavigationView>(R.id.navigationViewSettings)!!.menu.performIdentifierAction(0, 0)
            ShadowLooper.idleMainLooper()
            // Back is pressed while the alerts page is still waiting for the camera.
            c.get().onBackPressed()
            ShadowLooper.idleMainLooper()
        }
        // Once the camera answers, the loading dialog must not stay on screen.
        waitFor("the loading dialog to go") { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun wifiNameAndPasswordAreSentAndThePasswordIsKept() {
        camera.settings["Root.Audio.MicVolume"] = "9" // outside the list's choices
        // Index 3 is the general settings page.
        val f = openSettings<SettingsFragment>(3)
        // "BabyCamera" is the camera's default SSID, loaded into the page's preferences.
        assertEquals("BabyCamera", f.preferenceManager.sharedPreferences.getString(f.getString(R.string.key_ssid_login), null))
        // Turns on the phone battery alert, so the low-battery broadcast below must raise a toast.
        pref(f, R.string.key_alert_battery).performClick()
        f.activity!!.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("this phone's battery"))
        val speaker = pref(f, R.string.key_volume_camera) as ListPreference
        // entry is the label shown for the speaker volume the camera holds.
        assertEquals("3", speaker.entry)
        // The microphone value 9 is kept even though the list has no such choice.
        assertEquals("9", (pref(f, R.string.key_volume_mic) as ListPreference).value)
        speaker.value = "5"
        waitFor("the camera volume") { camera.settings["Root.Audio.SpeakerVolume"] == "5" }

        pref(f, R.string.key_ssid_login).performClick()
        // The "edittext" dialog takes the new network name, and OK sends it.
        dialog(f.childFragmentManager, "edittext").apply { type("Nursery") }.ok()
        waitFor("the new name") { camera.settings["Root.Wireless.SSID"] == "Nursery" }

        pref(f, R.string.key_ssid_password).performClick()
        val password = dialog(f.childFragmentManager, "changepass")
        // Each refused password must leave the dialog open after OK. The assertion message names
        // the password that failed.
        for (refused in listOf("short12", "12345678")) {
            password.type(refused)
            password.ok()
            assertTrue(refused, password.isShowing)
        }
        password.type("Lullaby2026")
        password.ok()
        val client = ClientRegistry.getClient(uid)!!
        // An accepted password must be stored in three places: the client, the camera and the
        // Realm row.
        waitFor("the new password kept") { client.password == "Lullaby2026" }
        assertEquals("Lullaby2026", camera.password())
        Realm.getDefaultInstance().use { assertEquals("Lullaby2026", Babycamera.findCameraWithUid(it, uid)!!.password) }
    }

    @Test
    fun aboutShowsFirmwareAppVersionUidAndConnection() {
        val about = openSettings<AboutFragment>(4)
        val firmware = pref(about, R.string.key_firmware_version)
        // The firmware version comes from the camera asynchronously, while the app version is
        // already set.
        waitFor("the firmware version") { firmware.summary == "1.0.0" }
        assertEquals("1.0.0", pref(about, R.string.key_app_version).summary)
        assertTrue(pref(about, R.string.key_uid).summary.startsWith(uid))
        // A P2P session shows nothing after the comma, whereas a LAN session shows the address
        // there.
        assertEquals("CONNECTION_TYPE_P2P(0), ", pref(about, R.string.key_debug).summary)
    }

    @Test
    fun factoryResetOnTheLan() {
        standIns.startCameraServer(camera)
        camera.settings["Root.Wireless.SSID"] = "Nursery"
        val f = openSettings<SettingsFragment>(3, lan = true)
        // Loading the page must not send the loaded values back as updates.
        assertEquals("the loaded values are not sent back", listOf<String>(), standIns.cameraServer!!.requests.filter { "action=update" in it })
        val reset = pref(f, R.string.key_reset)
        // The reset entry is shown for this LAN session.
        assertTrue(reset.isVisible)
        reset.performClick()
        dialog(f.childFragmentManager, "resetdialog").ok()
        waitFor("factory_default") { camera.actions.contains("factory_default") }
        // The factory reset restores the default SSID even though "Nursery" was set before.
        assertEquals("BabyCamera", camera.settings["Root.Wireless.SSID"])
    }

    /**
     * Serves /ota.json on a free loopback port (port 0) with a single module whose M0_CODE comes
     * from code() on each request. A test can therefore change the offered code between checks;
     * the function returns the list's URL.
     */
    private fun serveUpdateList(code: () -> String): String {
        val server = HttpServer.create(InetSocketAddress(StandIns.LOOPBACK, 0), 0)
        server.createContext("/ota.json") { exchange ->
            val body = """[{"OTA_COUNT":"1","M0_NAME":"cam","M0_VER":"2.0.0","M0_CODE":"${code()}","M0_URL":"http://127.0.0.1/fw.bin","M0_PORT":"80"}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Kept so that tearDown stops it.
        jsonServer = server
        return "http://${StandIns.LOOPBACK}:${server.address.port}/ota.json"
    }

    @Test
    fun firmwareIsOfferedOnlyWhenNewerThenInstalledAndTheCameraReopens() {
        // The offered code starts at 100, and the test raises it to 200 later.
        var offered = "100"
        camera.settings["Root.Properties.OTA.JSONURL"] = serveUpdateList { offered }
        standIns.startCameraServer(camera)
        val server = standIns.cameraServer!!
        // The camera server takes 1.5 s to reboot after the update.
        server.rebootMillis = 1500
        val f = openSettings<SettingsFragment>(3, lan = true)
        val detail = f.activity!!
        val check = pref(f, R.string.key_check_firmware)

        check.performClick()
        // The live screen's own check stores only its date; this one stores the versions.
        waitFor("the check to end") { Realm.getDefaultInstance().use { Babycamera.findCameraWithUid(it, uid)!!.versionServer == 100 } }
        // A code equal to the installed version brings no "update" dialog.
        assertNull("no offer when current", detail.supportFragmentManager.findFragmentByTag("update"))

        offered = "200"
        check.performClick()
        // With 200 offered, the dialog appears, and OK opens the firmware screen and closes the
        // live screen.
        dialog(detail.supportFragmentManager, "update").ok()
        val firmwareIntent = shadowOf(detail).nextStartedActivity
        assertEquals(ActivityCheckFirmware::class.java.name, firmwareIntent.component!!.className)
        assertTrue(detail.isFinishing)

        // Robolectric only records the start, so the firmware screen is built from the captured
        // intent.
        val firmware = Robolectric.buildActivity(ActivityCheckFirmware::class.java, firmwareIntent).setup()
        controllers.add(firmware)
        assertEquals("Version 200 is available", firmware.get().findViewById<TextView>(R.id.textViewNewUpdate)!!.text.toString())
        assertTrue(firmware.get().findViewById<TextView>(R.id.textViewMessage)!!.text.endsWith("Time remaining: 4 min"))
        waitFor("ota.cgi") { server.otaRequests.isNotEmpty() }
        // The version sent to the camera is M0_VER from the list.
        assertEquals("2.0.0", server.otaRequests[0]["version"])
        // Up to 40 s for the reboot and reconnection before the live screen is started again.
        waitFor("the camera to come back and reopen", 40000) { shadowOf(firmware.get()).peekNextStartedActivity() != null }
        assertEquals(ActivityMBCCameraDetail::class.java.name, shadowOf(firmware.get()).nextStartedActivity.component!!.className)
        assertEquals("2.0.0", camera.settings["Root.Firmware"])
    }

    @Test
    fun firmwareScreenCheckStoresANewServerVersion() {
        // The server always offers code 200.
        camera.settings["Root.Properties.OTA.JSONURL"] = serveUpdateList { "200" }
        standIns.startCameraServer(camera)
        // Both stored versions are 100, so 200 counts as newer.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(uid).apply { versionCamera = 100; versionServer = 100 }) } }
        val about = openSettings<AboutFragment>(4)
        // The update info is blank and its extra removed, so the firmware screen has to check on
        // its own when the button is pressed.
        val intent = ActivityCheckFirmware.newIntent(about.activity!!, uid, "", "").apply { removeExtra(PrefKeys.updateInfoKey) }
        val firmware = Robolectric.buildActivity(ActivityCheckFirmware::class.java, intent).setup().also { controllers.add(it) }
        firmware.get().findViewById<View>(R.id.buttonUpdate)!!.performClick()
        val offer = firmware.get().findViewById<TextView>(R.id.textViewNewUpdate)!!
        waitFor("the new version stored and shown", 15000) { offer.visibility == View.VISIBLE && offer.text.toString() == "Version 200 is available" }
    }

    @Test
    fun firmwareInstallsOnALanSessionOfACameraOpenedByUid() {
        standIns.startCameraServer(camera)
        val server = standIns.cameraServer!!
        val about = openSettings<AboutFragment>(4)
        assertEquals("CONNECTION_TYPE_LAN(2), 127.0.0.1", pref(about, R.string.key_debug).summary)
        // The update list is passed directly in the intent, so the install starts without a check.
        val json = """{"OTA_COUNT":"1","M0_NAME":"cam","M0_VER":"2.0.0","M0_CODE":"200","M0_URL":"http://127.0.0.1/fw.bin","M0_PORT":"80"}"""
        val firmware = Robolectric.buildActivity(ActivityCheckFirmware::class.java,
                ActivityCheckFirmware.newIntent(about.activity!!, uid, "", json)).setup()
        controllers.add(firmware)
        waitFor("ota.cgi") { server.otaRequests.isNotEmpty() }
        assertEquals("2.0.0", server.otaRequests[0]["version"])
        // Left while the success message shows: the screen's delayed reopening is dropped, no crash.
        val message = firmware.get().findViewById<TextView>(R.id.textViewMessage)!!
        val success = firmware.get().getString(R.string.update_success)
        val looper = ShadowLooper.shadowMainLooper()
        // A 40 s deadline for the success message.
        val end = System.currentTimeMillis() + 40000
        while (message.text != success) { // task by task: the time estimate may follow at once
            check(System.currentTimeMillis() < end) { "timed out waiting for the success message" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        firmware.pause().stop().destroy()
        controllers.remove(firmware)
        // Errors thrown on the main thread are collected instead of ending the run, and the old
        // handler is restored in finally.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // 2.5 s for the screen's delayed reopening to come due, then the looper runs whatever
            // remains.
            Thread.sleep(2500)
            ShadowLooper.idleMainLooper()
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** The phone's music as the picker's content provider gives it: one song. */
    class MusicProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose TITLE is "Brahms".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Audio.Media.TITLE)).apply { addRow(arrayOf("Brahms")) }
        override fun getType(uri: Uri): String? = "audio/mpeg"
        /**
         * Writes are refused: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    private fun RecyclerView.row(position: Int): View {
        // An exact 720x1280 measure and layout makes the RecyclerView bind the holder at position.
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 1280)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Counts only the songs the user added, leaving out the bundled ones.
     */
    private fun customSongs() = Realm.getDefaultInstance().use { it.where(Song::class.java).equalTo("isBabymoov", false).findAll().size }

    @Test
    fun songsAreListedAddedPreviewedDeletedAndUploadedOnTheLan() {
        standIns.startCameraServer(camera)
        val server = standIns.cameraServer!!
        val app = RuntimeEnvironment.getApplication()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) // five and a half hours ahead
        // Every song reports 90000 ms, which is 90 s: the seek bar's maximum is 90 and the length
        // shows as 01:30.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(90000, 0) }
        Robolectric.buildContentProvider(MusicProvider::class.java).create("media")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // Gives the pick intent a handler, so the add-song menu can start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "music"; name = "Picker" } })
        val f = openSettings<SongsFragment>(2, lan = true)
        val activity = f.activity!!
        val list = f.view!!.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals("a header and the two bundled songs", 3, list.adapter!!.itemCount)

        shadowOf(activity).clickMenuItem(R.id.menu_add_song)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // The picker's result hands back one song URI, which the page stores in Realm.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/audio/media/7")))
        ShadowLooper.idleMainLooper()
        assertEquals(1, customSongs())
        // The row count goes from 3 to 5 with one song added. Row 4 is the one long-pressed for
        // deletion.
        assertEquals(5, list.adapter!!.itemCount)
        list.row(4).performLongClick()
        val delete = dialog(f.childFragmentManager, "message")
        delete.onBackPressed() // modal: only its buttons close it
        assertTrue(delete.isShowing)
        // Confirming the dialog deletes the song from Realm.
        delete.ok()
        assertEquals(0, customSongs())

        shadowOf(activity).clickMenuItem(R.id.menu_song_help)
        ShadowLooper.idleMainLooper()
        assertTrue(f.childFragmentManager.fragments.any { it is SongsHelpFragment })

        // Tapping row 1 plays that song, so the seek bar and time text follow it.
        list.row(1).performClick()
        assertEquals(90, f.view!!.findViewById<SeekBar>(R.id.mSeekBarTime)!!.max)
        val time = f.view!!.findViewById<TextView>(R.id.mTimeTextView)!!
        // The position starts at 00: and the 90 s length shows as /01:30.
        waitFor("the song's position and length") { time.text.startsWith("00:") && time.text.endsWith("/01:30") }
        f.view!!.findViewById<View>(R.id.mImageViewUpload)!!.performClick()
        waitFor("the upload") { server.mp3Uploads.isNotEmpty() }
        val stop = server.requests.indexOfFirst { it.contains("stop_mp3") }
        // stop_mp3 must be requested before the /audio.upload request starts.
        assertTrue(stop >= 0 && stop < server.requests.indexOfFirst { it.startsWith("/audio.upload") })
        // The uploaded file must have real content, more than 1000 bytes.
        assertTrue(server.mp3Uploads[0].size > 1000)
    }
}
