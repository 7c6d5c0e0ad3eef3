package com.ralvarel.plcbabymoov.cameralist

import android.support.design.widget.NavigationView
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.belmerex.mbccommon.activity.ActivityFAQ
import com.belmerex.mbccommon.settings.HelpFragment
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityHelp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** The help page from the drawer (and its own screen), and the camera list's help dialog with its FAQ link. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {

    @get:Rule
    val standIns = StandIns()

    /** The help page's WebView in [activity]'s HelpFragment, and checks it shows the bundled page. */
    private fun assertHelpPageShown(activity: FragmentActivity) {
        // Runs pending fragment transactions so the container holds the fragment the menu or
        // activity asked for.
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container_framelayout)
        assertTrue(fragment is HelpFragment)
        // The cast fails the test unless the fragment's root is a ViewGroup whose first child is a
        // WebView.
        val page = (fragment!!.view as ViewGroup).getChildAt(0) as WebView
        val url = shadowOf(page).lastLoadedUrl
        assertEquals(activity.getString(R.string.help_url), url)
        // Stripping the asset prefix leaves a path for AssetManager; open throws if help_url does
        // not point at a bundled asset.
        val asset = url.removePrefix("file:///android_asset/")
        // The bytes are decoded with the platform charset; a case-insensitive "<html" is enough to
        // count the asset as a page.
        assertTrue(activity.assets.open(asset).use { String(it.readBytes()) }.contains("<html", ignoreCase = true))
    }

    @Test
    fun helpPageOpensFromTheDrawerAndItsScreen() {
        val activity = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        // performIdentifierAction runs the item's action as a tap on the drawer entry would.
        activity.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.menu_help, 0)
        assertHelpPageShown(activity)
        // Choosing help also makes it the selected drawer item.
        assertEquals(R.id.menu_help, activity.getSelectedMenuId())

        assertHelpPageShown(Robolectric.buildActivity(ActivityHelp::class.java).setup().get())
    }

    @Test
    fun cameraListHelpDialogLinksToTheFaq() {
        val activity = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        // Clears earlier starts so the next started activity read later can only come from the FAQ
        // link.
        shadowOf(activity).clearNextStartedActivities()
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_camera_list_help))
        ShadowLooper.idleMainLooper()
        val list = activity.supportFragmentManager.findFragmentById(R.id.container_framelayout)!!
        // The help dialog lives in the list fragment's child fragment manager under the fragment's
        // own DIALOG_TAG.
        val help = list.childFragmentManager.findFragmentByTag(CameraListFragment.DIALOG_TAG) as DialogFragment
        assertTrue(help.dialog!!.isShowing)
        val text = help.dialog!!.findViewById<WebView>(R.id.dialog_fragment_help_cameras_webview)!!
        // The page as the WebView reads it: base64, or else a data: URL whose first '#' ends it.
        val page = shadowOf(text).lastLoadData
        val shown = if (page.encoding == "base64") String(Base64.decode(page.data, Base64.DEFAULT)) else page.data.substringBefore('#')
        assertTrue(shown.contains(activity.getString(R.string.cameras_help_head_text)))
        assertTrue(shown.contains("href=\"goto://FAQ\""))

        // Tapping the FAQ link opens the FAQ screen and closes the dialog.
        shadowOf(text).webViewClient.shouldOverrideUrlLoading(text, "goto://FAQ")
        ShadowLooper.idleMainLooper()
        val faq = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityFAQ::class.java.name, faq.component!!.className)
        // isAdded false means the dialog fragment was dismissed and removed, not just hidden.
        assertFalse(help.isAdded)
        // The FAQ screen is built from the started intent and must show the same bundled help page
        // in its container.
        assertHelpPageShown(Robolectric.buildActivity(ActivityFAQ::class.java, faq).setup().get())
    }
}
