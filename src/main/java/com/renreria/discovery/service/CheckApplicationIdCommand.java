/*
 * Sends a six-byte application id to the device and turns the one-byte status in its reply into a
 * pass or a failure. The constructor validates the id and createCommand builds the outgoing
 * packet. parseResponse sets state, which getResponseNotification then reads to choose between a
 * DATA_TYPE_APPLICATION_ID_CHECK_PASSED intent and a DATA_TYPE_ERROR intent.
 */
package com.renreria.discovery.service;

import android.content.Intent;

public class CheckApplicationIdCommand extends SimpleWriteCommand {

    private final byte[] appId;

    public CheckApplicationIdCommand(byte[] appId) {
        super((byte) -77, 1);
        // Rejecting the id here guarantees that createCommand's copy fills exactly bytes 2 to 7 of
        // its 8-byte buffer.
        if (appId == null || appId.length != 6) {
            throw new IllegalArgumentException("Invalid app id! Must be array of 6 bytes!!!");
        }
        this.appId = appId;
    }

    @Override
    protected byte[] createCommand() {
        byte[] data = new byte[8];
        data[0] = -26;
        // This value matches the six id bytes copied after it.
        data[1] = 6;
        System.arraycopy(appId, 0, data, 2, appId.length);
        return data;
    }

    @Override
    protected void parseResponse(byte[] packet) {
        // a non-zero status byte means the app id was rejected
        if (packet[2] != 0) {
            // The response must be at least 3 bytes long, since the status is read from index 2.
            state = State.FAILED;
        } else {
            state = State.COMPLETED;
        }
    }

    @Override
    public Intent getResponseNotification() {
        Intent intent;
        // Any state other than FAILED, including one where no response was parsed yet, yields the
        // passed intent.
        if (state == State.FAILED) {
            intent = createIntent(Broadcast.DATA_TYPE_ERROR);
            intent.putExtra(Broadcast.EXTRA_KEY_ERROR, Broadcast.ERROR_APPLICATION_ID_MISS_MATCH);
        } else {
            intent = createIntent(Broadcast.DATA_TYPE_APPLICATION_ID_CHECK_PASSED);
        }
        return intent;
    }
}
