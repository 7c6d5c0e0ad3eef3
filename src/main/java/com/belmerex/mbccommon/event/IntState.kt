package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Holds Int values in a BehaviorSubjectWrapper.
 */
class IntState : BehaviorSubjectWrapper<Int>()
