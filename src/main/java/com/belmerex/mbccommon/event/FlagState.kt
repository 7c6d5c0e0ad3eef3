package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Holds Boolean flag values in a BehaviorSubjectWrapper.
 */
class FlagState : BehaviorSubjectWrapper<Boolean>()
