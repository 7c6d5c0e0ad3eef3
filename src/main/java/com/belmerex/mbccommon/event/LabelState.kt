/*
 * Groups two independent publish streams: label text and an Int count.
 */
package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

class LabelState {
    val text = PublishSubjectWrapper<String>()
    val count = PublishSubjectWrapper<Int>()
}
