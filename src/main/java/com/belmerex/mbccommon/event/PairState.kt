package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Emits both strings together as one Pair per value.
 */
class PairState : BehaviorSubjectWrapper<Pair<String, String>>()
