package com.belmerex.mbccommon.settings

/**
 * Error callback for the progress ticker in FirmwareCheckFragment. Each throwable goes straight to
 * g.a.a_2.a.
 */
object UpdateErrorLogger : f.c.b_2<Throwable> {
    override fun a(e: Throwable) {
        g.a.a_2.a(e)
    }
}
