package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Groups a text value and an Int count as separate streams.
 */
class LabelState {
    val text = BehaviorSubjectWrapper<String>()
    val count = BehaviorSubjectWrapper<Int>()
}
