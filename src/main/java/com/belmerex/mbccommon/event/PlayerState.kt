package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper
import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Connected, connectionLost, connectionError, firstFrameShown, frameDecoded and frameReceived use
 * BehaviorSubjectWrapper; motionDetected, soundDetected and temperature use PublishSubjectWrapper.
 */
class PlayerState {
    val connected = BehaviorSubjectWrapper<Int>()
    val connectionLost = BehaviorSubjectWrapper<String>()
    val connectionError = BehaviorSubjectWrapper<Item>()
    val firstFrameShown = BehaviorSubjectWrapper<Int>()
    val frameDecoded = BehaviorSubjectWrapper<Int>()
    val motionDetected = PublishSubjectWrapper<Boolean>()
    val soundDetected = PublishSubjectWrapper<Boolean>()
    val temperature = PublishSubjectWrapper<Float>()
    val frameReceived = BehaviorSubjectWrapper<Int>()
    /**
     * Whether the camera's night light is on, as last reported by the camera.
     */
    val lightState = BehaviorSubjectWrapper<Boolean>()

    /**
     * count defaults to 0 when only a name is given.
     */
    class Item(val name: String, val count: Int = 0)
}
