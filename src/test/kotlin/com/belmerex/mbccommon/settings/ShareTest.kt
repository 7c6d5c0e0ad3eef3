/*
 * One Robolectric test drives camera sharing from end to end. The owner opens the share page from
 * the live screen's drawer and adds a person, and the test checks the mail chooser and its
 * encrypted link. It then switches the share off and on, and finally the guest opens the link.
 * setUp starts the share server, seeds the camera with its password and stores a Babycamera row
 * plus an expired SharerUser in Realm. The share server's recorded shares and access requests are
 * the main evidence, with Realm's copy of the enabled flag checked once. controller always holds
 * the current activity, so tearDown destroys the guest's screen, not the owner's.
 */
package com.belmerex.mbccommon.settings

import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.Crypto
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.model.SharerUser
import com.belmerex.mbccommon.view.CameraLayout
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraDetailShare
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.StandIns
import standin.waitFor

/**
 * Sharing a camera (on its own password) by mail from the live screen's settings drawer, switching the
 * share off and on; the guest opening the mailed link sees the camera once the owner accepts.
 */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val standIns = StandIns()
    private val uid = StandIns.UID
    /**
     * Star-projected because it holds first the owner's activity and then the guest's, which are
     * of different types.
     */
    private var controller: ActivityController<*>? = null

    @Before
    fun setUp() {
        // This password must match the Realm row, and it reappears in the decrypted link payload.
        standIns.camera(password = "Jardin-4471pw")
        standIns.startShareServer()
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            it.copyToRealmOrUpdate(Babycamera(uid).apply { name = "Nursery"; password = "Jardin-4471pw" })
            // A share that expired an hour ago, removed when the screen opens.
            it.copyToRealm(SharerUser(7, "Uncle").apply { mExpirationTime = System.currentTimeMillis() - 3600000 })
        } }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }


    @Test
    fun shareByMailListsThePersonSwitchesTheShareAndTheGuestSeesTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        val c = Robolectric.buildActivity(ActivityMBCCameraDetail::class.java, ActivityMBCCameraDetail.createIntent(app, uid)).setup()
        controller = c
        // Opens the share page through the menu's item handler instead of tapping inside the
        // drawer.
        c.get().findViewById<NavigationView>(R.id.navigationViewSettings)!!.menu.performIdentifierAction(R.id.menu_share, 0)
        // The fragment transaction runs on the main looper, so idling commits it before the
        // fragment is looked up.
        ShadowLooper.idleMainLooper()
        val view = (c.get().supportFragmentManager.findFragmentById(R.id.mFrameLayoutContainer) as ShareFragment).view!!
        // The empty label is visible because the expired share was removed when the screen opened.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.textViewEmpty)!!.visibility)

        view.findViewById<EditText>(R.id.editText)!!.setText("Grandma")
        view.findViewById<View>(R.id.buttonAdd)!!.performClick()
        val chooser = waitForNextActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        val server = standIns.shareServer!!
        // Adding registers exactly one share on the server, for this camera.
        val share = server.shares.single()
        assertEquals(uid, share.uid)
        // The mail carries both links, each holding the encrypted share.
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Regex("opensharelink://p\\?(\\S+)").find(text)!!.groupValues[1]
        assertTrue(text.contains("http://sharelink.example/p?$link"))
        val payload = Crypto.decrypt(link)
        // The payload starts with uid, password, camera name and the server's share number and
        // expiry, and ends with the person's name; any fields in between are not checked.
        assertTrue(payload, payload.startsWith("u=$uid&p=Jardin-4471pw&d=Nursery&sno=${share.shareno}&e=${share.exdate}&"))
        assertTrue(payload, payload.endsWith("&sname=Grandma"))

        val list = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        // RecyclerView creates its rows only after measure and layout, so the list is laid out at
        // 720x1280 to get a child.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        assertEquals(View.GONE, view.findViewById<View>(R.id.textViewEmpty)!!.visibility)
        val row = list.getChildAt(0)
        assertEquals("Grandma", row.findViewById<TextView>(R.id.textViewDescription)!!.text.toString())
        val switch = row.findViewById<SwitchCompat>(R.id.switchView)!!
        assertTrue(switch.isChecked)

        switch.performClick()
        // Switching off must reach both the server and the local Realm row; switching on is
        // checked on the server only.
        waitFor("the share switched off") { !server.shares.single().enabled && !storedEnabled() }
        assertFalse(server.shares.single().enabled)
        switch.performClick()
        waitFor("the share switched on") { server.shares.single().enabled }

        // The guest opens the link (with no session left from the owner's screen); the owner accepts.
        c.pause().stop().destroy()
        // With the owner's activity destroyed and every client disconnected, the guest has to
        // connect on its own.
        ClientRegistry.disconnectAll()
        // The link arrives as ACTION_VIEW data, the way a mail app would open it.
        val guest = Robolectric.buildActivity(ActivityCameraDetailShare::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("opensharelink://p?$link"))).setup()
        controller = guest
        waitFor("the access request") { server.accessRequests.isNotEmpty() }
        // The owner accepts through ShareApi directly, since the owner's screen is already gone.
        assertTrue(ShareApi.acceptShare(ShareApi.okHttpClient, uid, true)!!.isSuccessful)
        // Delivers the pending pushes, so the guest learns that access was accepted.
        standIns.deliverPushes()
        waitFor("the guest's picture") { guest.get().findViewById<CameraLayout>(R.id.cameraLayout)!!.isCameraVisible() }
    }

    /**
     * The expired share is gone by this point, so the first SharerUser is the one just created.
     */
    private fun storedEnabled() = Realm.getDefaultInstance().use { it.where(SharerUser::class.java).findFirst()!!.mEnabled }

    private fun waitForNextActivity(): Intent {
        var next: Intent? = null
        // nextStartedActivity consumes the intent it returns, so it is kept in next as soon as it
        // appears.
        waitFor("the mail chooser") { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        return next!!
    }
}
