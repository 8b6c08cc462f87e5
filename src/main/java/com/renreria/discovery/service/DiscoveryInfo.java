/*
 * Holds the fixed identifiers of a Bluetooth LE device protocol: GATT service, characteristic and
 * descriptor UUIDs, plus the tag, length and data bytes that make up packets. The command classes
 * build requests as tag, length, data arrays from these values. For example, GetDeviceInfoCommand
 * builds {CONTROL_PACKET_QUERY_FW_VER_TAG, CONTROL_PACKET_QUERY_FW_VER_LEN,
 * CONTROL_PACKET_QUERY_FW_VER_TYPE_BOTH}. Replies are parsed by reading byte 0 as the tag and byte
 * 1 as the length. Every field is static final, so there is no shared mutable state and the UUIDs
 * are parsed once when the class is initialised.
 */
package com.renreria.discovery.service;

import java.util.UUID;

/**
 * Tag values above 0x7F need a (byte) cast and are stored negative, so (byte) 0xA1 is -95. Bytes
 * read from a response array are signed too, so == and switch comparisons against these constants
 * still match.
 */
public class DiscoveryInfo {
    //Service
    public static final UUID SERVICE_REAL_TIME_DATA_TRANSFER = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID CHARACTERISTIC_REAL_TIME_DATA_TRANSFER = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
    /**
     * 0x2902 in the Bluetooth base UUID is the standard Client Characteristic Configuration
     * descriptor, which a client writes to turn on notifications. The same UUID recurs below as
     * DESCRIPTOR_UPLOAD, DESCRIPTOR_BATTERY and DESCRIPTOR_COMMAND_NOTIFY.
     */
    public static final UUID DESCRIPTOR_REAL_TIME = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //Common data
    public static final byte REAL_TIME_PACKET_LEN1P = 6;
    /**
     * Together with LEN1P, the real-time packet lengths step by 6 bytes: 6, 12, 18.
     */
    public static final byte REAL_TIME_PACKET_LEN2P = 12;
    public static final byte REAL_TIME_PACKET_LEN3P = 18;
    public static final byte REAL_TIME_PACKET_TAG = (byte)0xA1;

    //Service
    public static final UUID RECORDING_MODE_DATA_TRANSFER = UUID.fromString("ffee0001-bbaa-9988-7766-554433221100");
    public static final UUID CHARACTERISTIC_RECORDING_MODE_NOTIFY = UUID.fromString("ffee0003-bbaa-9988-7766-554433221100");
    public static final UUID DESCRIPTOR_UPLOAD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_RECORDING_MODE_WRITE = UUID.fromString("ffee0002-bbaa-9988-7766-554433221100");
    //Common data
    public static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_START = (byte) 0xBE;
    /**
     * The start and end flag values, 0xBE and 0xED, are also FW_UPDATE_PACKET_TYPE_START/END, and
     * 0xBE is also CONTROL_QUERY_DEVICE_ID_TAG. A byte's meaning therefore depends on its position
     * in the packet and on the characteristic it came from.
     */
    public static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_END = (byte) 0xED;
    public static final byte UPLOAD_MODE_TRANSFER_RESULT_SUCCESS = 0x00;
    public static final byte UPLOAD_MODE_TRANSFER_RESULT_FAIL = 0x01;
    //Data Format
    public static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_LEN = 1;
    /**
     * Each *_LEN counts only the data bytes after the tag (byte 0) and the length byte (byte 1),
     * so a packet is LEN + 2 bytes long; the 6-byte file date makes an 8-byte packet.
     */
    public static final byte UPLOAD_MODE_NOTIFY_FILE_DATE_LEN = 6;
    public static final byte UPLOAD_MODE_TRANSFER_RESULT_LEN = 1;
    public static final byte UPLOAD_MODE_FILE_NAME_SIZE_TAG = (byte) 0xC7;
    public static final byte UPLOAD_MODE_FILE_NAME_SIZE_LEN = 4;
    public static final byte UPLOAD_MODE_APP_READY_TAG = (byte) 0xC3;
    public static final byte UPLOAD_MODE_APP_READY_LEN = 1;
    public static final byte UPLOAD_MODE_APP_READY_TYPE_READY = 0x00;
    public static final byte UPLOAD_MODE_APP_READY_TYPE_NOT_READY = 0x01;
    public static final byte UPLOAD_MODE_FILE_TRANSFER_FLAG_TAG = (byte) 0xC8;
    public static final byte UPLOAD_MODE_CRC_TAG = (byte) 0xC9;
    public static final byte UPLOAD_MODE_CRC_LEN = 4;
    public static final byte UPLOAD_MODE_NOTIFY_FILE_TAG = (byte) 0xCB;
    public static final byte UPLOAD_MODE_NOTIFY_FILE_DATE_TAG = (byte) 0xCD;
    public static final byte UPLOAD_MODE_NOTIFY_FILE_LEN = 1;
    public static final byte UPLOAD_MODE_ACTION_TAG = (byte) 0xC5;
    public static final byte UPLOAD_MODE_ACTION_LEN = 1;
    public static final byte UPLOAD_MODE_ACTION_TYPE_TRANSFER = 0;
    public static final byte UPLOAD_MODE_LIST_FILE_NAME_TAG = (byte) 0xC4;
    public static final byte UPLOAD_MODE_LIST_FILE_NAME_LEN = 5;
    public static final byte UPLOAD_MODE_REQ_FILE_LIST_TAG = (byte) 0xC1;
    public static final byte UPLOAD_MODE_REQ_FILE_LIST_LEN = 1;
    public static final byte UPLOAD_MODE_REQ_FILE_LIST_TYPE_NA = 0x00;
    public static final byte UPLOAD_MODE_FILE_LIST_CNT_TAG = (byte) 0xC2;
    public static final byte UPLOAD_MODE_FILE_LIST_CNT_LEN = 2;
    public static final byte UPLOAD_MODE_SELECT_FILE_TAG = (byte) 0xC6;
    public static final byte UPLOAD_MODE_SELECT_FILE_LEN = 5;

