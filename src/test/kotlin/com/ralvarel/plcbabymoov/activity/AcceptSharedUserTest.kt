/*
 * Runs a guest's access request through ActivityAcceptSharedUser and checks what the share server
 * records. setUp uploads the owner's share and then redeems its share code as "Grandma" with the
 * token "guest-token". answer opens the screen with that uid and name, presses a button of the
 * dialog tagged "message", and waits until the activity is finishing. The tests then check the
 * server's single access request, the push sent to the guest's token, and that recreating the
 * screen once still leads to only one authaccess.php call.
 */
package com.ralvarel.plcbabymoov.activity

import android.content.Intent
import android.support.v4.app.DialogFragment
import com.belmerex.mbccommon.IntentExtras
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.model.SharerUserServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import standin.share.StandInShareServer

/** A guest's request on its own screen: the owner answers a guest's request in a dialog; both answers reach the server. */
@RunWith(RobolectricTestRunner::class)
class AcceptSharedUserTest {
    @get:Rule val standIns = StandIns()
    private val uid = StandIns.UID
    private lateinit var server: StandInShareServer
    /**
     * Nullable because only tests that call answer open a screen; it holds the most recently
     * opened controller for tearDown.
     */
    private var controller: ActivityController<ActivityAcceptSharedUser>? = null

    @Before
    fun setUp() {
        standIns.startShareServer()
        server = standIns.shareServer!!
        val share = SharerUserServer.create(RuntimeEnvironment.getApplication(), uid)
        // A null response fails setUp through !!, and a non-2xx response fails it through the
        // assertion, so no test runs without a redeemed request.
        assertTrue(ShareApi.uploadSharerUser(ShareApi.okHttpClient, share)!!.isSuccessful)
        assertTrue(ShareApi.redeemShareCode(uid, "Grandma", "guest-token", share.shareno)!!.isSuccessful)
    }

    @After
    fun tearDown() {
        // Pauses, stops and destroys the last screen opened, so it does not outlive its test.
        controller?.pause()?.stop()?.destroy()
    }

    /** Opens the screen (turned [turns] times), taps dialog button [button] and waits for the screen to close. */
    private fun answer(button: Int, turns: Int = 0) {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityAcceptSharedUser::class.java)
                .putExtra(IntentExtras.getUidKey(), uid).putExtra(IntentExtras.getNameKey(), "Grandma")
        val c = Robolectric.buildActivity(ActivityAcceptSharedUser::class.java, intent).setup()
        controller = c
        // recreate() rebuilds the activity the way a configuration change does. The dialog below
        // is found through c.get(), which is the newest instance.
        repeat(turns) { c.recreate() }
        // The cast and dialog!! fail the test if the screen did not show its "message" dialog
        // fragment.
        val dialog = (c.get().supportFragmentManager.findFragmentByTag("message") as DialogFragment).dialog!!
        dialog.findViewById<android.widget.Button>(button)!!.performClick()
        // The screen finishes only after the answer completes, so the main looper is run every 20
        // ms. check raises IllegalStateException once 20 seconds have passed.
        val end = System.currentTimeMillis() + 20000
        while (!c.get().isFinishing) {
            check(System.currentTimeMillis() < end) { "the screen did not close" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun acceptReachesTheServer() {
        // In an AlertDialog, android.R.id.button1 is the positive button and button2 the negative
        // one.
        answer(android.R.id.button1)
        assertEquals(true, server.accessRequests.single().granted)
        // single with a predicate requires exactly one push to "guest-token". The trailing 1 or 0
        // matches the granted flag.
        assertEquals("share_access:1", server.takePushes().single { it.token == "guest-token" }.message)
    }

    @Test
    fun denyReachesTheServer() {
        answer(android.R.id.button2)
        assertEquals(false, server.accessRequests.single().granted)
        assertEquals("share_access:0", server.takePushes().single { it.token == "guest-token" }.message)
    }

    @Test
    fun answerAfterTurningThePhoneIsSentOnce() {
        answer(android.R.id.button1, turns = 1)
        // The half-second pause gives a second send time to reach the server before the count is
        // taken.
        Thread.sleep(500)
        assertEquals(1, server.requests.count { it.contains("authaccess.php") })
    }
}
