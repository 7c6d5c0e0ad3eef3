package app.rx

import f.i.a_2
import f.i.b_2

/** Creates a new BehaviorSubject. */
fun <T> behaviorSubject(): a_2<T> {
    // T has no argument to infer from, so callers state it explicitly.
    return a_2.b()
}

/** Creates a new PublishSubject. */
fun <T> publishSubject(): b_2<T> {
    return b_2.b()
}
