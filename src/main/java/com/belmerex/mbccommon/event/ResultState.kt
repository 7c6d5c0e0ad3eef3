package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * result pairs an Int with a String; code is a separate stream.
 */
class ResultState {
    val result = BehaviorSubjectWrapper<Pair<Int, String>>()
    val code = BehaviorSubjectWrapper<Int>()
}
