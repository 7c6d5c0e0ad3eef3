/*
 * Keeps the push-messaging registration token in default shared preferences and registers a new
 * one only when none is stored. getToken is the entry point: it reads the stored value and, if it
 * is empty and Play services report SUCCESS, calls registerToken, which saves the result. The Play
 * services status is cached in the object and shared by all callers.
 */
package com.ralvarel.plcbabymoov.preferences

import android.content.Context
import android.support.v7.preference.PreferenceManager
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.gcm.GoogleCloudMessaging
import java.io.IOException
import timber.log.Timber

object GcmTokenStore {
    private var senderId = "YOUR_GCM_SENDER_ID"
    private var tokenKey = "KEY_GCMTOKEN"
    /**
     * Null until isPlayServicesAvailable first asks Google Play services.
     */
    private var playServicesStatus: Int? = null

    /**
     * If the IOException branch is taken, the error is logged, nothing is saved, and an empty
     * string is returned.
     */
    fun registerToken(context: Context): String {
        val gcm = GoogleCloudMessaging.getInstance(context)
        var token = ""
        try {
            token = gcm.register(senderId)
            // The token is saved only after register returns without throwing.
            GcmTokenStore.saveToken(context, token)
        } catch (e: IOException) {
            Timber.e(e)
        }
        return token
    }

    /**
     * A null context yields an empty string rather than an exception.
     */
    fun getStoredToken(context: Context?): String {
        var tokenId = ""
        if (context != null) {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            tokenId = settings.getString(tokenKey, "") ?: ""
        }
        return tokenId
    }

    /**
     * A stored non-empty token is returned as is, without checking Play services. An empty result
     * means either Play services are not at SUCCESS or registration failed.
     */
    fun getToken(context: Context): String {
        var token = getStoredToken(context)
        if (isPlayServicesAvailable(context) && TextUtils.isEmpty(token)) {
            token = registerToken(context)
        }
        return token
    }

    private fun refreshPlayServicesStatus(context: Context) {
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    }

    fun isPlayServicesAvailable(context: Context): Boolean {
        // The status is queried the first time, then again only while it is SERVICE_UPDATING or
        // SERVICE_VERSION_UPDATE_REQUIRED. Any other cached value is returned as is.
        if (playServicesStatus == null || playServicesStatus == ConnectionResult.SERVICE_UPDATING ||
            playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            refreshPlayServicesStatus(context)
        }
        return playServicesStatus == ConnectionResult.SUCCESS
    }

    /**
     * A stored empty string counts as no token, the same as a missing key.
     */
    fun hasToken(context: Context): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val token = settings.getString(tokenKey, null)
        return !TextUtils.isEmpty(token)
    }

    fun saveToken(context: Context, tokenId: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)

        // apply writes asynchronously, but getString on the same preferences instance returns the
        // new value right away.
        settings.edit().putString(tokenKey, tokenId).apply()
    }
}
