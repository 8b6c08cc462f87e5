/*
 * Adds reports of Bluetooth turning on or off and of scans starting or stopping.
 */
package com.renreria.discovery.scan;

public interface DiscoveryScannerCallback extends BleDeviceScannerCallback {

    void onBluetoothStatusChanged(boolean enabled);

    void onBleScanStatusChanged(boolean enabled);
}
