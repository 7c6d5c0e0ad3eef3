/*
 * Groups a stream of Int-String pairs with a separate Int code stream.
 */
package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

class ResultState {
    val result = PublishSubjectWrapper<Pair<Int, String>>()
    val code = PublishSubjectWrapper<Int>()
}
