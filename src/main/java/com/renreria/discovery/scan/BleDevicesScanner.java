/*
 * Wraps the platform scanner that suits the device's API level and runs it on a worker thread for
 * a limited time. startScan creates the thread. Its run method starts the platform scan under this
 * object's lock, sleeps for scanPeriod, then stops the scan and ends. stopScan interrupts that
 * thread and stops the platform scan itself. startScan, stopScan, setScanPeriod and both locked
 * blocks in run share the lock, so the thread checks that it is still scanThread before it starts
 * a scan. Found devices and start and finish events pass through this object to the callback.
 */
package com.renreria.discovery.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.UUID;

public class BleDevicesScanner implements Runnable, BleDeviceScanner, BleDeviceScannerCallback {

    private static final long DEFAULT_SCAN_PERIOD = 500;

    /**
     * Any negative period is stored as this value. run then skips the sleep, so the scan is
     * started and stopped straight away.
     */
    public static final long PERIOD_SCAN_ONCE = -1;

    private long scanPeriod = DEFAULT_SCAN_PERIOD;

    private Thread scanThread;

    /**
     * Volatile because the worker thread and stopScan both write it, and stopScan reads it.
     */
    private volatile boolean isScanning = false;

    private BluetoothAdapter bluetoothAdapter;

    private final BleDeviceScannerCallback callback;

    private final BleDeviceScanner scanner;

    public BleDevicesScanner(BleDeviceScannerCallback callback){
        this.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.scanner = new BleDeviceScanner21(this);
        } else {
            this.scanner = new BleDeviceScanner18(this);
        }
    }

    synchronized public void setScanPeriod(long scanPeriod) {
        // For example, -5 becomes -1. Zero is kept, and it also skips the sleep in run.
        this.scanPeriod = scanPeriod < 0 ? PERIOD_SCAN_ONCE : scanPeriod;
    }

    public boolean isScanning(){
        // Reports whether the worker thread is alive, not the isScanning flag.
        return scanThread != null && scanThread.isAlive();
    }

    public void setServiceUUIDFilter(UUID[] servicesUUIDs) {
        scanner.setServiceUUIDFilter(servicesUUIDs);
    }
    synchronized public boolean startScan(BluetoothAdapter bluetoothAdapter) {
        boolean result = false;
        if (!isScanning()){
            // A thread that is set but no longer alive is interrupted, which does nothing once it
            // has ended.
            if (scanThread != null){
                scanThread.interrupt();
            }
            this.bluetoothAdapter = bluetoothAdapter;
            scanThread = new Thread(BleDevicesScanner.this);
            scanThread.start();
            // Start is reported before the worker has started the platform scan. If that start
            // fails, run still reports finish.
            onScanStarted();
            result = true;
        }
        return result;
    }

    synchronized public boolean stopScan() {
        // Captures whether the worker had marked a scan as running, so that finish is reported
        // here only in that case.
        final boolean needToNotify = isScanning;
        isScanning = false;
        boolean result;
        if (scanThread != null){
            scanThread.interrupt();
            scanThread = null;
        }
        result = scanner.stopScan();
        if (needToNotify) {
            onScanFinished();
        }
        bluetoothAdapter = null;
        return result;
    }

    @Override
    public void run() {
        try {
            isScanning = true;
            while (true) {
                synchronized (BleDevicesScanner.this) {
                    // The identity check makes a thread that has been replaced or detached by
                    // startScan or stopScan exit without starting a scan.
                    if (scanThread == Thread.currentThread() && scanner.startScan(bluetoothAdapter)) {
                        //the scan is started
                    } else {
                        isScanning = false;
                        break;
                    }
                }
                if (scanPeriod > 0) {
                    // An interrupt from stopScan ends this sleep, and the catch below takes over.
                    Thread.sleep(scanPeriod);
                }
                synchronized (BleDevicesScanner.this) {
                    if (scanner.stopScan()){
                        //the scan is stopped
                    }
                    isScanning = false;
                }
                // isScanning was just cleared, so this always breaks; each run does one start,
                // sleep and stop cycle.
                if (!isScanning || scanPeriod <= 0) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path, including a failed start, so the callback always receives a
            // finish event from the worker.
            onScanFinished();
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rsi, byte[] scanRecord) {
        callback.onDeviceFound(device, rsi, scanRecord);
    }

    @Override
    public void onScanStarted() {
        callback.onScanStarted();
    }

    @Override
    public void onScanFinished() {
        callback.onScanFinished();
    }
}
