/*
 * Reads the device name, which can arrive split over several notification packets. It buffers each
 * packet's data bytes until one ends in 0x0a, then decodes the joined bytes as UTF-8. The name, or
 * an error code, is published in an Intent with data type 1.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GetDeviceNameCommand extends SimpleWriteCommand {
    private static final byte NAME_END = (byte)0x0a;
    private String deviceName;
    private List<byte []> buffer;
    private int chunksLength;


    GetDeviceNameCommand() {
        super(DiscoveryInfo.CONTROL_GET_DEVICE_NAME_TAG, (byte) -1);
        this.state = State.CREATED;
    }

    @Override
    protected byte[] createCommand() {
        return new byte[]{DiscoveryInfo.CONTROL_SET_DEVICE_NAME_TAG, DiscoveryInfo.CONTROL_GET_DEVICE_NAME_LEN,
                DiscoveryInfo.CONTROL_GET_DEVICE_NAME_DATA};
    }

    @Override
    public void parseResponse(byte[] response) {
        // The length byte is signed, so values above 127 read as negative and, like 0, take the
        // failure branch.
        int dataLength = (int)response[1];
        if (dataLength > 0) {
            initStateIfNeeded();
            // The terminator is checked on the array's last byte and is not copied: {tag, 4, 'a',
            // 'b', 'c', 0x0a} adds "abc".
            boolean isEnd = response[response.length - 1] == NAME_END;
            addChunk(response, isEnd ? dataLength - 1 : dataLength);
            if (isEnd) {
                deviceName = getNameFromChunks();
                state = State.COMPLETED;
                // Drops the chunks so that a later read starts fresh; deviceName is kept.
                resetState();
            }
        } else {
            resetState();
            this.state = State.FAILED;
        }
    }

    @Override
    public Intent getResponseNotification() {
        Intent result =  new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
        result.putExtra("data_type", 1);
        // 1003 marks a failed read; 1002 covers any other case where deviceName is null or blank.
        if (this.state == State.FAILED) {
            result.putExtra("error", 1003);
        } else if (!StringUtils.isBlank(deviceName)) {
            result.putExtra("data", deviceName);
        } else {
            result.putExtra("error", 1002);
        }
        return result;
    }

    private void initStateIfNeeded() {
        if (buffer == null) {
            buffer = new ArrayList<>(2);
            chunksLength = 0;
        }
    }

    private void addChunk(byte[] response, int dataLength) {
        byte [] chunk = new byte[dataLength];
        chunksLength += dataLength;
        System.arraycopy(response, 2, chunk, 0, dataLength);
        buffer.add(chunk);
    }

    private String getNameFromChunks() {
        int startPos = 0;
        byte []name = new byte[chunksLength];
        // Joins the chunks in arrival order. chunksLength is the sum of their sizes, so the name
        // array is filled exactly.
        for (byte []data: buffer) {
            System.arraycopy(data, 0, name, startPos, data.length);
            startPos += data.length;
        }
        String result = null;
        try {
            result = new String(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void resetState() {
        buffer = null;
        chunksLength = 0;
    }
}
