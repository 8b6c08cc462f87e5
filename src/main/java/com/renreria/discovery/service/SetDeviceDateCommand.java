/*
 * Writes a date to the device as one frame tagged 0xB6 that carries six bytes from
 * ByteDataUtils.getDate. Through SimpleWriteCommand it accepts only a reply tagged 0xB3 with
 * length byte 1. A zero status byte completes the command, which then reports data type 11 with
 * the millisecond value; any other status fails it with error 1004.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import com.renreria.discovery.util.ByteDataUtils;

public class SetDeviceDateCommand extends SimpleWriteCommand
{

    private static final String TAG = SetDeviceDateCommand.class.getSimpleName();
    private long dateInMillis;

    SetDeviceDateCommand(long dateInMillis)
    {
        super((byte) 0xB3, 1);
        this.dateInMillis = dateInMillis;
    }

    @Override
    protected byte[] createCommand()
    {
        byte[] date = ByteDataUtils.getDate(dateInMillis);
        // Eight-byte frame: tag, length 6, then the first six bytes of the encoded date, so
        // getDate must return at least six bytes.
        return new byte[] {(byte) 0xB6, 6, date[0], date[1], date[2], date[3], date[4], date[5]};
    }

    @Override
    public void parseResponse(byte[] value)
    {
        if(value[DATA_OFFSET] != 0)
        {
            state = DiscoveryCommand.State.FAILED;
        }
        else
        {
            state = DiscoveryCommand.State.COMPLETED;
        }
    }

    @Override
    public Intent getResponseNotification()
    {
        Intent response;

        // Only FAILED yields the error Intent; every other state reports data type 11 with the
        // requested date.
        if(state==DiscoveryCommand.State.FAILED)
        {
            response = createIntent(-1);
            response.putExtra("error", 1004);
        }
        else
        {
            response = createIntent(11);
            response.putExtra("data", dateInMillis);
        }

        return response;
    }
}
