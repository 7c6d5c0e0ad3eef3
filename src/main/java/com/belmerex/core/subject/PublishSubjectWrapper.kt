/*
 * Wraps a PublishSubject so callers push values with onNext and subscribe through asFlowable, with
 * subscribers seeing only later values.
 */
package com.belmerex.core.subject

import rx.Observable
import rx.subjects.PublishSubject

open class PublishSubjectWrapper<T> @JvmOverloads constructor(
        deferred: Boolean = false
) {
    private var subject: PublishSubject<T>? = null

    init {
        // With deferred true the subject stays null, and both methods need it.
        if (!deferred) {
            subject = PublishSubject.create()
        }
    }

    fun onNext(value: T) {
        subject!!.onNext(value)
    }

    fun asFlowable(): Observable<T> {
        return subject!!.asObservable()
    }
}
