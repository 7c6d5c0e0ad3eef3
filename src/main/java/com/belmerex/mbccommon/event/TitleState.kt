package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

/**
 * Holds String title values in a PublishSubjectWrapper.
 */
class TitleState : PublishSubjectWrapper<String>()
