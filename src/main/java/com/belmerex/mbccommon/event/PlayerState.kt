package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper
import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Connected, connectionLost, connectionError, firstFrameDecoded, frameDecoded and frameReceived use
 * PublishSubjectWrapper; motionDetected, soundDetected and temperature use BehaviorSubjectWrapper.
 */
class PlayerState {
    val connected = PublishSubjectWrapper<Int>()
    val connectionLost = PublishSubjectWrapper<String>()
    val connectionError = PublishSubjectWrapper<Item>()
    val firstFrameDecoded = PublishSubjectWrapper<Int>()
    val frameDecoded = PublishSubjectWrapper<Int>()
    val motionDetected = BehaviorSubjectWrapper<Boolean>()
    val soundDetected = BehaviorSubjectWrapper<Boolean>()
    val temperature = BehaviorSubjectWrapper<Float>()
    val frameReceived = PublishSubjectWrapper<Int>()
    /**
     * Whether the camera's night light is on, as last reported by the camera.
     */
    val lightState = PublishSubjectWrapper<Boolean>()

    /**
     * count defaults to 0 when only a name is given.
     */
    class Item(val name: String, val count: Int = 0)
}
