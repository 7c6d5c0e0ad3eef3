package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Holds String name values in a BehaviorSubjectWrapper.
 */
class NameState : BehaviorSubjectWrapper<String>()
