/*
 * Performs a one-time migration in the background. It copies the temperature settings from an
 * older "Preference" file into the default preferences, then moves cameras into Realm. Cameras
 * come from an older SQLite "camera" table, which is deleted afterwards, or, when that database is
 * absent, from a JSON list in the "cameras" preferences, which is cleared afterwards. Stored
 * snapshots and recordings are then renamed, and the imported flag that isImportNeeded reads is
 * set, so later launches can skip the task.
 */
package com.ralvarel.plcbabymoov.task

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.database.DatabaseHelper
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.helpers.PhotoStorage
import com.belmerex.mbccommon.helpers.RecordingStorage
import com.belmerex.mbccommon.model.Babycamera
import fr.openium.androkit.debug.TimingLogger
import io.realm.Realm
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * Task to import parameters and cameras from previous version in database

 * @param activity Activity
 * @param message  Message to display
 * @param event    Log event associate to this asynctask (optional, can set null)
 * @param finish   true if activity finish when cancel request
 */
open class ImportOldSettingsTask(activity: Activity, message: String?, event: String?, finish: Boolean) : ProgressTask<Void, Void, Void>(activity, message, event, finish) {

    //-----------------
    // PUBLIC METHODS
    //-----------------

    companion object {

        /**
         * Check if import is still needed
         * @param context Context
         * @return true if import not done yet
         */
        fun isImportNeeded(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key counts as false, so a fresh install reports that the import is needed
            // until importOldSettings writes the flag.
            return prefs.getBoolean(context.getString(R.string.key_settings_imported), false) == false
        }
    }


    //-----------------
    // PROTECTED METHODS
    //-----------------

    override fun doInBackground(vararg voids: Void): Void? {
        // All the work happens inside importOldSettings, and the task yields no result value.
        this.importOldSettings()

        return null
    }


    //-----------------
    // PRIVATE METHODS
    //-----------------

    //-------------------
    // OLD CAMERA STORAGE
    //-------------------

