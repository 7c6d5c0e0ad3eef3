package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Emits Boolean values through a BehaviorSubjectWrapper, unlike the Publish-based states.
 */
class BooleanState : BehaviorSubjectWrapper<Boolean>()
