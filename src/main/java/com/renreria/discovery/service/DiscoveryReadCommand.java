/*
 * Contract for read commands: names the target service and accepts the read characteristic.
 */
package com.renreria.discovery.service;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public interface DiscoveryReadCommand extends DiscoveryCommand<UUID>{
    UUID getServiceUUID();

    boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic);
}
