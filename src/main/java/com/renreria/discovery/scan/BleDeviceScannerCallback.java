/*
 * Receives found devices with their RSSI and advertisement bytes, plus scan start and finish
 * events.
 */
package com.renreria.discovery.scan;

import android.bluetooth.BluetoothDevice;

public interface BleDeviceScannerCallback {

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStarted();

    void onScanFinished();
}
