/*
 * Runs the camera connection handshake off the main thread. It initializes the IOTC API, gets a
 * session id, then opens the AV and event channels, writing each result into the shared
 * SessionIndex. The steps run in that order and stop at the first failure. A failure sets status
 * to failed and pushes a localized message, with the error code appended, onto
 * PlayerState.connectionError. Cancellation is checked before the stages, and a stage that is
 * skipped leaves the result false.
 */
package com.belmerex.mbccommon.p2p

import android.content.Context
import android.os.AsyncTask
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.event.PlayerState
import timber.log.Timber

internal open class ConnectTask(
    private val context: Context,
    private val uid: String,
    private val password: String,
    private val sessionIndex: SessionIndex,
    private val event : PlayerState
) : AsyncTask<Void, Void, Boolean>() {

    /**
     * This is null until a stage finishes. It is set to connected after a valid session id, then
     * back to failed if a later channel cannot be opened.
     */
    var status: DP2PClient.ConnectionStatus? = null
        private set

    override fun doInBackground(vararg voids: Void): Boolean {
        var success = false
        Timber.d("startConnectToIOTCSession " + uid)

        var initialized = false
        if (!isCancelled) {
            initialized = IotcClient.initializeIotcApi()
        }

        if (!isCancelled) {
            if (!initialized) {
                event.connectionError.onNext(PlayerState.Item(context.getString(R.string.error_camera_initialization) ))
                status = DP2PClient.ConnectionStatus.STATUS_FAIL_TO_CONNECT
            } else if (this.acquireSession() && this.startAvClient() && this.startEventStream()) {
                success = true
            }
        }

        if (!isCancelled) {
            if (status == DP2PClient.ConnectionStatus.STATUS_FAIL_TO_CONNECT) {
            }
        }

        return success
    }

    /**
     * getSid is called at most twice. The first call leaves trynb at 1; if sid is still -24 or
     * -42, the second call brings trynb to 2 and the loop ends whatever the result.
     */
    private fun acquireSession(): Boolean {

        // get p2p device id and session id
        if (!isCancelled) {
            var trynb = 0
            do {
                IotcClient.getSid(uid, sessionIndex)
                // On -24 or -42 wait one second and retry once; the API is re-initialized only while
                // no registered client counts as connected.
                if (sessionIndex.sid == -24 || sessionIndex.sid == -42) {
                    try {
                        Thread.sleep(1000)
                        if (ClientRegistry.connectedCount == 0) {
                            IotcClient.deInitializeIotcApi()
                            IotcClient.initializeIotcApi()
                        }
                    } catch (e: InterruptedException) {
                        Timber.e(e)
                    }

                }

                ++trynb
                Timber.d("getSid sid " + sessionIndex.sid + " trynb : " + trynb + " result " + sessionIndex.sid)
            } while ((sessionIndex.sid == -24 || sessionIndex.sid == -42) && trynb < 2)
        }

        // If the task was cancelled before the loop, sid keeps its earlier value. An untouched
        // SessionIndex holds UNSET (-99999), which fails this check.
        if (sessionIndex.sid < 0) {
            Timber.w("doInBackground getSid failed " + sessionIndex.sid)

            status = DP2PClient.ConnectionStatus.STATUS_FAIL_TO_CONNECT
            event.connectionError.onNext(PlayerState.Item(context.getString(R.string.error_camera_connection) + " " + sessionIndex.sid))
            return false
        }

        status = DP2PClient.ConnectionStatus.STATUS_CONNECTED
        return true
    }

    private fun startAvClient(): Boolean {
        // start p2p device Av stream service
        if (sessionIndex.avIndex < 0) {
            sessionIndex.avIndex = IotcClient.startClient(sessionIndex.sid, password)
            // On -20000 it waits two seconds and tries once more; any other negative result fails
            // straight away.
            if (sessionIndex.avIndex == -20000) {
                try {
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                sessionIndex.avIndex = IotcClient.startClient(sessionIndex.sid, password)
            }
        }

        if (sessionIndex.avIndex < 0) {
            Timber.w("doInBackground avclientstart failed " + sessionIndex.avIndex)

            status = DP2PClient.ConnectionStatus.STATUS_FAIL_TO_CONNECT
            event.connectionError.onNext(PlayerState.Item(context.getString(R.string.error_camera_av_stream) + " " + sessionIndex.avIndex, sessionIndex.avIndex))

            return false
        }

        return true
    }

    private fun startEventStream(): Boolean {
        // start p2p device Event stream service
        if (sessionIndex.eventIndex < 0) {
            sessionIndex.eventIndex = IotcClient.startEventClient(sessionIndex.sid, password)
        }

        if (sessionIndex.eventIndex < 0) {
            Timber.w("doInBackground aveventstart failed " + sessionIndex.eventIndex)
            status = DP2PClient.ConnectionStatus.STATUS_FAIL_TO_CONNECT
            event.connectionError.onNext(PlayerState.Item(context.getString(R.string.error_camera_event_stream) + " " + sessionIndex.eventIndex, sessionIndex.eventIndex))

            return false
        }

        return true
    }
}