    //Service
    public static final UUID SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Battery (0x180F, characteristic 0x2A19) and device information (0x180A) are standard
     * Bluetooth services written in the 16-bit base-UUID form. The real-time, upload and command
     * services use full 128-bit UUIDs.
     */
    public static final UUID CHARACTERISTIC_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_BATTERY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //Service
    public static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DEVICE_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DEVICE_MODEL_NO = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DEVICE_SERIAL_NO = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DEVICE_FW_REV = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DEVICE_SW_REV = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DEVICE_PnP_ID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");

    //Service
    public static final UUID SERVICE_COMMAND = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * GetDeviceInfoCommand parses a reply only when it arrives as a notification on this
     * characteristic.
     */
    public static final UUID CHARACTERISTIC_COMMAND_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID DESCRIPTOR_COMMAND_NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_COMMAND_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    //Data Format
    public static final byte FORMAT_MEMORY_TAG = (byte) 0xE2;
    /**
     * Requests whose _DATA or _TYPE_NA value is 0 form a fixed 3-byte packet {TAG, 1, 0}.
     */
    public static final byte FORMAT_MEMORY_LEN = 1;
    public static final byte FORMAT_MEMORY_DATA = 0;
    public static final byte RESET_USER_INFO_TAG = (byte) 0xE1;
    public static final byte RESET_USER_INFO_LEN = 1;
    public static final byte RESET_USER_INFO_DATA = 0;
    /**
     * These are protected rather than public, so only this package and subclasses can reach the
     * app-id tag and its 6-byte length.
     */
    protected static final byte CONNECTION_APPID_TAG = (byte) 0xE6;
    protected static final byte CONNECTION_APPID_LEN = 6;
    public static final byte CONTROL_PACKET_MODE_SWITCH_TAG = (byte) 0xB1;
    public static final byte CONTROL_PACKET_MODE_SWITCH_LEN = 1;
    public static final byte CONTROL_PACKET_MODE_SWITCH_TYPE_REAL_TIME = 0;
    public static final byte CONTROL_PACKET_MODE_SWITCH_TYPE_UPLOAD = 1;
    public static final byte CONTROL_PACKET_STOP_TRANSFER_TAG = (byte) 0xB4;
    public static final byte CONTROL_PACKET_STOP_TRANSFER_LEN = 1;
    public static final byte CONTROL_PACKET_STOP_TRANSFER_TYPE_NA = 0;
    public static final byte CONTROL_PACKET_RESET_TAG = (byte) 0xB5;
    public static final byte CONTROL_PACKET_RESET_LEN = 1;
    public static final byte CONTROL_PACKET_RESET_TYPE_NA = 0;
    /**
     * SYNC_DATE has two forms: a 6-byte payload (SYNC_DATE_LEN) and a 1-byte ask {0xB6, 1, 0}
     * (SYNC_DATE_ASK_LEN/DATA). GetDeviceDateCommand sends the ask form.
     */
    public static final byte CONTROL_PACKET_SYNC_DATE_TAG = (byte) 0xB6;
    public static final byte CONTROL_PACKET_SYNC_DATE_LEN = 6;
    public static final byte CONTROL_PACKET_SYNC_DATE_ASK_LEN = 1;
    public static final byte CONTROL_PACKET_SYNC_DATE_ASK_DATA = 0;
    /**
     * The device-ID query {0xBE, 1, 0} is answered with tag 0xBF and 8 data bytes, which
     * GetDeviceInfoCommand renders as 16 hex digits.
     */
    public static final byte CONTROL_QUERY_DEVICE_ID_TAG = (byte) 0xBE;
    public static final byte CONTROL_QUERY_DEVICE_ID_LEN = 1;
    public static final byte CONTROL_QUERY_DEVICE_ID_DATA = 0;
    public static final byte CONTROL_QUERY_DEVICE_ID_RESP_TAG = (byte) 0xBF;
    public static final byte CONTROL_QUERY_DEVICE_ID_RESP_LEN = 8;
    public static final byte CONTROL_GET_DEVICE_NAME_TAG = (byte) 0xBC;
    public static final byte CONTROL_GET_DEVICE_NAME_LEN = 1;
    public static final byte CONTROL_GET_DEVICE_NAME_DATA = 0;
    public static final byte CONTROL_SET_DEVICE_NAME_TAG = (byte) 0xBB;
    public static final byte CONTROL_PACKET_QUERY_DATE_TAG = (byte) 0xBD;
    public static final byte CONTROL_PACKET_QUERY_DATE_LEN = 6;
    /**
     * The query takes one type byte: 0 for BLE, 1 for MCU, 2 for both. GetDeviceInfoCommand sends
     * 2, then collects one NEW_FW_VER packet per type.
     */
    public static final byte CONTROL_PACKET_QUERY_FW_VER_TAG = (byte) 0xB7;
    public static final byte CONTROL_PACKET_QUERY_FW_VER_LEN = 1;
    public static final byte CONTROL_PACKET_QUERY_FW_VER_TYPE_BLE = 0x00;
    public static final byte CONTROL_PACKET_QUERY_FW_VER_TYPE_MCU = 0x01;
    public static final byte CONTROL_PACKET_QUERY_FW_VER_TYPE_BOTH = 0x02;
    public static final byte CONTROL_PACKET_NEW_FW_VER_TAG = (byte) 0xB8;
    /**
     * 9 is one type byte plus 8 version bytes, each 0–15; decodeVersion turns each byte into one
     * hex digit.
     */
    public static final byte CONTROL_PACKET_NEW_FW_VER_LEN = 9;
    public static final byte CONTROL_PACKET_NEW_FW_VER_TYPE_BLE = 0x00;
    public static final byte CONTROL_PACKET_NEW_FW_VER_TYPE_MCU = 0x01;
    /**
     * Firmware update has its own tags 0xD1–0xD3, for the start/end packet marker, a 4-byte CRC
     * and the result. CONTROL_PACKET_FW_UPDATE_TAG carries a target byte, 0 for the BLE SoC or 1
     * for the MCU.
     */
    public static final byte FW_UPDATE_CRC_TAG = (byte) 0xD2;
    public static final byte FW_UPDATE_CRC_LEN = 4;
    public static final byte FW_UPDATE_PACKET_TAG = (byte) 0xD1;
    public static final byte FW_UPDATE_PACKET_LEN = 1;
    public static final byte FW_UPDATE_PACKET_TYPE_START = (byte) 0xBE;
    public static final byte FW_UPDATE_PACKET_TYPE_END = (byte) 0xED;
    public static final byte FW_UPDATE_RESULT_TAG = (byte) 0xD3;
    public static final byte FW_UPDATE_RESULT_LEN = 1;
    public static final byte FW_UPDATE_RESULT_TYPE_SUCCESS = 0x00;
    public static final byte FW_UPDATE_RESULT_TYPE_FAIL = 0x01;
    public static final byte CONTROL_PACKET_FW_UPDATE_TAG = (byte) 0xB2;
    public static final byte CONTROL_PACKET_FW_UPDATE_LEN = 1;
    public static final byte CONTROL_PACKET_FW_UPDATE_TYPE_BLE_SoC = 0x00;
    public static final byte CONTROL_PACKET_FW_UPDATE_TYPE_MCU = 0x01;
    public static final byte CONTROL_PACKET_FLOW_TAG = (byte) 0xB3;
    public static final byte CONTROL_PACKET_FLOW_LEN = 1;
    public static final byte CONTROL_PACKET_FLOW_TYPE_ACK = 0x00;
    public static final byte CONTROL_PACKET_FLOW_TYPE_NACK = 0x01;
    public static final byte CONTROL_BATTERY_CHARGING_STATUS_TAG = (byte) 0xBA;
    public static final byte CONTROL_BATTERY_CHARGING_STATUS_LEN = 2;
    public static final byte CONTROL_QUERY_BATTERY_CHARGING_STATUS_TAG = (byte) 0xB9;
    public static final byte CONTROL_QUERY_BATTERY_CHARGING_STATUS_LEN = 1;
    public static final byte CONTROL_QUERY_BATTERY_CHARGING_STATUS_DATA = 0;
    public static final byte CONTROL_CONFIRM_CONNECTION_TAG = (byte) 0xE5;
    public static final byte CONTROL_CONFIRM_CONNECTION_LEN = 1;
    public static final byte CONTROL_REQUEST_CONNECTION_CONFIRMATION_TAG = (byte) 0xE3;
    public static final byte CONTROL_REQUEST_CONNECTION_CONFIRMATION_LEN = 1;
    public static final byte CONTROL_REQUEST_CONNECTION_CONFIRMATION_RESP_TAG = (byte) 0xE4;
    public static final byte CONTROL_REQUEST_CONNECTION_CONFIRMATION_RESP_LEN = 1;
}
