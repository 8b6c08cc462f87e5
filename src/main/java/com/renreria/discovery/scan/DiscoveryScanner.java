/*
 * Finds BLE devices whose advertisement carries a fixed manufacturer-data payload and reports them
 * to a callback on the main thread, along with scan and Bluetooth on or off changes. It drives a
 * BleDevicesScanner and tests each record in isDiscoveryDevice. Matches are posted as runnables to
 * a handler on the main looper, and scan and Bluetooth state changes become messages to that
 * handler. setBluetoothEnabled registers a receiver that reports the finished on or off transition
 * and then unregisters itself. dispose unregisters the receiver, stops the scan and drops the
 * context and adapter, so it must be the last call.
 */
package com.renreria.discovery.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

public class DiscoveryScanner implements BleDeviceScannerCallback  {

    private static final boolean DEBUG = false;

    /**
     * A record matches only when the whole data of its first manufacturer-specific field equals
     * these six bytes, with nothing before or after them.
     */
    protected static final byte[] SCAN_FILTER = { 0x55, 0x47, 0x2D, 0x44, 0x49, 0x53}; // UG-DIS

    private Handler discoveryEventHandler;

    private DiscoveryScannerCallback callback;

    /**
     * Thirty seconds in milliseconds, passed to the scanner on each startDeviceScan.
     */
    private int scanPeriod = 30 * 1000;

    private BluetoothAdapter bluetoothAdapter;

    private Context context;

    private BleDevicesScanner scanner;

    private BTReceiver bluetoothReceiver;

    public DiscoveryScanner(Context context, DiscoveryScannerCallback callback){
        // Keeping the application context stops this object from holding an Activity in memory.
        this.context = context.getApplicationContext();
        this.callback = callback;

        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.scanner = new BleDevicesScanner(this);

        // The handler is bound to the main looper, so every callback runs on the main thread
        // whichever thread reported the event.
        this.discoveryEventHandler = new DiscoveryEventHandler(callback);
    }

