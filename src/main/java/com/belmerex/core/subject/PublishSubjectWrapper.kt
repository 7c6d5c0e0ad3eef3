package com.belmerex.core.subject

import f.d_2
import f.i.a_2

/**
 * With the default deferred = false, the subject is created at construction, and onNext and
 * asFlowable depend on it.
 */
open class PublishSubjectWrapper<T> @JvmOverloads constructor(
        deferred: Boolean = false
) {
    private var subject: a_2<T>? = null

    init {
        if (!deferred) {
            subject = a_2.b()
        }
    }

    fun onNext(value: T) {
        subject!!.b(value)
    }

    fun asFlowable(): d_2<T> {
        return subject!!.a()
    }
}
