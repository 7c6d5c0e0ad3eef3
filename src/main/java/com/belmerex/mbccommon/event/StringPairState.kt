/*
 * Holds two separate String publish streams rather than one pair stream.
 */
package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

class StringPairState {
    val first = PublishSubjectWrapper<String>()
    val second = PublishSubjectWrapper<String>()
}
