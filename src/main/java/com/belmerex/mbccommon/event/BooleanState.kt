package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Emits Boolean values through a PublishSubjectWrapper, unlike the Behavior-based states.
 */
class BooleanState : PublishSubjectWrapper<Boolean>()
