/*
 * Publishes pairs of two Strings through one PublishSubjectWrapper.
 */
package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

class PairState : PublishSubjectWrapper<Pair<String, String>>()
