/*
 * Carries a one-shot start-over signal: each click sets a new event, and PairingBaseFragment,
 * which observes it, pops back to the graph's start the first time it reads it.
 */
package com.renreria.mate.pairing.screens.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renreria.mate.event.LiveDataEvent

/** What every pairing screen offers: starting the pairing over. */
open class PairingBaseViewModel : ViewModel() {

    private val startOver = MutableLiveData<LiveDataEvent<Boolean>>()
    val startOverEvents: LiveData<LiveDataEvent<Boolean>> = startOver

    fun onStartOverButtonClicked() {
        startOver.value = LiveDataEvent(true)
    }
}
