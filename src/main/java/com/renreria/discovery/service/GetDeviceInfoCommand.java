/*
 * Collects the BLE and MCU firmware versions and the device ID in two request rounds, then reports
 * them together in one Intent. progressStatus is a bitmask (1 BLE version, 2 MCU version, 4 device
 * ID) that getNextCommandPart, parseResponse and getResponseNotification all read. The first part
 * asks for both firmware versions. Only once bits 1 and 2 are set does the state become
 * SCHEDULED_NEXT, so the device-ID query goes out. When all three bits are set the state is
 * COMPLETED and the Bundle is published.
 */
package com.renreria.discovery.service;

import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class GetDeviceInfoCommand implements DiscoveryWriteCommand {
    private static final int TAG_POSITION = 0;
    private static final int DATA_LENGTH_POSITION = 1;
    private static final int FIRMWARE_TYPE_POSITION = 2;
    private static final int FIRMWARE_DATA_START_POSITION = 3;
    private static final int FW_VERSION_BLE_RETRIEVED = 1;
    private static final int FW_VERSION_MCU_RETRIEVED = 2;
    private static final int DEVICE_ID_RETRIEVED = 4;
    private static final String CHARACTER_MAP = "0123456789ABCDEF";
    private Bundle info;
    private State state = State.CREATED;
    private int progressStatus = 0;

    GetDeviceInfoCommand() {

    }

    @Override
    public boolean hasNextCommandPart() {
        return state == State.CREATED || state == State.SCHEDULED_NEXT;
    }

    @Override
    public boolean isCompleted() {
        return state == State.COMPLETED || state == State.FAILED;
    }

    @Override
    public boolean isSent() {
        return state == State.SENT;
    }

    @Override
    public void setSent(boolean isSent) {
        // Clearing the flag returns the state to CREATED, so hasNextCommandPart is true again and
        // the same part is sent again.
        state = isSent ? State.SENT : State.CREATED;
    }

    @Override
    public byte[] getNextCommandPart() {
        if (!isFWVersionRetrieved()) {
            return getFirmwareVersionsCommand();
        }
        return getDeviceIdCommand();
    }

    @Override
    public void onCommandWritten(byte[] writeCommand) {
        // The state stays RUNNING until parseResponse has both firmware versions, so a single
        // version reply keeps the command waiting.
        state = State.RUNNING;
    }

    @Override
    public boolean isWaitingForResponse() {
        return state == State.RUNNING;
    }

    private byte[] getFirmwareVersionsCommand() {
        return new byte[]{
                DiscoveryInfo.CONTROL_PACKET_QUERY_FW_VER_TAG,
                DiscoveryInfo.CONTROL_PACKET_QUERY_FW_VER_LEN,
                DiscoveryInfo.CONTROL_PACKET_QUERY_FW_VER_TYPE_BOTH};
    }

    private byte[] getDeviceIdCommand() {
        return new byte[]{DiscoveryInfo.CONTROL_QUERY_DEVICE_ID_TAG,
                DiscoveryInfo.CONTROL_QUERY_DEVICE_ID_LEN,
                DiscoveryInfo.CONTROL_QUERY_DEVICE_ID_DATA};
    }

    @Override
    public boolean parseResponse(byte[] response, UUID characteristicUUID) {
        boolean isOwnCharacteristic = false;
        // Returns true for every packet on the command notify characteristic, even one with an
        // unknown tag, and false for packets from elsewhere. The response must hold at least one
        // byte.
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristicUUID)) {
            byte tag = response[TAG_POSITION];
            // The Bundle is replaced on each packet until some field has been stored, so a run
            // starts from an empty Bundle.
            if (progressStatus == 0) {
                info = new Bundle();
            }
            switch (tag) {
                case DiscoveryInfo.CONTROL_PACKET_NEW_FW_VER_TAG:
                    parseFirmwareVersions(response);
                    break;
                case DiscoveryInfo.CONTROL_QUERY_DEVICE_ID_RESP_TAG:
                    parseDeviceId(response);
                    break;
                default:

                    break;
            }
            // Worked example: the BLE reply sets progressStatus to 1 and the state stays RUNNING;
            // the MCU reply makes it 3 and SCHEDULED_NEXT; the ID reply makes it 7 and COMPLETED.
            if (isFWVersionRetrieved()) {
                state = isDeviceIDRetrieved() ? State.COMPLETED : State.SCHEDULED_NEXT;
            }
            isOwnCharacteristic = true;
        }
        return isOwnCharacteristic;
    }

    private boolean isFWVersionRetrieved() {
        return (progressStatus & FW_VERSION_BLE_RETRIEVED) == FW_VERSION_BLE_RETRIEVED && (progressStatus & FW_VERSION_MCU_RETRIEVED) == FW_VERSION_MCU_RETRIEVED;
    }

    private boolean isDeviceIDRetrieved() {
        return (progressStatus & DEVICE_ID_RETRIEVED) == DEVICE_ID_RETRIEVED;
    }

    private void parseFirmwareVersions(byte[] response) {
        // Checks the length field rather than the array length. A packet with another length or an
        // unknown type is ignored and sets no bit.
        if (response[DATA_LENGTH_POSITION] == DiscoveryInfo.CONTROL_PACKET_NEW_FW_VER_LEN) {
            String version = decodeVersion(response);
            switch (response[FIRMWARE_TYPE_POSITION]) {
                case DiscoveryInfo.CONTROL_PACKET_NEW_FW_VER_TYPE_BLE:
                    info.putString("fw_version_ble", version);
                    progressStatus |= FW_VERSION_BLE_RETRIEVED;
                    break;
                case DiscoveryInfo.CONTROL_PACKET_NEW_FW_VER_TYPE_MCU:
                    info.putString("fw_version_mcu", version);
                    progressStatus |= FW_VERSION_MCU_RETRIEVED;
                    break;
            }
        }
    }

    private String decodeVersion(byte[] response) {
        // The type byte counts toward the length, so a length of 9 gives 8 digits. Each byte must
        // be 0–15 to index CHARACTER_MAP; for example, 0x01, 0x0A give "1A".
        int length = response[DATA_LENGTH_POSITION] - 1;
        char[] version = new char[length];
        for (int i = 0; i < version.length; i++) {
            version[i] = CHARACTER_MAP.charAt(response[i + FIRMWARE_DATA_START_POSITION]);
        }
        return new String(version);
    }

    private void parseDeviceId(byte[] response) {
        if (response[DATA_LENGTH_POSITION] == DiscoveryInfo.CONTROL_QUERY_DEVICE_ID_RESP_LEN) {
            StringBuilder deviceID = new StringBuilder();
            // Formats every byte from index 2 to the end of the array as two uppercase hex digits,
            // negative bytes included (0xAB becomes "AB"), so 8 data bytes give 16 characters.
            for (int i=2; i<response.length; i++) {
                deviceID.append(String.format("%02X", response[i]));
            }
            info.putString("device_id", deviceID.toString());
            progressStatus |= DEVICE_ID_RETRIEVED;
        }
    }

    @Override
    public Intent getResponseNotification() {
        // Stays null until all three results are in, including after onNotificationDisabled has
        // forced COMPLETED.
        Intent result = null;
        if (isFWVersionRetrieved() && isDeviceIDRetrieved()) {
            result = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
            result.putExtra("data_type", 2);
            result.putExtra("data", info);
        }
        return result;
    }

    @Override
    public void onNotificationDisabled(UUID cUUID) {
        // Disabling the command notify characteristic ends the wait, even if some results are
        // still missing.
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(cUUID)) {
            state = State.COMPLETED;
        }
    }
}
