package app.rx

import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

/** Creates a new BehaviorSubject. */
fun <T> behaviorSubject(): BehaviorSubject<T> {
    // T has no argument to infer from, so callers state it explicitly.
    return BehaviorSubject.create()
}

/** Creates a new PublishSubject. */
fun <T> publishSubject(): PublishSubject<T> {
    return PublishSubject.create()
}