    private void registerReceiver() {
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BTReceiver(discoveryEventHandler);
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);
    }

    public void dispose(){
        if (bluetoothReceiver != null) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver already unregistered itself after a completed on/off transition.
            }
            bluetoothReceiver = null;
        }
        // The scan is stopped while the adapter is still held, before the reference is dropped.
        scanner.stopScan();
        context = null;
        bluetoothAdapter = null;
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return bluetoothAdapter;
    }

    /**
     * BleDeviceScannerCallback
     * Posts matching devices to the callback on the main thread.
     */
    public void onDeviceFound(final BluetoothDevice device, final int rsi, final byte[] scanRecord){
        if (this.isDiscoveryDevice(scanRecord)) {
            // A new runnable for each match, so each post carries its own device, RSSI and record.
            final BleDeviceScannerCallbackNotification notification = new BleDeviceScannerCallbackNotification(this.callback);
            notification.set(device, rsi, scanRecord);
            this.discoveryEventHandler.post(notification);
        }
    }

    /**
     * Walks the advertising structures, each a length byte L, then a type byte, then L-1 data
     * bytes. For {02,01,06, 07,FF,55,47,2D,44,49,53}: length 2 and type 01 skip one byte to index
     * 3; length 7 fits the 7 bytes left, and type FF gives the six bytes at indices 5 to 10, which
     * equal SCAN_FILTER, so the result is true.
     */
    private boolean isDiscoveryDevice(byte[] scanRecord){
        boolean result = false;
        if (scanRecord == null) {
            return result;
        }

        int j = 0;
        while (j < scanRecord.length) {
            int lengthScanRecord = scanRecord[j++] & 255;
            // A zero length marks padding, and a length longer than what remains would overrun the
            // array; both end the walk with false.
            if (lengthScanRecord != 0 && lengthScanRecord <= scanRecord.length - j) {
                int type = scanRecord[j++] & 255;
                // Type zero is not valid, so the walk stops.
                if (type != 0) {
                    int entryDataLen = lengthScanRecord - 1;
                    switch (type) {
                        case 255: {
                            // manufacturer specific data
                            byte[] final_bytes = Arrays.copyOfRange(scanRecord, j, j + entryDataLen);
                            result = (final_bytes.length == SCAN_FILTER.length) && java.util.Arrays.equals(final_bytes, SCAN_FILTER);
                            // Only the first manufacturer field decides; jumping to the end skips
                            // any later ones.
                            j = scanRecord.length;
                            break;
                        }
                        default: {
                            j += entryDataLen;
                            break;
                        }
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return result;

    }

    public void onScanStarted(){
        //notify via Handler
        discoveryEventHandler.obtainMessage(DiscoveryEventHandler.SCAN_STATUS_CHANGE, 1, 0).sendToTarget();
    }

    public void onScanFinished(){
        //notify via Handler
        discoveryEventHandler.obtainMessage(DiscoveryEventHandler.SCAN_STATUS_CHANGE, 0, 0).sendToTarget();
    }

    public void setScanPeriod(int period) {
        this.scanPeriod = period;
    }

    /**
     * True means Bluetooth was on, not that a new scan began. The scanner refuses to start while
     * one is already running, and that answer is ignored here.
     */
    public boolean startDeviceScan(){
        boolean result = false;
        if (isBluetoothEnabled()) {
            scanner.setScanPeriod(scanPeriod);
            scanner.startScan(bluetoothAdapter);
            result = true;
        } else {
            // With Bluetooth off, the callback is told "disabled" on the main thread instead of a
            // scan being started.
            discoveryEventHandler.obtainMessage(DiscoveryEventHandler.BT_STATUS_CHANGE, 0, 0).sendToTarget();
        }
        return result;
    }

    public boolean isBluetoothEnabled() {
        // Throws after dispose, because the adapter is cleared there.
        return bluetoothAdapter.isEnabled();
    }

    public boolean isScanning(){
        return scanner.isScanning();
    }

    public void stopDeviceScan(){
        this.scanner.stopScan();
    }

    public void setBluetoothEnabled(boolean enabled) {
        // The receiver is registered before the request so it can catch the broadcast of this
        // transition. enable and disable only start the change, and the outcome arrives through
        // the receiver.
        registerReceiver();
        if (enabled){
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
    }

    private static class DiscoveryEventHandler extends Handler {

        /**
         * Message codes routed by handleMessage; arg1 carries the on or off value.
         */
        private final static int BT_STATUS_CHANGE = 9902;
        private final static int SCAN_STATUS_CHANGE = 9903;

        private final DiscoveryScannerCallback callback;

        DiscoveryEventHandler(DiscoveryScannerCallback callback){
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case BT_STATUS_CHANGE:
                    callback.onBluetoothStatusChanged(msg.arg1 != 0);
                    break;
                case SCAN_STATUS_CHANGE:
                    this.callback.onBleScanStatusChanged(msg.arg1 != 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds one found device's values until the main thread runs it.
     */
    private static class BleDeviceScannerCallbackNotification implements Runnable {

        private final BleDeviceScannerCallback callback;
        private BluetoothDevice device;
        private int rssi;
        private byte[] scanRecord;

        private BleDeviceScannerCallbackNotification(BleDeviceScannerCallback callback){
            this.callback = callback;
        }

        public void set(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }

        @Override
        public void run() {
            callback.onDeviceFound(device, rssi, scanRecord);
        }
    }

    private static class BTReceiver extends BroadcastReceiver {

        private final Handler handler;

        BTReceiver(final Handler handler){
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // -1 is the fallback when an extra is missing; it matches no adapter state, so
                // nothing is reported.
                final int btCurState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                final int btPrevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                // Only finished transitions, from turning on to on or from turning off to off, are
                // reported. The receiver then unregisters, which is why dispose catches the
                // exception from a second unregister.
                if (btCurState == BluetoothAdapter.STATE_ON && btPrevState == BluetoothAdapter.STATE_TURNING_ON) {
                    handler.obtainMessage(DiscoveryEventHandler.BT_STATUS_CHANGE, 1, 0).sendToTarget();
                    context.unregisterReceiver(this);
                } else if (btCurState == BluetoothAdapter.STATE_OFF && btPrevState == BluetoothAdapter.STATE_TURNING_OFF) {
                    handler.obtainMessage(DiscoveryEventHandler.BT_STATUS_CHANGE, 0, 0).sendToTarget();
                    context.unregisterReceiver(this);
                }
            }
        }
    }
}
