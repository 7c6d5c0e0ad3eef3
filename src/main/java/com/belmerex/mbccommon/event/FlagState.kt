package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Holds Boolean flag values in a PublishSubjectWrapper.
 */
class FlagState : PublishSubjectWrapper<Boolean>()
