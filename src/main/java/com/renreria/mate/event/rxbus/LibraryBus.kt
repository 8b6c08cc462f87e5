package com.renreria.mate.event.rxbus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/** Events for the library screen; the library container listens on the main thread. */
object LibraryBus {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun publish(event: Any) = bus.onNext(event)

    fun <T> listen(eventType: Class<T>): Observable<T> =
            bus.ofType(eventType).observeOn(AndroidSchedulers.mainThread())
}
