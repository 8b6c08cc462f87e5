/*
 * Reads the device information service's characteristics one at a time and gathers each value as a
 * String in a Bundle. The Bundle is broadcast as DATA_TYPE_DEVICE_INFO. The static map pairs each
 * characteristic UUID with its Bundle key, and its key array fixes the read order. readCount
 * indexes that array and is advanced only by accepted reads, so the caller must deliver results in
 * the order given by getNextCommandPart.
 */
package com.renreria.discovery.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Read general system info from the BLE server
 */
public class DeviceInfoReadCommand implements DiscoveryReadCommand {

    private static final boolean DEBUG = false;
    private static final String TAG = "DeviceInfoReadCommand";

    /**
     * Maps each readable characteristic to the Bundle key its value is stored under.
     * onCharacteristicRead ignores UUIDs that are not keys here.
     */
    private static final Map<UUID, String> characteristicMap = new HashMap<>();

    /**
     * Built once from the HashMap's key set, so its order is unspecified but fixed for the class's
     * lifetime. That order is the order in which characteristics are read.
     */
    private static final UUID[] characteristics;

    static {
        characteristicMap.put(DiscoveryInfo.CHARACTERISTIC_DEVICE_NAME, Broadcast.DATA_KEY_DEVICE_INFO_MANUFACTURER_NAME);
        characteristicMap.put(DiscoveryInfo.CHARACTERISTIC_DEVICE_MODEL_NO, Broadcast.DATA_KEY_DEVICE_INFO_DEVICE_MODEL_NO);
        characteristicMap.put(DiscoveryInfo.CHARACTERISTIC_DEVICE_SERIAL_NO, Broadcast.DATA_KEY_DEVICE_INFO_DEVICE_SERIAL_NO);
        characteristicMap.put(DiscoveryInfo.CHARACTERISTIC_DEVICE_FW_REV, Broadcast.DATA_KEY_DEVICE_INFO_DEVICE_FW_REV);
        characteristicMap.put(DiscoveryInfo.CHARACTERISTIC_DEVICE_SW_REV, Broadcast.DATA_KEY_DEVICE_INFO_DEVICE_SW_REV);
        characteristicMap.put(DiscoveryInfo.CHARACTERISTIC_DEVICE_PnP_ID, Broadcast.DATA_KEY_DEVICE_INFO_DEVICE_PnP_ID);
        characteristics = characteristicMap.keySet().toArray(new UUID[characteristicMap.size()]);
    }

    private Bundle data = new Bundle();
    /**
     * Counts accepted reads, not distinct characteristics. It reaches characteristics.length when
     * all reads are done or when onNotificationDisabled skips the rest.
     */
    private int readCount = 0;

    @Override
    public UUID getServiceUUID() {
        return DiscoveryInfo.SERVICE_DEVICE_INFO;
    }

    @Override
    public boolean hasNextCommandPart() {
        return readCount < characteristics.length;
    }

    @Override
    public UUID getNextCommandPart() {
        return characteristics[readCount];
    }

    @Override
    public boolean isWaitingForResponse() {
        // Uses != while isCompleted uses >=, so both agree as long as readCount never passes the
        // array length.
        return readCount != characteristics.length;
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        boolean ret = false;
        UUID cUUID = characteristic.getUuid();

        if (characteristicMap.containsKey(cUUID)) {
            String value;
            if (cUUID.equals(DiscoveryInfo.CHARACTERISTIC_DEVICE_PnP_ID)) {
                // PnP ID is binary, store it as a hex string
                byte[] values = characteristic.getValue();
                // Every byte becomes two uppercase hex digits, so the bytes 0x01 and 0xAB give
                // "0x01AB". An empty value gives just "0x".
                value = "0x";
                for (byte b : values) {
                    value += String.format("%02X", b);
                }
            } else {
                value = characteristic.getStringValue(0);
            }
            data.putString(characteristicMap.get(cUUID), value);
            // Advances to the next UUID in characteristics for the following getNextCommandPart
            // call.
            readCount++;
            ret = true;
        }
        return ret;
    }

    @Override
    public Intent getResponseNotification() {
        Intent intent = new Intent(Broadcast.ACTION_DATA_AVAILABLE);
        intent.putExtra(Broadcast.EXTRA_KEY_DATA_TYPE, Broadcast.DATA_TYPE_DEVICE_INFO);
        // The intent holds the same Bundle this command keeps filling, not a copy.
        intent.putExtra(Broadcast.EXTRA_KEY_DATA, data);
        return intent;
    }

    @Override
    public boolean isCompleted() {
        return readCount >= characteristics.length;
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
        // avoid hanging and skip this command
        if (characteristicUUID.equals(DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY)) {
            // Jumping to the end makes hasNextCommandPart false and isCompleted true without
            // further reads. The Bundle then holds only the values read so far.
            readCount = characteristics.length;
        }
    }
}
