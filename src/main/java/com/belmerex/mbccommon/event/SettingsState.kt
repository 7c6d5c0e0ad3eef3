package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Only settings and volume are reachable from outside; scaleX and scaleY are private.
 */
class SettingsState {
    private val scaleX = BehaviorSubjectWrapper<Float>()
    private val scaleY = BehaviorSubjectWrapper<Float>()
    val settings = BehaviorSubjectWrapper<ScrollEvent>()
    val volume = BehaviorSubjectWrapper<Int>()
}
