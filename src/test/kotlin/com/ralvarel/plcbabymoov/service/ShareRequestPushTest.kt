/*
 * Robolectric tests of the camera-sharing request flow on the owner's phone. setUp starts the
 * share server, saves the camera, registers this phone's push token, uploads a sharer record, and
 * then redeems the share code as guest "Grandma" with token "guest-token". That queues a request
 * push for the owner. answerFromNotification delivers the queued pushes, finds the request
 * notification, and runs MBCIntentService with the chosen action's intent. The accept and refuse
 * tests then check the server's recorded request and the push sent back to the guest token.
 */
package com.ralvarel.plcbabymoov.service

import android.app.NotificationManager
import android.content.Context
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.model.SharerUserServer
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.preferences.GcmTokenStore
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
import standin.StandIns
import standin.share.StandInShareServer

/** A guest's request reaches the owner as a notification whose Accept/Refuse reach the server and the guest. */
@RunWith(RobolectricTestRunner::class)
class ShareRequestPushTest {
    @get:Rule val standIns = StandIns()
    /**
     * The uid that StandIns serves, used for the saved camera and every share call.
     */
    private val uid = StandIns.UID
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInShareServer
    /**
     * A getter, so each read fetches the current notification manager shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        standIns.startShareServer()
        // Taken after startShareServer, since shareServer is read only once that call has run.
        server = standIns.shareServer!!
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(Babycamera(uid)) } }
        // This phone owns the camera and has shared it.
        assertTrue(ShareApi.registerPush(uid, GcmTokenStore.getToken(app))!!.isSuccessful)
        val share = SharerUserServer.create(app, uid)
        assertTrue(ShareApi.uploadSharerUser(ShareApi.okHttpClient, share)!!.isSuccessful)
        // The guest's phone asks for access.
        assertTrue(ShareApi.redeemShareCode(uid, "Grandma", "guest-token", share.shareno)!!.isSuccessful)
    }

    /** Delivers the request push and taps the notification's action [title]. */
    private fun answerFromNotification(title: Int) {
        // Exactly one of the delivered pushes may be the share request naming Grandma.
        assertEquals(1, standIns.deliverPushes().count { it.startsWith("share_name:Grandma:") })
        val notification = notifications.getNotification(GCMService.getShareNotificationId())
        assertEquals(app.getString(R.string.partage_asking_for_sharing, "Grandma"), shadowOf(notification).contentText)
        // single() fails if there is no action with that title or more than one.
        val action = notification.actions.single { it.title == app.getString(title) }
        val intent = shadowOf(action.actionIntent).savedIntent
        // handleIntent runs the action synchronously; afterwards the request notification must be
        // cancelled.
        Robolectric.buildIntentService(MBCIntentService::class.java, intent).create().handleIntent().destroy()
        assertNull(notifications.getNotification(GCMService.getShareNotificationId()))
    }

    @Test
    fun acceptReachesServerAndGuest() {
        answerFromNotification(R.string.partage_accept)
        // The server keeps one access request, marked granted.
        assertEquals(true, server.accessRequests.single().granted)
        // The push to the guest's token carries the answer: 1 for accept.
        assertEquals("share_access:1", server.takePushes().single { it.token == "guest-token" }.message)
    }

    @Test
    fun refuseReachesServerAndGuest() {
        answerFromNotification(R.string.partage_refuse)
        // The same request, marked not granted, and a push to the guest carrying 0.
        assertEquals(false, server.accessRequests.single().granted)
        assertEquals("share_access:0", server.takePushes().single { it.token == "guest-token" }.message)
    }

    @Test
    fun requestForCameraNotOnThisPhoneShowsNothing() {
        // The camera is removed before the pushes are delivered, so the request names a camera
        // this phone no longer has.
        Realm.getDefaultInstance().use { Babycamera.removeCameraWithUid(it, uid) }
        standIns.deliverPushes()
        assertNull(notifications.getNotification(GCMService.getShareNotificationId()))
    }
}
