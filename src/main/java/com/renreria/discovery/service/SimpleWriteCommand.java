/*
 * Base for commands that write one frame and expect one acknowledgement on the command-notify
 * characteristic. Subclasses supply the frame through createCommand, which getCommand calls once
 * and caches. They read the matched reply in parseResponse(byte[]) and set state to COMPLETED or
 * FAILED. A reply matches when its first byte equals tag and, unless length is -1, its second byte
 * equals length; other notifications return false for the caller to route elsewhere.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import java.util.UUID;

public abstract class SimpleWriteCommand implements DiscoveryWriteCommand
{

    protected static final int DATA_OFFSET = 2;
    protected DiscoveryCommand.State state;
    private byte[] command;
    protected byte tag;
    protected int length;

    /**
     * A length of -1 accepts any length byte.
     */
    SimpleWriteCommand(byte tag)
    {
        this(tag, -1);
    }

    SimpleWriteCommand(byte tag, int length)
    {
        state = DiscoveryCommand.State.CREATED;
        this.tag = tag;
        this.length = length;
    }

    protected abstract byte[] createCommand();

    protected byte[] getCommand()
    {
        if (command == null)
        {
            command = createCommand();
        }
        return command;
    }

    /**
     * With tag 0xB3 and length 1, B3 01 00 matches, while B3 02 00 and null fail, as does any
     * array shorter than two bytes.
     */
    public boolean checkValue(byte[] value)
    {
        boolean valid = value != null && value.length >= 2 && (tag == value[0]);

        if (valid && length != -1)
        {
            valid = length==value[1];
        }

        return valid;
    }

    protected abstract void parseResponse(byte[] value);

    @Override
    public boolean parseResponse(byte[] response, UUID characteristicUUID)
    {
        boolean parsed = false;

        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristicUUID) && checkValue(response))
        {
            this.parseResponse(response);
            parsed = true;
        }

        return parsed;
    }

    @Override
    public boolean hasNextCommandPart()
    {
        // Driven by state rather than an index: once onCommandWritten sets RUNNING this returns
        // false, so the cached frame is written once unless a subclass sets SCHEDULED_NEXT.
        return state == DiscoveryCommand.State.CREATED || state == DiscoveryCommand.State.SCHEDULED_NEXT;
    }

    @Override
    public boolean isCompleted()
    {
        return state == DiscoveryCommand.State.COMPLETED || state == DiscoveryCommand.State.FAILED;
    }

    @Override
    public byte[] getNextCommandPart()
    {
        return getCommand();
    }

    @Override
    public void onCommandWritten(byte[] command)
    {
        state = DiscoveryCommand.State.RUNNING;
    }

    @Override
    public boolean isWaitingForResponse()
    {
        return state == DiscoveryCommand.State.RUNNING;
    }

    @Override
    public boolean isSent()
    {
        return state == DiscoveryCommand.State.SENT;
    }

    @Override
    public void setSent(boolean sent) {
        if (sent)
        {
            state = State.SENT;
        }
        else
        {
            state = State.CREATED;
        }
    }

    /**
     * Shared broadcast action; callers add their own extras, such as error or data.
     */
    protected Intent createIntent(int dataType)
    {
        Intent intent = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
        intent.putExtra("data_type", dataType);

        return intent;
    }

    @Override
    public void onNotificationDisabled(UUID characteristicUUID)
    {
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristicUUID))
        {
            // Disabling notifications ends an unfinished command as FAILED, so it reports an
            // error rather than a result it never received.
            if (state != State.COMPLETED)
            {
                state = State.FAILED;
            }
        }
    }

}
