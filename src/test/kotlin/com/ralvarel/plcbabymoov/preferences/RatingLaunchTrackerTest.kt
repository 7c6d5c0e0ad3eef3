package com.ralvarel.plcbabymoov.preferences

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** When the rating prompt is due: every 20th launch; "later" asks again next launch; "never" stops. */
@RunWith(RobolectricTestRunner::class)
class RatingLaunchTrackerTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Launches the app n times; returns the launches (1-based) on which the prompt was due. */
    private fun launches(n: Int) = (1..n).filter {
        RatingLaunchTracker.onLaunch(context)
        RatingLaunchTracker.shouldShowRating()
    }

    @Test
    fun dueOnEveryTwentiethLaunch() {
        assertEquals(listOf(20, 40), launches(40))
    }

    @Test
    fun laterAsksAgainOnTheNextLaunchAndNeverStopsAsking() {
        launches(20)
        RatingLaunchTracker.decrementLaunchCount(context)
        assertTrue(launches(1) == listOf(1))
        RatingLaunchTracker.disableRating(context)
        assertFalse(RatingLaunchTracker.shouldShowRating())
        assertEquals(emptyList<Int>(), launches(60))
    }
}
