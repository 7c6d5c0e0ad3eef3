package com.belmerex.mbccommon.settings

import rx.functions.Action1
import timber.log.Timber

/**
 * Error callback for the progress ticker in FirmwareCheckFragment. Each throwable goes straight to
 * Timber.e.
 */
object UpdateErrorLogger : Action1<Throwable> {
    override fun call(e: Throwable) {
        Timber.e(e)
    }
}
