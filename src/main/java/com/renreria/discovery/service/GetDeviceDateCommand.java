/*
 * Asks the device for its clock by sending a 3-byte request, then turns the reply into a
 * millisecond timestamp. The timestamp is published in an Intent built with data type 3.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import com.renreria.discovery.util.ByteDataUtils;

public class GetDeviceDateCommand extends SimpleWriteCommand {
    private long timestamp;

    GetDeviceDateCommand(){
        this(DiscoveryInfo.CONTROL_PACKET_QUERY_DATE_TAG, DiscoveryInfo.CONTROL_PACKET_QUERY_DATE_LEN);
    }

    protected GetDeviceDateCommand(byte tag, byte length) {
        super(tag, length);
    }

    @Override
    protected byte[] createCommand() {
        // The request uses the SYNC_DATE tag in its 1-byte ask form, {0xB6, 1, 0}, not a 6-byte
        // date payload.
        byte []t = new byte[]{DiscoveryInfo.CONTROL_PACKET_SYNC_DATE_TAG, DiscoveryInfo.CONTROL_PACKET_SYNC_DATE_ASK_LEN,
                DiscoveryInfo.CONTROL_PACKET_SYNC_DATE_ASK_DATA};
        return t;
    }

    @Override
    protected void parseResponse(byte[] response) {
        // Offset 2 skips the tag and length bytes. The command becomes COMPLETED as soon as a
        // single reply is parsed.
        timestamp = ByteDataUtils.getMilliseconds(response, 2);
        state = State.COMPLETED;
    }

    @Override
    public Intent getResponseNotification() {
        Intent intent = createIntent(3);
        intent.putExtra("data", timestamp);
        return intent;
    }
}
