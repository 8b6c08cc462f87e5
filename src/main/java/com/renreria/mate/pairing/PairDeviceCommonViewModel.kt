package com.renreria.mate.pairing

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.smartpad.scan.ScanCallback
import com.renreria.smartpad.scan.SmartPadInfo
import com.renreria.smartpad.scan.SmartPadScanner

/**
 * What the pairing screens share: the device type being set up, the scan for devices (with the
 * pen-pad SDK's scanner), the devices found, and the events that move the screens on.
 */
class PairDeviceCommonViewModel(application: Application) : AndroidViewModel(application), ScanCallback {

    enum class PairUiEvents { SHOW_DEVICE_LIST_DIALOG, TAP_TO_CONFIRM }

    val showScanningTimeoutAlert = MutableLiveData(false)
    val showConnectionTimeoutAlert = MutableLiveData(false)
    var selectedDeviceType = RenreriaDeviceType.BAMBOO_SPARK

    private val devices = MutableLiveData<List<SmartPadInfo>>(emptyList())
    val devicesFound: LiveData<List<SmartPadInfo>> = devices
    private val events = MutableLiveData<LiveDataEvent<PairUiEvents>>()
    val pairingEvents: LiveData<LiveDataEvent<PairUiEvents>> = events
    private val progressMessage = MutableLiveData<Int>()
    val progressMessageResId: LiveData<Int> = progressMessage

    /** The device the user picked from the list. */
    var selectedDevice: SmartPadInfo? = null
        private set

    private val scanner = SmartPadScanner(application, false, this).apply { setScanPeriod(SCAN_PERIOD_MS) }
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    /** Scans for SCAN_PERIOD_MS; with no device found by then the timeout alert shows. */
    fun startScan() {
        handler.removeCallbacksAndMessages(null)
        devices.value = emptyList()
        scanner.startDeviceScan()
        handler.postDelayed({
            if (devices.value.isNullOrEmpty()) showScanningTimeoutAlert.value = true
        }, SCAN_PERIOD_MS.toLong())
    }

    fun onDeviceSelected(device: SmartPadInfo) {
        selectedDevice = device
        scanner.stopDeviceScan()
        events.value = LiveDataEvent(PairUiEvents.TAP_TO_CONFIRM)
    }

    override fun onScanStarted() {
        progressMessage.value = R.string.pair_search_description
    }

    override fun onScanError(reason: Int) {
        showScanningTimeoutAlert.value = true
    }

    override fun onDeviceFound(info: SmartPadInfo) {
        val found = devices.value.orEmpty()
        if (found.none { it.address == info.address }) {
            devices.value = found + info
            // the list shows once, with the first device; later ones join it
            if (found.isEmpty()) events.value = LiveDataEvent(PairUiEvents.SHOW_DEVICE_LIST_DIALOG)
        }
    }

    override fun onCleared() {
        handler.removeCallbacksAndMessages(null)
        scanner.dispose()
    }

    companion object {
        private const val SCAN_PERIOD_MS = 60000
    }
}
