/*
 * Robolectric tests that follow a camera alert from a GCM delivery to a notification. saveCamera
 * stores a Babycamera with uid "ALERTUID0001", named "Nursery", in Realm before each test. push()
 * sends the RECEIVE broadcast with the text in the "price" extra, takes the service start that the
 * receiver issued, checks that it resolves to GCMService, and runs that service through one start
 * command. The tests then look notifications up by id: the motion alert under 2 and the unknown
 * phrase under 0.
 */
package com.ralvarel.plcbabymoov.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.belmerex.mbccommon.PreferenceKeys
import com.belmerex.mbccommon.model.Babycamera
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import io.realm.Realm
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** A camera alert pushed through GCM becomes a notification that opens that camera. */
@RunWith(RobolectricTestRunner::class)
class CameraAlertPushTest {

    /**
     * Services are started on this application, and the notification manager's shadow is read
     * through it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the current shadow of the system notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @get:Rule val standIns = StandIns()

    @Before
    fun saveCamera() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealmOrUpdate(Babycamera("ALERTUID0001").apply { name = "Nursery" }) }
        }
    }

    /** Hands a message to the app as GCM does: the RECEIVE broadcast, then the service it starts. */
    private fun push(message: String) {
        // The category is the app's package name; the message text goes in the "price" extra.
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.packageName).putExtra("price", message))
        // Runs the broadcast receiver, which must start the service.
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedService
        assertEquals(app.packageName, started.`package`)
        // Resolving through the package manager checks that the manifest routes the start intent
        // to GCMService.
        val service = app.packageManager.resolveService(started, 0)!!.serviceInfo
        assertEquals(GCMService::class.java.name, service.name)
        // Runs create, one start (flags 0, startId 1) and destroy in turn, so the notification is
        // posted by the time push returns.
        Robolectric.buildService(GCMService::class.java, started).create().startCommand(0, 1).destroy()
    }

    @Test
    fun alertForSavedCameraShowsNotificationOpeningItsLiveScreen() {
        push("ALERTUID0001:1:Motion detected")
        push("ALERTUID0001:1:38.5C")

        // The first push, a motion alert, is expected under notification id 2.
        val motion = notifications.getNotification(2)
        assertEquals("Nursery", shadowOf(motion).contentTitle)
        assertEquals(app.getString(R.string.push_motion_detected), shadowOf(motion).contentText)
        // savedIntent is the intent wrapped in the notification's PendingIntent, the one a tap
        // would open.
        val opened = shadowOf(motion.contentIntent).savedIntent
        assertEquals(ActivityMBCCameraDetail::class.java.name, opened.component!!.className)
        assertEquals("ALERTUID0001", opened.getStringExtra(PreferenceKeys.uidKey))
        // An unknown phrase keeps the camera's own text under alert type 0.
        assertEquals("38.5C", shadowOf(notifications.getNotification(0)).contentText)
    }

    @Test
    fun alertForUnknownCameraShowsNothing() {
        // Neither a uid that is not saved nor a message without ':' separators may produce a
        // notification.
        push("OTHERUID0002:1:Motion detected")
        push("no separator")
        assertTrue(notifications.allNotifications.isEmpty())
        // Even id 2, the motion id, stays empty.
        assertNull(notifications.getNotification(2))
    }
}
