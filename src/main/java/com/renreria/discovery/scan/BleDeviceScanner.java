package com.renreria.discovery.scan;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

/**
 * Common contract for the API-specific scanners; an implementation may ignore the service UUID
 * filter, as BleDeviceScanner18 does.
 */
public interface BleDeviceScanner {

    /**
     * The method which filters the scan result only with devices which have at least one service UUID from the servicesUUIDs.
     *
     * @param servicesUUIDs    the array of service UUIDs or null if service UUIDs do not have to be used
     */
    void setServiceUUIDFilter(UUID[] servicesUUIDs);

    /**
     * method to start of the BLE scan session.
     *
     * @return true if the scanning session was successfully started.
     */
    boolean startScan(BluetoothAdapter bluetoothAdapter);

    /**
     * method to terminate of the BLE scan session.
     *
     * @return true if the scanning session was successfully terminated.
     */
    boolean stopScan();
}
