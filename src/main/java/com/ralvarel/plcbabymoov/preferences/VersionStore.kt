/*
 * Reads the stored version number, which is 0 if none was saved, and stores the fixed value 66.
 */
package com.ralvarel.plcbabymoov.preferences

import android.content.Context
import android.support.v7.preference.PreferenceManager

object VersionStore {
    const val versionKey = "KEY_VERSION"

    fun getVersion(context: Context): Int {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val version = settings.getInt(versionKey, 0)
        return version
    }

    fun saveVersion(context: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        // The value written is always 66, whatever the running build.
        editor.putInt(versionKey, 66)
        editor.apply()
    }
}
