package com.ralvarel.plcbabymoov.cameralist

import android.app.Activity
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.view.View
import com.belmerex.mbccommon.activity.ActivityScanCamera
import com.belmerex.mbccommon.helpers.PrefsHelper
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityTutorial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The tutorial: shown on the first launch and from the drawer; its last page opens the scanner. */
@RunWith(RobolectricTestRunner::class)
class TutorialJobTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchShowsTheTutorialOnce() {
        val list = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        val end = System.currentTimeMillis() + 5000
        while (shadowOf(list).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(ActivityTutorial::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
        assertFalse(PrefsHelper.isFirstLaunch(context))
        list.finish()
    }

    @Test
    fun drawerTutorialsLastPageOpensTheScanner() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_settings_imported), true)
                .putBoolean("KEY_FIRST_LAUNCH", false).commit()
        val list = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        list.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menu_tutoriel, 0)
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(ActivityTutorial::class.java.name, request.intent.component!!.className)

        val tutorial = Robolectric.buildActivity(ActivityTutorial::class.java, request.intent).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        val root = tutorial.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        ShadowLooper.idleMainLooper()
        assertTrue(root.findViewById<View>(R.id.button).performClick())
        assertTrue(tutorial.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).resultCode)

        shadowOf(list).receiveResult(request.intent, shadowOf(tutorial).resultCode, shadowOf(tutorial).resultIntent)
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityScanCamera::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
        tutorial.finish()
        list.finish()
    }
}
