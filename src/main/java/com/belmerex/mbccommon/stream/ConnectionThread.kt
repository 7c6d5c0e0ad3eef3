/*
 * Opens one peer session to a camera on its own thread and reports the result, online or offline,
 * to a weakly held listener. stopConnection may be called from another thread: it sets the stop
 * flag and cancels the client's pending connect in a background task. run checks the flag before
 * connecting and again afterwards, so a stopped attempt reports offline only when asked to, and
 * otherwise reports nothing.
 */
package com.belmerex.mbccommon.stream

import android.content.Context
import android.os.AsyncTask
import com.belmerex.core.util.executeParallel
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.SessionIndex
import java.lang.ref.WeakReference

class ConnectionThread(
        private val context: Context,
        cameraBaby: Babycamera,
        listener: ConnectionThread.StatusListener?
) : Thread() {

    private val camera: Babycamera = cameraBaby
    private var notifyOffline: Boolean = true
    private var sessionId: Int = SessionIndex.UNSET
    /**
     * Held weakly, so once the listener has been collected no status is reported.
     */
    private val listenerRef: WeakReference<StatusListener> =
        WeakReference(listener)

    private var stopped: Boolean = false

    override fun run() {
        if (stopped) {
            return
        }

        timber.log.Timber.d("run thread" + hashCode() + " start " + camera.uid)
        sessionId = ClientRegistry.getClientOrCreate(context, camera.uid)
            .startConnect()
        timber.log.Timber.d("run " + camera.uid + " sid " + sessionId)

        // A stop during startConnect overrides its result, even a valid session id.
        if (stopped) {
            if (notifyOffline) {
                listenerRef.get()?.onStatusChanged(this, camera, Babycamera.STATUT_OFFLINE)
            }

            return
        }

        val result: Int
        // Any non-negative session id counts as online, and a negative one means the connect
        // failed.
        result = if (sessionId >= 0) {
            Babycamera.STATUT_ONLINE
        } else
        // p2p connection problem
        {
            Babycamera.STATUT_OFFLINE
        }

        listenerRef.get()?.onStatusChanged(this, camera, result)

    }

    fun stopConnection(offline: Boolean) {
        timber.log.Timber.d("setStop for " + hashCode())
        stopped = true
        notifyOffline = offline

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg uid: Void): Void? {
                timber.log.Timber.d("start thread to stop connection " + camera.uid)
                val client = ClientRegistry.getClient(camera.uid)
                client?.cancelConnect()
                timber.log.Timber.d("connection to " + camera.uid + " cancelled")
                return null
            }
        }.executeParallel()
    }

    interface StatusListener {
        fun onStatusChanged(
                connection: ConnectionThread,
                camera: Babycamera,
                status: Int
        )
    }

}
