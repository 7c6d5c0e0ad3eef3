package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Holds Int counter values in a PublishSubjectWrapper.
 */
class CounterState : PublishSubjectWrapper<Int>()
