/*
 * Keeps one listener's bus subscriptions in a CompositeDisposable that the register callback
 * fills. subscribe creates and fills it, and unsubscribe disposes it; the lifecycle constructor
 * calls them on onStart and onStop.
 */
package com.renreria.mate.event.rxbus

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * Registers a listener's bus subscriptions into one disposable set: on subscribe(), or while the
 * given lifecycle is started.
 */
class RxBusSubscriber(private val register: Consumer<CompositeDisposable>) {
    private var disposables: CompositeDisposable? = null

    constructor(register: Consumer<CompositeDisposable>, lifecycle: Lifecycle) : this(register) {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = subscribe()
            override fun onStop(owner: LifecycleOwner) = unsubscribe()
        })
    }

    fun subscribe() {
        // A second subscribe before unsubscribe does nothing, so the register callback does not
        // add the same subscriptions twice.
        if (disposables != null) return
        disposables = CompositeDisposable().also { register.accept(it) }
    }

    fun unsubscribe() {
        disposables?.dispose()
        disposables = null
    }
}
