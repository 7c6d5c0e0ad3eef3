/*
 * Robolectric tests that drive ActivityCameraList through its launch-time paths: the first-launch
 * tutorial, the tutorial opened from the drawer, and the rating prompt. launch() writes the
 * imported flag, the first-launch flag and the launch count into default shared preferences before
 * building the activity, so onCreate reads a state each test has chosen. Started activities are
 * read back from the activity's shadow. Tutorial results are handed back with receiveResult, which
 * lets a test follow the tutorial-to-scanner path without a real back stack. Every activity built
 * here goes into `activities`, and tearDown finishes all of them.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.view.View
import com.belmerex.mbccommon.activity.ActivityScanCamera
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PrefsHelper
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.activity.ActivityTutorial
import com.ralvarel.plcbabymoov.preferences.RatingLaunchTracker
import com.ralvarel.plcbabymoov.widget.RatingView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** Launches: the tutorial (first launch, drawer; its last page opens the scanner), the 20th launch's rating prompt. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Applied around each test; setUp starts this rule's share server before any activity is
     * built.
     */
    @get:Rule
    val standIns = StandIns()

    /**
     * The Robolectric application; the preferences and string lookups below all go through it.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Collects every built activity so tearDown can finish them even when an assertion fails
     * midway.
     */
    private val activities = ArrayList<Activity>()

    @Before
    fun setUp() {
        standIns.startShareServer()
    }

    @After
    fun tearDown() {
        // Finishing alone only queues lifecycle work; idling the main looper afterwards runs it
        // before the next test starts.
        activities.forEach { it.finish() }
        ShadowLooper.idleMainLooper()
    }

    /**
     * imported=false also sets KEY_FIRST_LAUNCH to true, so one argument picks first launch or
     * not. launches seeds the stored count; rate() passes 19 so that this launch is the 20th.
     * commit() writes synchronously, so the values are in place before setup() runs onCreate.
     */
    private fun launch(imported: Boolean = true, launches: Int = 0): ActivityCameraList {
        prefs.edit().putBoolean(context.getString(R.string.key_settings_imported), imported).putBoolean("KEY_FIRST_LAUNCH", !imported)
                .putInt(RatingLaunchTracker.launchCountKey, launches).commit()
        // setup() runs create, start, postCreate, resume and visible in turn, so the activity is
        // fully on screen when it is returned.
        return Robolectric.buildActivity(ActivityCameraList::class.java).setup().get().also { activities.add(it) }
    }

    @Test
    fun firstLaunchShowsTheTutorialOnce() {
        // Not imported means KEY_FIRST_LAUNCH is true.
        val list = launch(imported = false)
        val end = System.currentTimeMillis() + 5000
        while (shadowOf(list).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(ActivityTutorial::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
        // The first-launch flag must be cleared once the tutorial is shown; that is what keeps it
        // from showing on the next launch.
        assertFalse(PrefsHelper.isFirstLaunch(context))
    }

    @Test
    fun firstLaunchWithNothingToImportShowsTheTutorialThatOpensTheScanner() {
        // Both flags are true here: nothing is left to import, yet it is a first launch. launch()
        // cannot express this because it always writes the two flags as opposites.
        prefs.edit().putBoolean(context.getString(R.string.key_settings_imported), true).putBoolean("KEY_FIRST_LAUNCH", true).commit()
        val list = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get().also { activities.add(it) }
        // Read without polling: in this case the tutorial request is already queued when setup()
        // returns.
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(ActivityTutorial::class.java.name, request.intent.component!!.className)
        // Stands for the tutorial closing with RESULT_OK and showScannerKey set to true, which the
        // list must answer by starting the scanner.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(PrefKeys.showScannerKey, true))
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityScanCamera::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun drawerTutorialsLastPageOpensTheScanner() {
        // Defaults: settings imported, not a first launch, launch count 0, so no tutorial and no
        // rating prompt get in the way.
        val list = launch()
        // taken from the photos screen, the tutorial's scanner request still reaches the camera list
        list.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menu_photos, 0)
        // Lets the fragment switch to the photos screen finish before the next drawer action.
        ShadowLooper.idleMainLooper()
        list.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menu_tutoriel, 0)
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(ActivityTutorial::class.java.name, request.intent.component!!.className)

        // Built from the same intent the list sent, so the tutorial sees exactly the extras the
        // drawer path gives it.
        val tutorial = Robolectric.buildActivity(ActivityTutorial::class.java, request.intent).setup().get().also { activities.add(it) }
        val pager = tutorial.findViewById<ViewPager>(R.id.viewPager)
        // Four pages, so index 3 is the last one, the page that carries the scanner button.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        val root = tutorial.window.decorView
        // Measures and lays out the decor view at an exact 720x1280 px, so the last page's views
        // have real bounds before the click.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        ShadowLooper.idleMainLooper()
        // performClick returns true only if a click listener ran.
        assertTrue(root.findViewById<View>(R.id.button).performClick())
        assertTrue(tutorial.isFinishing)

        // Hands the tutorial's own result code and intent back to the list, as the framework would
        // on finish.
        shadowOf(list).receiveResult(request.intent, shadowOf(tutorial).resultCode, shadowOf(tutorial).resultIntent)
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityScanCamera::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
    }

    /** The 20th launch (19 so far) shows the prompt; taps the given buttons in turn. */
    private fun rate(vararg buttons: Int): Intent {
        // 19 earlier launches make this the 20th, the launch on which the prompt is due.
        val list = launch(launches = 19)
        val rating = list.findViewById<RatingView>(R.id.ratingView)
        assertEquals(View.VISIBLE, rating.visibility)
        for (button in buttons) {
            // Idling after each tap lets the prompt move on to its next question before the
            // following button is pressed.
            rating.findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        // Once the last answer is given, the prompt hides itself.
        assertEquals(View.GONE, rating.visibility)
        // The activity that the final tap started, whether the store view or the mail chooser.
        return shadowOf(list).nextStartedActivity
    }

    @Test
    fun likingTheAppLeadsToTheStoreAndStopsAsking() {
        val store = rate(R.id.button2, R.id.button3) // like it: yes; rate it: yes
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.ralvarel.plcbabymoov", store.dataString)
        // The default of true means this passes only if false was actually stored.
        assertFalse(prefs.getBoolean(RatingLaunchTracker.canShowRatingKey, true))
    }

    @Test
    fun notLikingTheAppLeadsToAFeedbackMail() {
        val chooser = rate(R.id.button1, R.id.button2) // like it: no; send feedback: yes
        // The started intent is a chooser; the mail intent it offers sits in EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }
}
