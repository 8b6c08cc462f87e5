package com.renreria.mate.service;

/**
 * States of the BluetoothLeService lifecycle. The declaration order fixes each ordinal() value.
 */
public enum BluetoothLeServiceStatus {
    /**
     * BluetoothLeService is starting.
     */
    STARTING,
    /**
     * BluetoothLeService is started.
     */
    STARTED,
    /**
     * BluetoothLeService is ready to receive request.
     */
    READY,
    /**
     * BluetoothLeService is stopping.
     */
    STOPPING,
    /**
     * BluetoothLeService is stopped.
     */
    STOPPED
}
