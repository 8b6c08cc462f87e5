/*
 * Reads the battery service's battery characteristic as one unsigned byte and reports it as
 * DATA_TYPE_BATTERY_LEVEL in an ACTION_DATA_AVAILABLE intent. The caller gets the UUID to read
 * from getNextCommandPart while hasNextCommandPart is true, and hands each read result to
 * onCharacteristicRead. It then checks isCompleted before taking getResponseNotification. The
 * fields level and done carry the state between these calls.
 */
package com.renreria.discovery.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import java.util.UUID;

/**
 * Read battery level
 */
public class BatteryLevelReadCommand implements DiscoveryReadCommand {

    /**
     * -1 means "not read yet". A UINT8 read yields 0 to 255, so once a read succeeds this value
     * can never be -1 again and hasNextCommandPart turns false.
     */
    private int level = -1;
    private boolean done;

    @Override
    public UUID getServiceUUID() {
        return DiscoveryInfo.SERVICE_BATTERY;
    }

    @Override
    public boolean hasNextCommandPart() {
        return level == -1;
    }

    @Override
    public UUID getNextCommandPart() {
        return DiscoveryInfo.CHARACTERISTIC_BATTERY;
    }

    @Override
    public boolean isWaitingForResponse() {
        return !done;
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        boolean ret = true;
        if (characteristic.getUuid().equals(DiscoveryInfo.CHARACTERISTIC_BATTERY)) {
            level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            done = true;
        } else {
            // A read of any other characteristic leaves the state unchanged and reports it as not
            // handled.
            ret = false;
        }
        return ret;
    }

    @Override
    public Intent getResponseNotification() {
        Intent intent = new Intent(Broadcast.ACTION_DATA_AVAILABLE);
        intent.putExtra(Broadcast.EXTRA_KEY_DATA_TYPE, Broadcast.DATA_TYPE_BATTERY_LEVEL);
        intent.putExtra(Broadcast.EXTRA_KEY_DATA, level);
        return intent;
    }

    @Override
    public boolean isCompleted() {
        return done;
    }

    @Override
    public boolean isSent() {
        return false;
    }

    @Override
    public void setSent(boolean isSent) {
    }

    @Override
    public void onNotificationDisabled(UUID characteristicUUID) {
        // Finishing this way sets done but leaves level at -1, so the intent then carries -1 and
        // hasNextCommandPart stays true.
        if (characteristicUUID.equals(DiscoveryInfo.CHARACTERISTIC_BATTERY)) {
            done = true;
        }
    }
}
