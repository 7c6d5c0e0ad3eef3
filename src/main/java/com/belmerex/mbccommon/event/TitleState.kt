package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Holds String title values in a BehaviorSubjectWrapper.
 */
class TitleState : BehaviorSubjectWrapper<String>()
