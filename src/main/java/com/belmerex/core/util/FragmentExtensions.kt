/*
 * Fragment helpers that start an activity, get a context or pop the back stack through the hosting
 * activity.
 */
package com.belmerex.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import kotlin.reflect.KClass

fun <T : Activity> Fragment.startActivityFromFragment(activityClass: KClass<T>) {
    if (activity != null) {
        // The application context only resolves the component; the fragment itself starts the
        // activity.
        val intent = Intent(activity.applicationContext, activityClass.java)
        startActivity(intent)
    }
}

fun Fragment.getFragmentContext(): Context {
    return activity.applicationContext
}

fun Fragment.popBackStackIfAttached() {
    // Popping is skipped when the fragment has no activity or its activity is finishing.
    if (activity != null && !activity.isFinishing) {
        activity.supportFragmentManager?.popBackStack()
    }
}
