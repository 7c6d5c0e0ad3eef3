package com.belmerex.mbccommon.stream

import com.belmerex.mbccommon.p2p.DP2PClient

abstract class StreamThread(threadName: String,
                            mDP2PClient: DP2PClient
) : Thread(threadName) {
    protected val client: DP2PClient = mDP2PClient

    /** Request to stop thread or already stopped */
    var running = false

    /** Public status code, see [statusOk], [statusRetry], [statusNotReady],
     * [statusFailed] for values list
     */
    var code = 0
        protected set

    /** Result of the last client call */
    var status = statusOk
        protected set

    /**
     * Status codes are zero for OK and negative for every failure kind.
     */
    companion object {
        /**
         * AudioThread never keeps more than this many buffers in its queue.
         */
        @JvmField
        val BUFFER_COUNT = 20

        /** Report status is OK  */
        val statusOk = 0

        val statusRetry = -1

        val statusNotReady = -2

        val statusFailed = -3
        private val TAG = StreamThread::class.java.simpleName
    }
}
