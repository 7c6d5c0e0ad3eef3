package com.ralvarel.plcbabymoov.cameralist

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.preferences.RatingLaunchTracker
import com.ralvarel.plcbabymoov.widget.RatingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The rating prompt in the camera list on the 20th launch: liking leads to the store, not liking to a mail. */
@RunWith(RobolectricTestRunner::class)
class RatingJobTest {

    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @get:Rule
    val standIns = StandIns()

    @Before
    fun setUp() {
        standIns.startShareServer()
        // 19 launches so far: this one is the 20th.
        prefs.edit().putBoolean(context.getString(R.string.key_settings_imported), true)
                .putBoolean("KEY_FIRST_LAUNCH", false)
                .putBoolean(RatingLaunchTracker.canShowRatingKey, true)
                .putInt(RatingLaunchTracker.launchCountKey, 19).commit()
    }

    private fun launch(): Pair<ActivityCameraList, RatingView> {
        val list = Robolectric.buildActivity(ActivityCameraList::class.java).setup().get()
        val rating = list.findViewById<RatingView>(R.id.ratingView)
        assertEquals(View.VISIBLE, rating.visibility)
        return list to rating
    }

    private fun tap(rating: RatingView, button: Int) {
        rating.findViewById<View>(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun likingTheAppLeadsToTheStoreAndStopsAsking() {
        val (list, rating) = launch()
        tap(rating, R.id.button2) // yes, I like it
        tap(rating, R.id.button3) // yes, rate it
        val store = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.ralvarel.plcbabymoov", store.dataString)
        assertEquals(View.GONE, rating.visibility)
        assertFalse(prefs.getBoolean(RatingLaunchTracker.canShowRatingKey, true))
        list.finish()
    }

    @Test
    fun notLikingTheAppLeadsToAFeedbackMail() {
        val (list, rating) = launch()
        tap(rating, R.id.button1) // no
        tap(rating, R.id.button2) // yes, send feedback
        val chooser = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        list.finish()
    }
}
