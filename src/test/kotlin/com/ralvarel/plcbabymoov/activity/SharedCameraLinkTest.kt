/*
 * Opens ActivityCameraDetailShare from a share link and follows its CameraDetailFragment through
 * the owner's answer. openLink uploads the owner's share (switched off on the server if asked),
 * builds a query string with uid, password, name, share number, expiry, udid and share name,
 * encrypts it with Crypto and puts it after a link prefix. ownerAnswers waits for the phone's
 * access request, answers through ShareApi.acceptShare and has the standIns rule deliver the
 * resulting push. Each test ends on a connected client in ClientRegistry, on the title of a
 * ConfirmDialogFragment, or on the absence of a server request the phone should not have made.
 */
package com.ralvarel.plcbabymoov.activity

import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import com.belmerex.mbccommon.activity.BaseCameraActivity
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.dialog.ConfirmDialogFragment
import com.belmerex.mbccommon.helpers.Crypto
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.model.SharerUserServer
import com.belmerex.mbccommon.view.CameraLayout
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.cameralist.CameraDetailFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import standin.waitFor
import standin.share.StandInShareServer

/** A shared camera opened from its link, once the owner answers the access request. */
@RunWith(RobolectricTestRunner::class)
class SharedCameraLinkTest {
    @get:Rule val standIns = StandIns()
    private val uid = StandIns.UID
    private lateinit var server: StandInShareServer
    /**
     * Holds the opened screen so tearDown can destroy it.
     */
    private var controller: ActivityController<ActivityCameraDetailShare>? = null

    @Before
    fun setUp() {
        standIns.camera()
        standIns.startShareServer()
        server = standIns.shareServer!!
    }

    @After
    fun tearDown() {
        // Pauses, stops and destroys the screen opened by openLink.
        controller?.pause()?.stop()?.destroy()
    }


    /** Opens a link to a share the owner made on the server, expiring at [expiry] (yyyyMMddHHmmss). */
    private fun openLink(prefix: String, expiry: String? = null, enabled: Boolean = true): CameraDetailFragment {
        val share = SharerUserServer.create(RuntimeEnvironment.getApplication(), uid)
        assertTrue(ShareApi.uploadSharerUser(ShareApi.okHttpClient, share)!!.isSuccessful)
        // The share is switched off on the server before the link is opened, so the phone meets a
        // share that exists but is disabled.
        if (!enabled) assertTrue(ShareApi.setShareEnabled(ShareApi.okHttpClient, share.udid, share.shareno, false)!!.isSuccessful)
        // Without expiry, the link carries the share's own exdate. Tests pass a past timestamp or
        // an unparseable word to reach the expired and unreadable cases.
        val payload = "u=$uid&p=12345678&d=Nursery&sno=${share.shareno}&e=${expiry ?: share.exdate}&udid=${share.udid}&sname=Grandma"
        // Only the ciphertext follows the prefix, so every field reaches the app encrypted in the
        // link's query.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(prefix + Crypto.encrypt(payload)))
        val c = Robolectric.buildActivity(ActivityCameraDetailShare::class.java, link).setup()
        controller = c
        // The cast fails the test if the fragment under BaseCameraActivity.FRAGMENT_TAG is not a
        // CameraDetailFragment.
        return c.get().supportFragmentManager.findFragmentByTag(BaseCameraActivity.FRAGMENT_TAG) as CameraDetailFragment
    }

    private fun dialogText(fragment: CameraDetailFragment, tag: String): String {
        // These dialogs live in the fragment's child fragment manager. The wait lasts until the
        // dialog is showing, not just added.
        waitFor("dialog $tag") { (fragment.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        // These dialogs carry their text as the title.
        return (fragment.childFragmentManager.findFragmentByTag(tag) as ConfirmDialogFragment).title
    }

    /** The owner answers through the server, whose push reaches this phone. */
    private fun ownerAnswers(access: Boolean) {
        // The phone sends its request after the screen opens, so the test waits until the server
        // holds one. single() then requires it to be the only one.
        waitFor("the access request") { server.accessRequests.isNotEmpty() }
        assertEquals("Grandma", server.accessRequests.single().shareName)
        // Passing access answers yes (true) or no (false) to the pending request for this uid.
        assertTrue(ShareApi.acceptShare(ShareApi.okHttpClient, uid, access)!!.isSuccessful)
        // Exactly one push reaches the phone, ending in 1 for an accepted request or 0 for a
        // refused one.
        assertEquals(listOf("share_access:" + (if (access) "1" else "0")), standIns.deliverPushes())
    }

    @Test
    fun appLinkAsksTheOwnerThenShowsTheCamera() {
        val fragment = openLink("opensharelink://p?")
        ownerAnswers(true)
        // The camera counts as shown once ClientRegistry has a connected client for the uid; the
        // layout must also hold that client.
        waitFor("the camera") { ClientRegistry.getClient(uid)?.isConnected == true }
        assertNotNull(fragment.view!!.findViewById<CameraLayout>(R.id.cameraLayout)!!.dp2pclient)
        // An accepted link also leaves a registration of type "S" for this uid on the server.
        assertTrue(server.registrations.any { it.uid == uid && it.sharetype == "S" })
    }

    @Test
    fun webLinkRefusedByTheOwnerShowsRefusal() {
        val fragment = openLink(ShareApi.deepLinkPrefix)
        ownerAnswers(false)
        // The refusal text is compared with the dialog title, because ConfirmDialogFragment
        // carries its text there.
        assertEquals(fragment.getString(R.string.partage_authentication_refused), dialogText(fragment, "refusedauth"))
    }

    @Test
    fun expiredLinkIsRefusedWithoutAskingTheServer() {
        // A past timestamp gives the expired alert.
        val fragment = openLink("opensharelink://p?", expiry = "20200101000000")
        assertEquals(fragment.getString(R.string.partage_share_expired), dialogText(fragment, "alert"))
        // No authshare.php call shows the expiry is judged on the phone before the server is
        // asked.
        assertTrue(server.requests.none { it.contains("authshare.php") })
    }

    @Test
    fun linkWithUnreadableExpiryIsLeftToTheServer() {
        // An expiry that cannot be read is not treated as expired: the request still goes to the
        // owner, and the camera connects after acceptance.
        openLink("opensharelink://p?", expiry = "never")
        ownerAnswers(true)
        waitFor("the camera") { ClientRegistry.getClient(uid)?.isConnected == true }
    }

    @Test
    fun linkToSwitchedOffShareShowsRequestError() {
        val fragment = openLink("opensharelink://p?", enabled = false)
        // A switched-off share shows the request error.
        assertEquals(fragment.getString(R.string.partage_share_request_error), dialogText(fragment, "alert"))
        // An empty accessRequests list shows no request reached the owner.
        assertTrue(server.accessRequests.isEmpty())
    }
}
