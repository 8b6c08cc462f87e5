package com.renreria.mate.connectivity

import androidx.lifecycle.MutableLiveData

/** Whether the phone is ready to talk to a smartpad (Bluetooth on, location allowed). */
object SmartpadConnectivityState {
    val areSmartpadPreconditionsSatisfied = MutableLiveData<Boolean>()
}
