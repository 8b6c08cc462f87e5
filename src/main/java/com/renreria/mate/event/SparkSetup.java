package com.renreria.mate.event;

/**
 * Bluetooth events of the smartpad setup, posted on the bluetooth bus.
 */
public class SparkSetup {

    /** The state of the Bluetooth adapter, or the outcome of a request to switch it on. */
    public enum BluetoothStatusEvent {
        ENABLE_REQUEST_FAILED,
        ALREADY_ENABLED,
        ENABLE_REQUEST_SUCCEEDED,
        DISABLED
    }

    /** Asks the Activity on screen to act on Bluetooth. */
    public enum BluetoothActionEvent {
        REQUEST_ENABLE
    }
}
