package com.belmerex.mbccommon.stream

import com.belmerex.mbccommon.p2p.DP2PClient

abstract class StreamThread(threadName: String,
                            mDP2PClient: DP2PClient
) : Thread(threadName) {
    protected val client: DP2PClient = mDP2PClient

    /** Request to stop thread or already stopped */
    var stopping = false

    /** Public status code, see [statusOk], [statusRetry], [statusNotReady],
     * [statusFailed] for values list
     */
    var code = 0
        protected set

    /** Result of the last client call */
    var status = statusOk
        protected set

    /**
     * Reports [level] as the thread's code before it stops; the last client result, held in
     * code until now, is kept as status.
     */
    protected fun notifyStatus(level: Int) {
        status = code
        code = level
    }

    /**
     * Status codes are zero for OK and rise with the severity of the failure: retry (minor, only
     * this thread restarts), not ready (major, the session is rebuilt), failed (critical, the
     * stream stops), so `code >= statusRetry` means any failure.
     */
    companion object {
        /**
         * AudioThread never keeps more than this many buffers in its queue.
         */
        @JvmField
        val BUFFER_COUNT = 20

        /** Report status is OK  */
        val statusOk = 0

        val statusRetry = 1

        val statusNotReady = 2

        val statusFailed = 3
        private val TAG = StreamThread::class.java.simpleName
    }
}
