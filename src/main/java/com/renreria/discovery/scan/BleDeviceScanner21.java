/*
 * Runs an LE scan through BluetoothLeScanner from API level 21, in low-latency mode and optionally
 * limited to advertisements that carry one of a given set of service UUIDs. setServiceUUIDFilter
 * builds the filter list, and the next startScan hands it to the platform. Results come back
 * through the ScanCallback overrides and go to the callback given at construction as device, RSSI
 * and raw advertisement bytes. stopScan stops the scan started through this instance and flushes
 * it.
 */
package com.renreria.discovery.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleDeviceScanner21 extends ScanCallback implements BleDeviceScanner {

    private static final boolean DEBUG = false;

    private final BleDeviceScannerCallback callback;

    private final ScanSettings settings;

    /**
     * Null means no filter, so every advertisement is reported.
     */
    private List<ScanFilter> filters;

    /**
     * Replaced on each startScan; stays null when the adapter offered no LE scanner.
     */
    private BluetoothLeScanner scanner;

    public BleDeviceScanner21(final BleDeviceScannerCallback callback) {
        this.callback = callback;
        this.settings = getScanSettings();
    }

    public void setServiceUUIDFilter(final UUID[] servicesUUIDs) {
        // A null array clears the filters. Otherwise each UUID becomes its own filter, and the
        // platform reports a device that matches any one of them.
        if (servicesUUIDs == null) {
            this.filters = null;
        } else {
            this.filters = new ArrayList<>(servicesUUIDs.length);
            for (UUID uuid : servicesUUIDs) {
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                filters.add(filter);
            }
        }
    }

    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder;
        // Low latency scans with the highest duty cycle, which finds devices fastest and uses the
        // most power.
        builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }


    @Override
    public boolean startScan(BluetoothAdapter bluetoothAdapter) {
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is reported as
        // not started.
        if (scanner != null) {
            scanner.startScan(filters, settings, this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean stopScan() {
        boolean result = false;
        // The scanner is not cleared here, so the result is true whenever an earlier startScan
        // obtained a scanner, even when this call repeats a stop.
        if (scanner != null) {
            try {
                scanner.stopScan(this);
                // Delivers any results the controller still holds in a batch, through
                // onBatchScanResults.
                scanner.flushPendingScanResults(this);
            } catch (IllegalStateException e) {
                // Bluetooth is off, so the platform has already ended the scan.
            }
            result = true;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        // Only ALL_MATCHES results are forwarded. A lost match is only logged, and any other
        // callback type is ignored.
        if(callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            notifyDeviceFound(result);
        } else if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
            Log.e("SCAN 21", "onScanResult() device lost... " + result.getDevice().getAddress());
        }
    }

    private void notifyDeviceFound(final ScanResult scanResult) {
        final ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null) {
            byte[] discoveryData = scanRecord.getManufacturerSpecificData(0x004C);
            if (discoveryData != null) {
                dumpValue(discoveryData);
            }
        }
        // The device is forwarded whether or not the record has manufacturer data; a missing
        // record is passed on as null bytes.
        callback.onDeviceFound(scanResult.getDevice(), scanResult.getRssi(),
                scanRecord != null ? scanRecord.getBytes() : null);
    }

    /**
     * Renders bytes as two-digit uppercase hex inside brackets. For example, {0x0A, (byte) 0xFF}
     * gives "[0A, FF]", because a negative byte is formatted as its unsigned value.
     */
    private String dumpValue(final byte[] value) {
        final String result;
        if (value == null) {
            result = "null";
        } else if (value.length == 0) {
            result = "[]";
        } else {
            // Each entry needs at most four characters ("XX, "), so six per byte is more than
            // enough capacity.
            final StringBuilder sb = new StringBuilder(value.length*6); //[XX, XX, ... ]
            sb.append('[');
            sb.append(String.format("%02X", value[0]));
            int i = 1;
            while (i < value.length) {
                sb.append(", ");
                sb.append(String.format("%02X", value[i]));
                i++;
            }
            sb.append(']');
            result = sb.toString();
        }
        return result;
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        super.onBatchScanResults(results);
        // Each result in a batch goes through the same forwarding as a single match.
        for (ScanResult scanResult : results) {
            notifyDeviceFound(scanResult);
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        super.onScanFailed(errorCode);
    }
}
