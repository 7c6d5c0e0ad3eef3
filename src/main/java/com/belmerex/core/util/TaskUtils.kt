package com.belmerex.core.util

import android.os.AsyncTask

object TaskUtils {
    /**
     * Runs the task on the parallel executor; see [executeParallel].
     */
    @JvmStatic
    fun <A, B, C> execute(task: AsyncTask<A, B, C>, vararg params: A): AsyncTask<A, B, C> {
        return task.executeParallel(*params)
    }
}
