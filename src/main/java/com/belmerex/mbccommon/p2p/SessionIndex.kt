/*
 * Holds the session id and the AV and event channel indices that ConnectTask fills and reuses;
 * reset clears them.
 */
package com.belmerex.mbccommon.p2p

class SessionIndex() {
    var sid = UNSET
    var avIndex = -1
    var eventIndex = -1

    fun reset() {
        sid = UNSET
        avIndex = -1
        eventIndex = -1
    }

    companion object {
        internal const val UNSET = -99999;
    }
}
