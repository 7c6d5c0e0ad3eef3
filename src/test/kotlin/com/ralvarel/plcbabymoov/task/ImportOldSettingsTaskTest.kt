/*
 * Robolectric tests of the upgrade import. Each test puts data where the old app kept it: a SQLite
 * camera table, the "Preference" file, a JSON list in the "cameras" preferences, and media under
 * MyBabycamera. It then launches ActivityCameraList and polls ImportOldSettingsTask.isImportNeeded
 * until it turns false. Finally it checks the cameras in Realm, that the old sources are gone, and
 * that settings and media moved to new keys and names. The StandIns rule clears the Realm store
 * before each test.
 */
package com.ralvarel.plcbabymoov.task

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.preference.PreferenceManager
import com.belmerex.mbccommon.model.Babycamera
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import io.realm.Realm
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import java.io.File

/** Upgrading from the old app: its cameras, settings, snapshots and recordings are taken over, once. */
@RunWith(RobolectricTestRunner::class)
class ImportOldSettingsTaskTest {

    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIns = StandIns()

    /**
     * Maps each stored camera's uid to its (name, password) pair, so one equality check covers
     * count, names and passwords.
     */
    private fun cameras(): Map<String, Pair<String, String>> = Realm.getDefaultInstance().use { realm ->
        realm.where(Babycamera::class.java).findAll().associate { it.uid to (it.name to it.password) }
    }

    private fun launchAndWaitForImport() {
        standIns.startShareServer()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_FIRST_LAUNCH", false).commit()
        val list = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        // Polls for at most 5 s, idling the main looper every 20 ms so work posted to it can run;
        // on time-out the assertion below fails.
        val end = System.currentTimeMillis() + 5000
        while (ImportOldSettingsTask.isImportNeeded(context) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // Done, and marked so: it does not run again.
        assertFalse(ImportOldSettingsTask.isImportNeeded(context))
        list.finish()
    }

    /**
     * Makes missing parent folders and writes one byte, returning the file.
     */
    private fun touch(path: String) = File(Environment.getExternalStorageDirectory(), path).apply { parentFile.mkdirs(); writeText("x") }

    @Test
    fun camerasFromTheOldDatabaseAndOldMediaAreTakenOver() {
        context.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit()
                .putInt("TemperatureDisplay", 0).putString("TemperatureUnit", "F").commit()
        // mkdirs is needed because the databases folder may not exist yet in a fresh test.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("plcbabymoov.db").apply { parentFile.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE camera (UID TEXT, LoginPWD TEXT)")
            it.execSQL("INSERT INTO camera VALUES ('OLDCAM1', 'pw1'), ('OLDCAM2', 'pw2')")
        }
        val snapshot = touch("MyBabycamera/snapshot/20160102-030405.jpg")
        val recording = touch("MyBabycamera/20160203-040506.mp4")

        launchAndWaitForImport()

        val name = context.getString(R.string.generic_my_babycamera)
        // The old table holds only UID and LoginPWD, so both cameras get the generic name.
        assertEquals(mapOf("OLDCAM1" to (name to "pw1"), "OLDCAM2" to (name to "pw2")), cameras())
        assertFalse(context.getDatabasePath("plcbabymoov.db").exists())
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The default true makes this fail if nothing was written: TemperatureDisplay 0 must
        // become false.
        assertFalse(prefs.getBoolean(context.getString(R.string.key_temp_display), true))
        // Unit "F" must become entry 1 of units_temperature.
        assertEquals(context.resources.getStringArray(R.array.units_temperature)[1], prefs.getString(context.getString(R.string.key_temp_unit), null))
        assertFalse(snapshot.exists())
        // Example: snapshot/20160102-030405.jpg becomes 160102030405.jpg one folder up, with the
        // century and the dash dropped.
        assertTrue(File(Environment.getExternalStorageDirectory(), "MyBabycamera/160102030405.jpg").exists())
        assertFalse(recording.exists())
        assertTrue(File(Environment.getExternalStorageDirectory(), "MyBabycamera/160203040506.mp4").exists())
    }

    @Test
    fun camerasFromTheOldPreferencesKeepTheirNames() {
        // Extra fields (mRegisteredPush, dateLastCheckUpdate) must not stop parsing.
        val json = """{"list":[{"mUid":"PREFCAM1","mPassword":"pw1","mName":"Nursery","mRegisteredPush":true,"dateLastCheckUpdate":5}]}"""
        context.getSharedPreferences("cameras", Context.MODE_PRIVATE).edit().putString("key_camera", json).commit()

        launchAndWaitForImport()
        assertEquals(mapOf("PREFCAM1" to ("Nursery" to "pw1")), cameras())
        assertFalse(context.getSharedPreferences("cameras", Context.MODE_PRIVATE).contains("key_camera"))
    }
}
