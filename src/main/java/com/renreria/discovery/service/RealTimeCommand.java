/*
 * Drives a device's real-time streaming through a single three-byte command (tag, length, value)
 * and turns the notifications that follow into broadcast Intents. Writing the command moves the
 * state to RUNNING, and each valid frame on the command-notify or real-time-data characteristic
 * replaces the held notification Intent. The command stays waiting until notifications on either
 * characteristic are disabled, which marks it COMPLETED.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import com.renreria.discovery.service.DiscoveryCommand.State;

import java.util.Arrays;
import java.util.UUID;

public class RealTimeCommand implements DiscoveryWriteCommand {

    /**
     * Every frame is laid out as tag byte, length byte, then that many payload bytes from index 2.
     */
    private static final int TAG_POSITION = 0;
    private static final int LENGTH_POSITION = 1;
    private static final int DATA_START_POSITION = 2;

    private State state;
    private Intent notification;

    private boolean realTimeModeEnabled;
    private boolean realTimeRequested;


    public void init() {
    }

    @Override
    public void onCommandWritten(byte[] value) {
        // Only an exact echo of B1 01 00 starts the command. Other written values leave the state
        // unchanged.
        if (Arrays.equals(value, getCommand())) {
            state = State.RUNNING;
        }
    }

    private byte[] getCommand() {
        return new byte[]{(byte) 0xB1, (byte) 0x01, (byte) 0x00};
    }

    @Override
    public boolean isWaitingForResponse() {
        // The state starts as null, so this stays false until onCommandWritten confirms the
        // command.
        return state == State.RUNNING || state == State.CREATED;
    }

    @Override
    public boolean parseResponse(byte[] value, UUID characteristic) {
        boolean result = false;
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristic)) {
            if (checkSwitchValue(value)) {
                byte switchValue = value[DATA_START_POSITION];
                // A zero payload byte means enabled. For example, B3 01 00 gives true and B3 01 01
                // gives false.
                realTimeModeEnabled = switchValue == 0;
                updateResponseFromSwitchOnCommand();
                result = true;
            }
        } else if (DiscoveryInfo.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER.equals(characteristic)) {
            if (checkRealTimeDataValue(value)) {
                // Only lengths 6, 12 or 18 pass the check, so the signed byte read here is always
                // positive.
                int length = value[LENGTH_POSITION];
                byte[] data = new byte[length];
                System.arraycopy(value, DATA_START_POSITION, data, 0, length);
                updateResponseFromDataTransfer(data);
                result = true;
            }
        }
        return result;
    }

    private boolean checkSwitchValue(byte[] value) {
        return value != null && value.length > DATA_START_POSITION && value[TAG_POSITION] == (byte) 0xB3 && value[LENGTH_POSITION] == (byte) 0x01;
    }

    private void updateResponseFromSwitchOnCommand() {
        notification = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
        notification.putExtra("data_type", 5);
        notification.putExtra("data", realTimeModeEnabled);
    }

    private boolean checkRealTimeDataValue(byte[] value) {
        // For example, A1 06 followed by six bytes is 8 bytes long, which is at least 2 + 6, so it
        // passes. A1 06 with only four payload bytes is rejected before the copy.
        return value != null && value.length > LENGTH_POSITION && value[TAG_POSITION] == (byte) 0xA1 && (value[LENGTH_POSITION] == (byte) 0x06 || value[LENGTH_POSITION] == (byte) 0x0C || value[LENGTH_POSITION] == (byte) 0x12)
                && value.length >= DATA_START_POSITION + value[LENGTH_POSITION];
    }

    private void updateResponseFromDataTransfer(byte[] data) {
        notification = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
        notification.putExtra("data_type", 6);
        notification.putExtra("data", data);
    }

    @Override
    public boolean hasNextCommandPart() {
        // The command is a single part, which getNextCommandPart returns on each call.
        return false;
    }

    @Override
    public byte[] getNextCommandPart() {
        return getCommand();
    }

    @Override
    public Intent getResponseNotification() {
        return notification;
    }

    @Override
    public boolean isCompleted() {
        return state == State.COMPLETED;
    }

    @Override
    public boolean isSent() {
        return false;
    }

    @Override
    public void setSent(boolean result) {

    }

    @Override
    public void onNotificationDisabled(UUID characteristic) {
        // Disabling either of the two streams this command listens on ends it.
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristic) || DiscoveryInfo.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER.equals(characteristic)) {
            state = State.COMPLETED;
        }
    }

}
