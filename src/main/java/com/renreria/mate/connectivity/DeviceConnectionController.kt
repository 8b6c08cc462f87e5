package com.renreria.mate.connectivity

import android.content.Context
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.event.SparkDisconnectActionEvent
import com.renreria.mate.event.SparkNoteTransferCompletedEvent
import com.renreria.mate.event.SparkNoteTransferProgressEvent
import com.renreria.mate.event.rxbus.FileTransferStatus
import com.renreria.mate.event.rxbus.FileTransferStatusEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.persistence.DevicePreferences
import com.renreria.mate.service.SparkConnectActionEvent
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.Subscribe

/**
 * The newer smartpad service's link to the pad: it asks the device session (service/SparkController,
 * on the pad bus) to connect or close, and passes the session's page transfer on to the SmartpadBus.
 */
class DeviceConnectionController(private val context: Context) {

    /** 1 while the service runs in the foreground; 2 keeps its notification when the app goes to the background. */
    var connectivityMode: Int = 0

    private val sparkBus = EventBusProvider.getSparkCommunicationEventBus()

    val rxBusSubscriber = RxBusSubscriber(Consumer {
        if (!sparkBus.isRegistered(this)) sparkBus.register(this)
        it.add(io.reactivex.disposables.Disposables.fromAction { sparkBus.unregister(this) })
    })

    fun connectDevice(inkDeviceInfo: DevicePreferences.DeviceInfoHolder) {
        sparkBus.post(SparkConnectActionEvent(inkDeviceInfo.deviceAddress, inkDeviceInfo.deviceType))
    }

    fun closeConnection() {
        sparkBus.post(SparkDisconnectActionEvent(false))
    }

    @Subscribe
    fun onEvent(event: SparkNoteTransferProgressEvent) {
        SmartpadBus.publish(FileTransferStatusEvent(FileTransferStatus.IN_PROGRESS, event.currentPageNumber, event.pageCount))
    }

    @Subscribe
    fun onEvent(event: SparkNoteTransferCompletedEvent) {
        SmartpadBus.publish(FileTransferStatusEvent(FileTransferStatus.FINISHED))
    }
}
