/*
 * Handles incoming push messages and turns them into notifications or events. onMessageReceived
 * reads the text under "price" and routes it. "share_name:" requests become an accept/refuse
 * notification whose actions start MBCIntentService. "share_access:" replies are sent as a boolean
 * through the injected FlagState. Any other text goes to showPushNotification, which shows an
 * alert only for a camera found in Realm.
 */
package com.ralvarel.plcbabymoov.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.ralvarel.plcbabymoov.injection.appComponent
import com.google.android.gms.gcm.GcmListenerService
import com.belmerex.mbccommon.PreferenceKeys
import com.belmerex.mbccommon.event.FlagState
import com.belmerex.mbccommon.model.Babycamera
import io.realm.Realm
import javax.inject.Inject
import timber.log.Timber

class GCMService : GcmListenerService() {

    /**
     * Set in onCreate through the component and used to publish the answer to a share request.
     */
    @Inject
    lateinit var gcmEvent: FlagState

    companion object {
        private var alertNotificationId = 43692
        private var shareNotificationId = 43963

        /**
         * Parses colon-separated alerts of the form uid:x:text. For example, "ABC:foo:36.5" gives
         * uid ABC and content text 36.5. Text with no colon, or with a uid not found in Realm,
         * shows nothing.
         */
        private fun showPushNotification(context: Context, message: String) {
            var cameraName: String? = null
            var temperatureString: String? = null
            var cameraUid: String? = null
            var cameraFound = false

            var messageShown = message
            if (message.contains(":")) {
                // dropLastWhile removes trailing empty parts, so "ABC:" yields just ["ABC"] and no
                // third part.
                val nameComponents = messageShown.split(":").dropLastWhile { it.isEmpty() }
                cameraUid = nameComponents[0]
                // The use block closes the Realm instance even if the lookup throws.
                Realm.getDefaultInstance().use { realm ->
                    val foundCamera = Babycamera.findCameraWithUid(realm, cameraUid!!)
                    if (foundCamera != null) {
                        cameraFound = true
                        cameraName = foundCamera.name
                    }
                    if (nameComponents.size > 2) {
                        temperatureString = nameComponents[2]
                    }
                }
            }

            if (cameraFound) {
                var alertType = 0
                // The first matching keyword replaces the third-part text. If none matches, that
                // text, or null, is used, and the notification id stays 0.
                if (messageShown.contains("Temperature abnormal")) {
                    temperatureString = context.getString(R.string.push_temperature_abnormal)
                    alertType = 1
                } else if (messageShown.contains("Motion detected")) {
                    temperatureString = context.getString(R.string.push_motion_detected)
                    alertType = 2
                } else if (messageShown.contains("PIR detected")) {
                    temperatureString = context.getString(R.string.push_pir_detected)
                    alertType = 3
                } else if (messageShown.contains("Upgrade")) {
                    temperatureString = context.getString(R.string.push_upgrade)
                    alertType = 4
                }

                val builder = NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon_resgen)
                        .setContentTitle(if (!TextUtils.isEmpty(cameraName)) cameraName else context.getString(R.string.app_name))
                        .setContentText(temperatureString).setTicker(temperatureString)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                // All alerts share one request code, so FLAG_UPDATE_CURRENT replaces the extras of
                // an existing matching PendingIntent with this one's.
                if (cameraUid != null && !cameraUid.isBlank()) {
                    val statusIntent = ActivityMBCCameraDetail.createIntent(context, cameraUid!!)
                    builder.setContentIntent(PendingIntent.getActivity(context, getAlertNotificationId(), statusIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                }
                builder.setPriority(Notification.PRIORITY_MAX)
                val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification id is alertType, from 0 to 4, so a newer alert of the same type
                // replaces the earlier one, even for a different camera.
                mNotificationManager.notify(alertType, builder.build())
            }
        }

        private fun getAlertNotificationId() = alertNotificationId
        fun getShareNotificationId() = shareNotificationId
    }

    override fun onCreate() {
        super.onCreate()
        applicationContext.appComponent.inject(this)
    }

    override fun onMessageReceived(from: String, bundle: Bundle?) {
        super.onMessageReceived(from, bundle)
        if (bundle != null) {
            val message = bundle.getString("price") ?: ""
            Timber.d("onMessageReceived message $message")
            if (!message.isBlank()) {
                // Expects at least four parts: the camera name at index 1 and the camera uid at
                // index 3. A notification is shown only if that uid is already stored in Realm.
                if (message.startsWith("share_name:")) {
                    // demande de partage
                    val splitted = message.split(":").dropLastWhile { it.isEmpty() }
                    val cameraName = splitted[1]
                    val uuid = splitted[3]
                    Realm.getDefaultInstance().use { realm ->
                        val found = Babycamera.findCameraWithUid(realm, uuid)
                        if (found != null) {
                            showShareNotification(cameraName, uuid)
                        }
                    }
                } else if (message.startsWith("share_access:")) {
                    // accepter ou refuser partage
                    val splitted = message.split(":").dropLastWhile { it.isEmpty() }
                    // Only exactly two parts are handled; "1" publishes true and any other integer
                    // publishes false.
                    if (splitted.size == 2) {
                        val res = Integer.parseInt(splitted[1])
                        gcmEvent.onNext(res == 1)
                    }
                } else {
                    showPushNotification(applicationContext, message)
                }
            }
        }
    }

    /**
     * The two intents differ only in their extras. Intent equality ignores extras, so the distinct
     * request codes 1 and 2 keep the accept and refuse PendingIntents apart.
     */
    protected fun showShareNotification(cameraName: String, cameraUid: String) {
        val builder = NotificationCompat.Builder(applicationContext)
        builder.setContentTitle(getString(R.string.push_share_title))
        builder.setContentText(getString(R.string.partage_asking_for_sharing, cameraName))

        // accept share
        val acceptIntent = Intent(applicationContext, MBCIntentService::class.java)
        acceptIntent.putExtra(PreferenceKeys.uidKey, cameraUid)
        acceptIntent.putExtra(PreferenceKeys.acceptKey, true)
        val pendingAcceptIntent = PendingIntent.getService(applicationContext, 1, acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        // Refuse share
        val refuseIntent = Intent(applicationContext, MBCIntentService::class.java)
        refuseIntent.putExtra(PreferenceKeys.uidKey, cameraUid)
        refuseIntent.putExtra(PreferenceKeys.acceptKey, false)
        val pendingRefuseIntent = PendingIntent.getService(applicationContext, 2, refuseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        builder.addAction(NotificationCompat.Action(R.drawable.ic_notif_no, getString(R.string.partage_refuse),
                pendingRefuseIntent))
        builder.addAction(NotificationCompat.Action(R.drawable.ic_notif_ok, getString(R.string.partage_accept),
                pendingAcceptIntent))

        builder.setSmallIcon(R.drawable.notification_icon_resgen)
        builder.setPriority(Notification.PRIORITY_MAX)
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        // Waits 1000 ms, then vibrates for 1000 ms.
        builder.setVibrate(longArrayOf(1000, 1000))
        // The light is on for 3000 ms and off for 3000 ms.
        builder.setLights(Color.GREEN, 3000, 3000)

        val mNotificationManager = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id means a newer share request replaces the earlier one. MBCIntentService
        // cancels this id once an action is chosen.
        mNotificationManager.notify(getShareNotificationId(), builder.build())
    }
}
