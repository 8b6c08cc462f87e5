/*
 * Holds the five GATT characteristics a device session needs: a write and notify pair for
 * commands, a write and notify pair for recording mode, and one for real-time transfer. The
 * setters fill the slots one at a time as characteristics are found, isValid tells whether all
 * five are present, and clean empties every slot so the holder can be refilled for another
 * session. Nothing here checks that a stored characteristic supports writing or notifying; the
 * slots only hold references.
 */
package com.renreria.discovery.domain;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Class which has all required characteristics.
 */
public class BluetoothLeServiceContext {

    private BluetoothGattCharacteristic commandWriteCharacteristic;
    private BluetoothGattCharacteristic commandNotifyCharacteristic;

    private BluetoothGattCharacteristic recordingModeNotifyCharacteristic;
    private BluetoothGattCharacteristic recordingModeWriteCharacteristic;

    private BluetoothGattCharacteristic realTimeTransferCharacteristic;

    /**
     * Sets all five slots to null, so isValid returns false until each one has been set again.
     */
    public void clean(){
        commandWriteCharacteristic = null;
        commandNotifyCharacteristic = null;

        recordingModeNotifyCharacteristic = null;
        recordingModeWriteCharacteristic = null;

        realTimeTransferCharacteristic = null;
    }

    /**
     * True only when every slot is non-null; one missing characteristic, such as the real-time
     * one, makes the whole context invalid.
     */
    public boolean isValid() {
        return commandWriteCharacteristic != null && commandNotifyCharacteristic != null &&
                recordingModeNotifyCharacteristic != null && recordingModeWriteCharacteristic != null &&
                realTimeTransferCharacteristic != null;

    }

    public BluetoothGattCharacteristic getCommandWriteCharacteristic() {
        return commandWriteCharacteristic;
    }

    public void setCommandWriteCharacteristic(BluetoothGattCharacteristic commandWriteCharacteristic) {
        this.commandWriteCharacteristic = commandWriteCharacteristic;
    }

    public BluetoothGattCharacteristic getCommandNotifyCharacteristic() {
        return commandNotifyCharacteristic;
    }

    public void setCommandNotifyCharacteristic(BluetoothGattCharacteristic commandNotifyCharacteristic) {
        this.commandNotifyCharacteristic = commandNotifyCharacteristic;
    }
    public BluetoothGattCharacteristic getRealTimeTransferCharacteristic() {
        return realTimeTransferCharacteristic;
    }

    public void setRealTimeTransferCharacteristic(BluetoothGattCharacteristic realTimeTransferCharacteristic) {
        this.realTimeTransferCharacteristic = realTimeTransferCharacteristic;
    }

    public BluetoothGattCharacteristic getRecordingModeNotifyCharacteristic() {
        return recordingModeNotifyCharacteristic;
    }

    /**
     * The argument is stored in the notify slot for recording mode, whatever its parameter name
     * suggests.
     */
    public void setRecordingModeNotifyCharacteristic(BluetoothGattCharacteristic recordingModeInCharacteristic) {
        this.recordingModeNotifyCharacteristic = recordingModeInCharacteristic;
    }

    public BluetoothGattCharacteristic getRecordingModeWriteCharacteristic() {
        return recordingModeWriteCharacteristic;
    }

    /**
     * The argument is stored in the write slot for recording mode.
     */
    public void setRecordingModeWriteCharacteristic(BluetoothGattCharacteristic recordingModeOutCharacteristic) {
        this.recordingModeWriteCharacteristic = recordingModeOutCharacteristic;
    }

}
