/*
 * Runs an LE scan through the callback-based adapter API of API level 18, passing each
 * advertisement found to the callback unchanged. startScan keeps the adapter so that stopScan can
 * stop the same scan and report whether one was running.
 */
package com.renreria.discovery.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.UUID;

/**
 * Class which is responsible to find the ble devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDeviceScanner18 implements BluetoothAdapter.LeScanCallback, BleDeviceScanner {

    /**
     * Non-null only between startScan and the next stopScan; it marks whether a scan is in
     * progress.
     */
    private BluetoothAdapter bluetoothAdapter;

    private UUID[] serviceUUIDFilter;

    private final BleDeviceScannerCallback callback;

    public BleDeviceScanner18(final BleDeviceScannerCallback callback){
        this.callback = callback;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        callback.onDeviceFound(bluetoothDevice, rssi, scanRecord);
    }

    @Override
    public void setServiceUUIDFilter(UUID[] serviceUUIDFilter) {
        this.serviceUUIDFilter = serviceUUIDFilter;
    }

    @Override
    public boolean startScan(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        // The service UUID filter is not applied here.
        return bluetoothAdapter.startLeScan(BleDeviceScanner18.this);
    }

    @Override
    public boolean stopScan(){
        boolean result = false;
        // Returns false when no scan was started or it was already stopped; clearing the adapter
        // turns a second stopScan into a no-op.
        if (bluetoothAdapter != null){
            bluetoothAdapter.stopLeScan(BleDeviceScanner18.this);
            bluetoothAdapter = null;
            result = true;
        }
        return result;
    }
}
