/*
 * Returns a fresh FlagState on each call, never a shared one.
 */
package com.ralvarel.plcbabymoov.events

import com.belmerex.mbccommon.event.FlagState

class GcmEventFactory  constructor(){

    fun createGcmEvent(): FlagState {

        return FlagState()

    }
}
