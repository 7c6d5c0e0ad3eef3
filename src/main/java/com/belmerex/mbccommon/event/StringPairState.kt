package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Two independent String streams rather than one stream of pairs.
 */
class StringPairState {
    val first = BehaviorSubjectWrapper<String>()
    val second = BehaviorSubjectWrapper<String>()
}
