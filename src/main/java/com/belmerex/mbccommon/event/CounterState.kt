package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Holds Int counter values in a BehaviorSubjectWrapper.
 */
class CounterState : BehaviorSubjectWrapper<Int>()
