package com.renreria.mate.connectivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.event.LiveDataEvent

/** Process-wide state of the smartpad service. */
object SmartpadServiceState {

    /** Whether the app lets the smartpad service run at all (MateApp enables it at start). */
    val isServiceEnabled = MutableLiveData(false)
    val isServiceConnected = MutableLiveData(false)
    private val transferringFiles = MutableLiveData(false)

    fun setServiceEnabled(enabled: Boolean) {
        isServiceEnabled.postValue(enabled)
    }

    fun isTransferringFiles(): LiveData<Boolean> = transferringFiles

    /** Set by the smartpad service while pages come from the pad. */
    fun setTransferringFiles(transferring: Boolean) {
        transferringFiles.postValue(transferring)
    }

    private val deviceBatteryLow = MutableLiveData<LiveDataEvent<Boolean>>()
    fun isDeviceBatteryLow(): MutableLiveData<LiveDataEvent<Boolean>> = deviceBatteryLow
}
