/*
 * Writes a device name as a series of frames tagged 0xBB, each carrying up to 18 name bytes, with
 * the last frame ending in byte 0x0A. The constructor checks the name and builds every frame up
 * front. The caller then writes the frames one at a time, and each notification on the
 * command-notify characteristic acknowledges the previous frame. A nonzero status byte fails the
 * command, and a zero status after the last frame completes it. ackResponseReceived gates
 * isWaitingForResponse so the next frame follows only after an acknowledgement, and on completion
 * the written name is broadcast.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SetDeviceNameCommand implements DiscoveryWriteCommand
{

    private static final boolean DEBUG = false;
    private static final String TAG = SetDeviceNameCommand.class.getSimpleName();
    /**
     * 18 data bytes plus the 2-byte header give 20-byte frames. The 26-byte limit is counted in
     * UTF-8 bytes, not characters.
     */
    private static final int CHUNK_MAX_SIZE = 18;
    private static final int MAX_LENGTH = 26;
    private static final int DATA_OFFSET = 2;
    private static final byte NAME_END = 0x0A;
    /** The name that should be set as the device name. May be null */
    private String name = null;
    /** The name that has been set as the device name. May be null */
    private String setName = null;
    private List<byte[]> commands;
    private DiscoveryCommand.State state;
    private int commandIndex;
    private boolean ackResponseReceived;

    SetDeviceNameCommand(String name)
    {
        commands = new ArrayList<byte[]>();
        state = DiscoveryCommand.State.CREATED;

        try
        {
            // An IllegalArgumentException for a blank or overlong name is not caught here and
            // propagates out of the constructor.
            setName(name);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name this command tries to write to the device
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name as the device name
     */
    private void setName(String name) throws UnsupportedEncodingException
    {
        // check if max length isn't exceeded
        final String utf8 = "UTF-8";

        // StringUtils.isBlank rejects null, empty and whitespace-only names, so every later step
        // sees at least one byte.
        if (StringUtils.isBlank(name) || (name.getBytes(utf8).length > MAX_LENGTH))
        {
            throw new IllegalArgumentException("Name is blank or exceeds " + MAX_LENGTH + " bytes!");
        }

        this.name = name;

        createCommands();
    }

    private void createCommands()
    {
        // clear possibly existing commands
        commands.clear();
        commandIndex = 0;
        // Uses the platform default charset, which is UTF-8 on Android, matching the UTF-8 length
        // check above.
        byte[] name = this.name.getBytes();
        // Integer division already floors. A 26-byte name gives one full frame (BB 12, bytes 0–17)
        // and a last frame of 11 bytes: BB 09, bytes 18–25, 0A.
        int splits = (int) Math.floor(name.length / CHUNK_MAX_SIZE);
        int start = 0;
        byte[] command;

        // create chunks of data
        for (int i = 0; i < splits; ++i)
        {
            // length of chunk is max length of data and 2 bytes for header
            command = new byte[20];
            command[0] = (byte) 0xBB;
            command[1] = 18;
            System.arraycopy(name, start, command, 2, CHUNK_MAX_SIZE);
            commands.add(command);
            start += 18;
        }

        // the remaining bytes
        int remaining = (name.length - start);
        // the 2 bytes header and a last one for the end symbol
        command = new byte[remaining + 3];
        command[0] = (byte) 0xBB;
        // The length byte counts the remaining name bytes plus the terminator.
        command[1] = (byte) (remaining + 1);

        // remaining is 0 when the byte length is a multiple of 18. An 18-byte name therefore ends
        // with the terminator-only frame BB 01 0A.
        if (remaining > 0)
        {
            System.arraycopy(name, start, command, 2, remaining);
        }
        // set last byte
        command[command.length - 1] = NAME_END;
        commands.add(command);

        // start + remaining equals the full byte length, so setName holds the whole name decoded
        // back from the bytes actually written.
        if (start + remaining > 0)
        {
            byte[] nameBytes = new byte[start + remaining];
            System.arraycopy(name, 0, nameBytes, 0, start + remaining);

            try
            {
                setName = new String(nameBytes, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                setName = null;
            }
        }
        else
        {
            setName = null;
        }
    }

    @Override
    public boolean hasNextCommandPart()
    {
        return commandIndex < commands.size();
    }

    @Override
    public byte[] getNextCommandPart()
    {
        return commands.get(commandIndex);
    }

    @Override
    public void onCommandWritten(byte[] command)
    {
        this.state = DiscoveryCommand.State.RUNNING;
        this.commandIndex++;
        // Cleared on every write so isWaitingForResponse holds until this frame's acknowledgement
        // arrives.
        this.ackResponseReceived = false;
    }

    @Override
    public boolean parseResponse(byte[] response, UUID characteristicUUID)
    {
        boolean parsed = false;

        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristicUUID))
        {
            // Any notification on this characteristic counts as an acknowledgement. Its tag is not
            // checked, and it must have at least three bytes for the status read.
            if (response[DATA_OFFSET] != 0)
            {
                state = DiscoveryCommand.State.FAILED;
            }
            else
            {
                // check if writing has finished
                if (!hasNextCommandPart())
                {
                    state = DiscoveryCommand.State.COMPLETED;
                }
            }
            parsed = true;
            ackResponseReceived = true;
        }

        return parsed;
    }

    @Override
    public boolean isCompleted()
    {
        return state == DiscoveryCommand.State.COMPLETED || state == DiscoveryCommand.State.FAILED;
    }

    @Override
    public boolean isSent()
    {
        return state == DiscoveryCommand.State.SENT;
    }

    @Override
    public void setSent(boolean sent)
    {
        state = sent ? DiscoveryCommand.State.SENT : DiscoveryCommand.State.CREATED;
    }

    @Override
    public boolean isWaitingForResponse()
    {
        // Also true in SENT before any write, because ackResponseReceived starts false.
        return state != DiscoveryCommand.State.CREATED && !ackResponseReceived;
    }

    @Override
    public Intent getResponseNotification()
    {
            Intent response = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");

            if (state == DiscoveryCommand.State.FAILED)
            {
                response.putExtra("data_type", -1);
                response.putExtra("error", 1005);
            }
            else if (state == DiscoveryCommand.State.COMPLETED)
            {
                response.putExtra("data_type", 10);
                // Reports the decoded name, which for a valid name equals the requested one.
                response.putExtra("data", this.setName);
            }
            else
            {
                // Any state before an end state yields null, so the caller sends no broadcast.
                response = null;
            }

        return response;
    }

    @Override
    public void onNotificationDisabled(UUID characteristicUUID)
    {
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristicUUID))
        {
            // Disabling notifications ends an unfinished command as FAILED, so it reports an
            // error rather than the name.
            if (state != DiscoveryCommand.State.COMPLETED)
            {
                state = DiscoveryCommand.State.FAILED;
            }
        }
    }

}
