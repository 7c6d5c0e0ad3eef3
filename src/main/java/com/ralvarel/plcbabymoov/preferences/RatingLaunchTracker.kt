/*
 * Counts app launches in default preferences and signals when a rating prompt is due. onLaunch
 * loads the stored count and advances it, unless rating was disabled. shouldShowRating then reads
 * the in-memory state.
 */
package com.ralvarel.plcbabymoov.preferences

import android.content.Context
import android.support.v7.preference.PreferenceManager

object RatingLaunchTracker {
    const val launchCountKey = "KEY_NB_LAUNCHED"
    const val canShowRatingKey = "KEY_CAN_SHOW_RATING"

    const val launchThreshold = 20
    /**
     * Stays at -1 until onLaunch reads preferences, so shouldShowRating is false before that. It
     * also stays -1 after rating is disabled.
     */
    private var launchCount = -1
    private var canShowRating = true

    fun onLaunch(context: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        canShowRating = settings.getBoolean(canShowRatingKey, true)
        if (canShowRating) {
            val nbLaunches = settings.getInt(launchCountKey, 0)
            launchCount = nbLaunches
            incrementLaunchCount(context.applicationContext)
        }
    }

    fun incrementLaunchCount(context: Context) {
        // Wraps at 20. For example, a stored 19 becomes 0, so the prompt shows on every twentieth
        // launch.
        launchCount = (launchCount + 1) % launchThreshold
        saveLaunchCount(context.applicationContext)
    }

    fun saveLaunchCount(context: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val editor = settings.edit()
        editor.putInt(launchCountKey, launchCount)
        editor.apply()
    }

    fun decrementLaunchCount(context: Context) {
        // Not wrapped: 0 becomes -1, and the next increment returns it to 0.
        launchCount--
        saveLaunchCount(context.applicationContext)
    }

    fun disableRating(context: Context) {
        canShowRating = false

        val settings = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val editor = settings.edit()
        editor.putBoolean(canShowRatingKey, false)
        editor.apply()
    }

    fun shouldShowRating() = launchCount == 0 && canShowRating
}
