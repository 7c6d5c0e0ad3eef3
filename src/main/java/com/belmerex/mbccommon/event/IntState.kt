package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Holds Int values in a PublishSubjectWrapper.
 */
class IntState : PublishSubjectWrapper<Int>()
