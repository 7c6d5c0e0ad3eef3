package com.belmerex.mbccommon.p2p

interface P2PEventListener {
    fun onDeviceMessage(uid: String?, type: String?)

    /**
     * Has an empty default body, so listeners need only implement onDeviceMessage.
     */
    fun onConnectionEvent(uid: String?, i : Int, value: String?){}
}
