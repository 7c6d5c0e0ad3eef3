/*
 * Keeps one process-wide map from camera uid to DP2PClient, used to count live connections, look
 * up or build clients and tear them all down. getClient and getClientOrCreate pass the uid through
 * Babycamera.removePass before the lookup, while registerClient and removeClient use the key
 * exactly as given.
 */
package com.belmerex.mbccommon.connection

import android.content.Context
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.DP2PClient

object ClientRegistry {

    private val clients: MutableMap<String, DP2PClient> = HashMap()

    /**
     * Counts each client whose status is neither not-connected nor failed, so any other status
     * counts. ConnectTask re-initializes the IOTC API only when this is 0.
     */
    val connectedCount: Int get() {
        var connectedCount = 0
        for(client in clients.values){
            if(client.status == DP2PClient.ConnectionStatus.STATUS_NOT_CONNECTED || client.status == DP2PClient.ConnectionStatus.STATUS_FAIL_TO_CONNECT){
                continue
            }

            connectedCount++
        }
        return connectedCount
    }

    fun registerClient(uid: String, client: DP2PClient) {
        clients[uid] = client
    }

    fun getClient(uid: String): DP2PClient? {
        return clients[Babycamera.removePass(uid)]
    }

    /**
     * A client built here is returned but not put into the map, so registerClient must be called
     * before later lookups can find it.
     */
    fun getClientOrCreate(context: Context, uid: String, ip: String = "") : DP2PClient{
        val trimmedUid = Babycamera.removePass(uid)

        var client = clients[trimmedUid]
        if(client == null) {
            client = DP2PClient(context.applicationContext, trimmedUid, ip)
        }

        return client
    }

    fun removeClient(uid: String) {
        clients.remove(uid)
    }

    fun disconnectAll() {
        for(pair in clients){
            pair.value.disconnectNow()
        }
        clients.clear()
    }
}
