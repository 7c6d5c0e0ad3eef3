/*
 * Wraps a BehaviorSubject so callers push values with onNext and subscribe through asFlowable,
 * with new subscribers getting the latest value.
 */
package com.belmerex.core.subject

import rx.Observable
import rx.subjects.BehaviorSubject

open class BehaviorSubjectWrapper<T> @JvmOverloads constructor(
        deferred: Boolean = false
) {
    private var subject: BehaviorSubject<T>? = null

    init {
        // With deferred true the subject stays null, and both methods need it.
        if (!deferred) {
            subject = BehaviorSubject.create()
        }
    }

    fun onNext(value: T) {
        subject!!.onNext(value)
    }

    fun asFlowable(): Observable<T> {
        return subject!!.asObservable()
    }
}