    private fun importOldSettings() {
        // Without a live activity there is no context to work with, so nothing is imported and the
        // flag stays unset.
        if (this.activityRef!!.get() == null) {
            return
        }
        // use closes the Realm instance when the block exits, including when an exception is
        // thrown.
        Realm.getDefaultInstance().use { realm ->

            val context = this.activityRef!!.get()!!.applicationContext

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val importDone = sharedPreferences.getBoolean(context.getString(R.string.key_settings_imported), false)
            val trackerTask = TimingLogger("AsyncTaskImportOldSettings", "import", false)

            // Load old preferences
            val prefsFile = File(context.applicationInfo.dataDir + "/shared_prefs/" + "Preference" + ".xml")
            if (prefsFile.exists()) {
                // In the old file, a display value of 1 means shown and any other value means
                // hidden; the unit defaults to "C".
                val temperatureDisplay = context.getSharedPreferences("Preference", Context.MODE_PRIVATE).getInt("TemperatureDisplay", 1)
                val temperatureUnit = context.getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("TemperatureUnit", "C")

                val edit = PreferenceManager.getDefaultSharedPreferences(context).edit()
                edit.putBoolean(context.getString(R.string.key_temp_display), temperatureDisplay == 1)
                var temperatureUnitPref: String
                // "C" maps to the first entry of units_temperature, and any other stored unit maps
                // to the second.
                if (temperatureUnit!!.compareTo("C") == 0) {
                    temperatureUnitPref = context.resources.getStringArray(R.array.units_temperature)[0]
                } else {
                    temperatureUnitPref = context.resources.getStringArray(R.array.units_temperature)[1]
                }
                edit.putString(context.getString(R.string.key_temp_unit), temperatureUnitPref)
                edit.apply()
            }

            // Add all cameras from old database
            if (DatabaseHelper.databaseExists(context)) {
                // An IOException is logged and does not stop the snapshot renaming or the flag
                // update below.
                try {
                    val dbHelper = DatabaseHelper(context)
                    val oldCameraDb = dbHelper.database
                    Timber.d("onCreate " + oldCameraDb)
                    // Select all cameras
                    val oldCursor = oldCameraDb!!.query("camera", null, null, null, null, null, null)

                    // UID "ABC" with LoginPWD "123" gives the first constructor argument "ABC;
                    // 123", and every imported camera gets the generic camera name.
                    while (oldCursor.moveToNext()) {
                        val uid = oldCursor.getString(oldCursor.getColumnIndex("UID"))
                        val password = oldCursor.getString(oldCursor.getColumnIndex("LoginPWD"))
                        val babycamera = Babycamera(uid + "; " + password, context.getString(R.string.generic_my_babycamera))
                        // Each row is saved in its own transaction, so rows saved before a failure
                        // remain in Realm.
                        realm.executeTransaction(SaveCameraOnceTransaction(babycamera))
                    }
                    oldCursor.close()
                    // Once the file is deleted, later runs no longer find the old database and
                    // take the JSON branch.
                    oldCameraDb.close()
                    // Delete old database
                    context.deleteDatabase(DatabaseHelper.dbName)
                } catch (e: IOException) {
                    Timber.e(e)
                }

            } else {
                Timber.d("importParameters database doesn't exists")
                // Convert Json to list of cameras
                val listCameraRecord = loadCameras(context)
                // An empty list leaves the "cameras" preferences untouched.
                if (listCameraRecord.size > 0) {
                    for (cameraRecord in listCameraRecord) {
                        // Create and add new camera
                        val babycamera = Babycamera(cameraRecord.uid + "; " + cameraRecord.password, cameraRecord.name ?: "")
                        // The push registration state and the last update-check time are carried
                        // over from the JSON record.
                        babycamera.registeredPush = cameraRecord.registeredPush
                        babycamera.dateLastCheckUpdate = cameraRecord.dateLastCheckUpdate
                        // copyToRealmOrUpdate overwrites any stored camera with the same primary
                        // key instead of adding a duplicate.
                        realm.executeTransaction(SaveCameraFromPrefsTransaction(babycamera))
                    }

                    // Clear all camera record from preference
                    context.getSharedPreferences("cameras", Context.MODE_PRIVATE).edit().clear().apply()
                } else {
                    Timber.d("no data in preference to import")
                }
            }
            // This runs in both branches, after the cameras have been saved.
            PhotoStorage.renameAllSnapshots()
            RecordingStorage.renameAllRecordings()

            trackerTask.addSplit("import")
            trackerTask.dumpToLog()

            // The flag is written last, so an exception earlier in the block leaves it false and
            // isImportNeeded still reports true.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.key_settings_imported), true).apply()
        }
    }

    /**
     * Load all cameras from Json
     * @param context Context
     * @return List of camera record to import
     */
    private fun loadCameras(context: Context): ArrayList<CameraRecord> {
        val sharedPreferences = context.getSharedPreferences("cameras", Context.MODE_PRIVATE)
        // Convert Json to Cameras
        val jsonCamera = sharedPreferences.getString("key_camera", null)
        val cameraList: CameraList?

        if (TextUtils.isEmpty(jsonCamera) == false) {
            // Gson can return null, and the parsed object may lack a list; either case falls back
            // to an empty list.
            cameraList = Gson().fromJson<CameraList>(jsonCamera, CameraList::class.java)
            return cameraList?.list ?: ArrayList()
        } else {
            // A missing or empty key_camera string yields no cameras.
            return ArrayList()
        }
    }


    //-----------------
    // INNER CLASSES
    //-----------------

    internal class CameraList {

        /**
         * The JSON in key_camera must have its camera array under the field "list".
         */
        @SerializedName("list")
        var list: ArrayList<CameraRecord>? = null

    }

    internal class CameraRecord {

        /**
         * The serialized names are the JSON keys as stored, so renaming these properties does not
         * change parsing.
         */
        @SerializedName("mUid")
        var uid: String? = null

        @SerializedName("mPassword")
        var password: String? = null

        @SerializedName("mName")
        var name: String? = null

        /**
         * Fields absent from the JSON keep their defaults of false and 0.
         */
        @SerializedName("mRegisteredPush")
        var registeredPush: Boolean = false

        @SerializedName("dateLastCheckUpdate")
        var dateLastCheckUpdate: Long = 0
    }

}
