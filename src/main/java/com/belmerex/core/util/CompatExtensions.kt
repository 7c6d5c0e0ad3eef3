package com.belmerex.core.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build

/**
 * Helper method that determines if the build version is at least as high as the specified [version].
 */
fun isSdkAtLeast(version: Int): Boolean {
    // Equal versions count: on API 18, isSdkAtLeast(18) is true, and on API 17 it is false.
    return Build.VERSION.SDK_INT >= version
}

/**
 * Helper method for access the drawable from the resources in a backwards compatible fashion.
 */
fun Context.getDrawableCompat(resId: Int): Drawable {
    return android.support.v4.content.ContextCompat.getDrawable(this, resId)
}

/**
 * Helper method for access color from resoucres in a backward compatible fashion.
 */
fun Context.getColorCompat(resId: Int): Int {
    return android.support.v4.content.ContextCompat.getColor(this, resId)
}

/**
 * Run the AsyncTask on the parallel execution thread.
 */
fun <A, B, C> AsyncTask<A, B, C>.executeParallel(vararg params: A): AsyncTask<A, B, C> {
    // The spread operator passes the vararg params through unchanged.
    return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params)
}
