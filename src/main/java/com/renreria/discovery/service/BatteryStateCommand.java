package com.renreria.discovery.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;

import com.renreria.discovery.util.ByteDataUtils;

/**
 * {@link DiscoveryCommand} implementation for reading "battery state".
 */
public class BatteryStateCommand extends SimpleWriteCommand {

	private static final byte NOT_CHARGING = 0;
    private static final byte CHARGING = 1;

    private Bundle data;

    BatteryStateCommand() {
		super((byte) -70, 2);
	}

	/**
	 * Create Get Battery State command.
	 *
	 * @return bytes to send to the BLE device
	 */
	@Override
	protected byte[] createCommand() {
		// The last byte is the payload size, so this command sends no payload.
		return new byte[]{
				-71,
				1,
				0/*size*/
        };
	}

	/**
	 * Get the battery level and the charging state from the response.
	 * @param response incoming packet from the command execution
	 */
	@Override
	public void parseResponse(byte[] response) {
        data = new Bundle();
        // The response needs at least 4 bytes: byte 2 is the level (0 to 255) and byte 3 is the
        // charging flag.
        int level = ByteDataUtils.getIntValue(response, BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        // Only exactly CHARGING counts as charging; NOT_CHARGING and any other value give false.
        boolean isCharging = response[3] == CHARGING;
        data.putInt(Broadcast.DATA_KEY_BATTERY_LEVEL, level);
        data.putBoolean(Broadcast.DATA_KEY_BATTERY_IS_CHARGING, isCharging);
        // The first response completes the command.
        state = State.COMPLETED;
	}

    @Override
    public byte[] getNextCommandPart() {
        return getCommand();
    }

    @Override
    public Intent getResponseNotification() {
        Intent intent =  createIntent(Broadcast.DATA_TYPE_BATTERY_STATE);
        // Sends a copy, so later changes to data do not reach the intent.
        intent.putExtra(Broadcast.EXTRA_KEY_DATA, new Bundle(data));
        return intent;
    }

}
