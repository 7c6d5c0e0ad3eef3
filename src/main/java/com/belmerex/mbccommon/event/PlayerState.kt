package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper
import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Position, title, mode, duration, volume and index use BehaviorSubjectWrapper; muted, playing and
 * speed use PublishSubjectWrapper.
 */
class PlayerState {
    val position = BehaviorSubjectWrapper<Int>()
    val title = BehaviorSubjectWrapper<String>()
    val mode = BehaviorSubjectWrapper<Item>()
    val duration = BehaviorSubjectWrapper<Int>()
    val volume = BehaviorSubjectWrapper<Int>()
    val muted = PublishSubjectWrapper<Boolean>()
    val playing = PublishSubjectWrapper<Boolean>()
    val speed = PublishSubjectWrapper<Float>()
    val index = BehaviorSubjectWrapper<Int>()
    /**
     * Whether the camera's night light is on, as last reported by the camera.
     */
    val lightState = BehaviorSubjectWrapper<Boolean>()

    /**
     * count defaults to 0 when only a name is given.
     */
    class Item(val name: String, val count: Int = 0)
}
