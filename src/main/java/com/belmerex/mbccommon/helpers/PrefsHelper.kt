/*
 * Keeps app flags in the default shared preferences. The first-launch and pinch-hint flags read
 * true until their setters store false, and the camera status check time is stored as the current
 * wall-clock milliseconds. Writes use apply(), which updates memory at once and saves to disk in
 * the background, so a read right after a setter already sees the new value.
 */
package com.belmerex.mbccommon.helpers

import android.content.Context
import android.preference.PreferenceManager

object PrefsHelper {

    private val firstLaunchKey = "KEY_FIRST_LAUNCH"
    private val pinchKey = "KEY_SHOW_PINCH"
    private val cameraStatusCheckedKey = "KEY_LAST_TIME_CAMERA_STATUS_CHECKED"

    private const val checkIntervalMillis = 20 * 60 * 1000L

    fun isFirstLaunch(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(firstLaunchKey, true)
    }

    fun setFirstLaunchDone(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(firstLaunchKey, false)
                .apply()
    }

    fun shouldShowPinch(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pinchKey, true)
    }

    fun setPinchShown(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(pinchKey, false)
                .apply()
    }

    fun updateCameraStatusCheckTime(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(cameraStatusCheckedKey, System.currentTimeMillis())
                .apply()
    }
}
