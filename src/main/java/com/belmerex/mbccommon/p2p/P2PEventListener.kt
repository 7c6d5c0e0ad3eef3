package com.belmerex.mbccommon.p2p

interface P2PEventListener {
    fun onSuccess(command: String?, response: String?)

    /**
     * Has an empty default body, so listeners need only implement onSuccess.
     */
    fun onFailure(command: String?, code : Int, message: String?){}
}
