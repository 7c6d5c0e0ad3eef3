/*
 * Groups publish streams for ScrollEvent settings and Int volume; the two scale streams are
 * private to this class.
 */
package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

class SettingsState {
    private val scaleX = PublishSubjectWrapper<Float>()
    private val scaleY = PublishSubjectWrapper<Float>()
    val settings = PublishSubjectWrapper<ScrollEvent>()
    val volume = PublishSubjectWrapper<Int>()
}
