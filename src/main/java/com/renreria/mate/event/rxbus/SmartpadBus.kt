/*
 * Carries file transfer progress from the smartpad service to screens. The subject is serialized,
 * so publish may be called from any thread. Each registered consumer gets only events of its own
 * type, on the main thread, and its subscription goes into the caller's disposables.
 */
package com.renreria.mate.event.rxbus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/** Events of the smartpad service (file transfer); listeners get them on the main thread. */
object SmartpadBus {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun publish(event: Any) = bus.onNext(event)

    fun <T> registerEventMainThread(eventType: Class<T>, consumer: Consumer<T>, disposables: CompositeDisposable) {
        disposables.add(bus.ofType(eventType).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer))
    }
}

enum class FileTransferStatus { IDLE, IN_PROGRESS, FINISHED, FAILED }

data class FileTransferStatusEvent @JvmOverloads constructor(
    val status: FileTransferStatus,
    val currentPage: Int = 0,
    val pageCount: Int = 0
)
