/*
 * Runs the accept or refuse choice from a share notification. It removes that notification and
 * sends the camera uid and answer through ShareApi with the injected HTTP client. onHandleIntent
 * runs on the IntentService worker thread.
 */
package com.ralvarel.plcbabymoov.service

import android.app.IntentService
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.text.TextUtils
import com.ralvarel.plcbabymoov.injection.appComponent
import com.belmerex.mbccommon.PreferenceKeys
import com.belmerex.mbccommon.helpers.ShareApi
import okhttp3.OkHttpClient
import javax.inject.Inject

class MBCIntentService : IntentService("MBCIntentService"){

    @Inject
    lateinit var httpClient: OkHttpClient

    override fun onCreate() {
        super.onCreate()
        applicationContext.appComponent.inject(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        val mNotificationManager = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is cancelled before the extras are checked, so it is removed even when
        // no uid is present.
        mNotificationManager.cancel(GCMService.getShareNotificationId())

        val cameraUid = intent!!.getStringExtra(PreferenceKeys.uidKey)
        // A missing flag counts as refusal.
        val accept = intent.getBooleanExtra(PreferenceKeys.acceptKey, false)
        if (!TextUtils.isEmpty(cameraUid)) {
            ShareApi.acceptShare(httpClient, cameraUid!!, accept)
        }
    }
}
