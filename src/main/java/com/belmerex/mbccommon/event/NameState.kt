package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Holds String name values in a PublishSubjectWrapper.
 */
class NameState : PublishSubjectWrapper<String>()
