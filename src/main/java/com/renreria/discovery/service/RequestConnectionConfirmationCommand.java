/*
 * Runs a one- or two-step exchange over the command-notify characteristic. It queues a request
 * frame tagged 0xE3 and, when confirmation is needed, a follow-up frame tagged 0xE5, then checks
 * each three-byte notification against the tag it expects next. The caller writes the parts
 * through hasNextCommandPart and getNextCommandPart, reports each write with onCommandWritten, and
 * passes notifications to parseResponse. The state field moves from CREATED through RUNNING and,
 * with confirmation, SCHEDULED_NEXT, to COMPLETED or FAILED. getResponseNotification turns the two
 * end states into a broadcast Intent.
 */
package com.renreria.discovery.service;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestConnectionConfirmationCommand implements DiscoveryWriteCommand
{

    private static final boolean DEBUG = false;
    /** The index of the tag inside the value array */
    private static final int TAG_INDEX = 0;
    /** The index of the length inside the value array */
    private static final int LEN_INDEX = 1;
    /** The index where the data starts */
    private static final int DATA_OFFSET = 2;
    /**
     * Data-byte values: RECEIVED and TIME_OUT are read from responses, NEEDED and NOT_NEEDED are
     * written in the request, and both pairs use 0x00 and 0x01.
     */
    private static final byte CONFIRMATION_RECEIVED = 0x00;
    private static final byte CONFIRMATION_TIME_OUT = 0x01;
    private static final byte CONFIRMATION_NOT_NEEDED = 0x00;
    private static final byte CONFIRMATION_NEEDED = 0x01;
    private DiscoveryCommand.State state;
    /** The tag of the next expected response: first 0xE4 if a confirmation is needed, otherwise (and afterwards) 0xB3 */
    private byte expectedResponseTag;
    /**
     * Set only when the 0xE4 response is parsed; getResponseNotification uses it to choose between
     * error 1008 and error 1007.
     */
    private boolean connectionConfirmed;
    private final boolean needsConfirmation;
    /**
     * Built once in the constructor; commandIndex points at the next frame to write and is
     * advanced only by onCommandWritten.
     */
    private List<byte[]> commands;
    private int commandIndex;

    RequestConnectionConfirmationCommand(boolean needsConfirmation)
    {
        this.needsConfirmation = needsConfirmation;
        expectedResponseTag = (needsConfirmation ? (byte) 0xE4 : (byte) 0xB3);

        // With confirmation the frames are E3 01 01 and then E5 01 00, and the first expected
        // reply is 0xE4.
        if(needsConfirmation)
        {
            expectedResponseTag = (byte) 0xE4;
            commands = new ArrayList<byte[]>(2);
            commands.add(createRequestCommand(true));
            commands.add(createConfirmCommand());
        }
        else
        {
            // Without confirmation a single E3 01 00 frame is sent, and the device's 0xB3
            // acknowledgement is expected directly.
            expectedResponseTag = (byte) 0xB3;
            commands = new ArrayList<byte[]>(1);
            commands.add(createRequestCommand(false));
        }

        commandIndex = 0;
        state = DiscoveryCommand.State.CREATED;
    }

    /**
     * Builds tag 0xE3, length 1, and a data byte of 0x01 when confirmation is needed, otherwise
     * 0x00.
     */
    protected byte[] createRequestCommand(boolean needsConfirmation)
    {
        return new byte[]{(byte) 0xE3, 0x01, (needsConfirmation ? CONFIRMATION_NEEDED : CONFIRMATION_NOT_NEEDED)};
    }

    protected byte[] createConfirmCommand()
    {
        return new byte[]{(byte) 0xE5, 0x01, CONFIRMATION_RECEIVED};
    }

    @Override
    public boolean hasNextCommandPart()
    {
        return commandIndex < commands.size();
    }

    @Override
    public byte[] getNextCommandPart()
    {
        // Valid only while hasNextCommandPart is true; past the end, List.get throws
        // IndexOutOfBoundsException.
        return commands.get(commandIndex);
    }

    @Override
    public boolean isWaitingForResponse()
    {
        return state == DiscoveryCommand.State.RUNNING;
    }

    @Override
    public void onCommandWritten(byte[] command)
    {
        // Every written frame puts the command in RUNNING, so isWaitingForResponse stays true
        // until a parsed notification changes the state.
        state = DiscoveryCommand.State.RUNNING;
        commandIndex++;
    }

    @Override
    public boolean parseResponse(byte[] response, UUID characteristicUUID)
    {
        boolean parsed = false;

        // Only three-byte notifications on the command-notify characteristic are handled, and any
        // other returns false so it can be routed elsewhere. characteristicUUID must be non-null
        // because equals is called on it.
        if (characteristicUUID.equals(DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY) && response.length == 3)
        {
            final byte tag = response[TAG_INDEX];

            // A tag other than the expected one skips the switch, so this FAILED state
            // stays.
            if (tag != expectedResponseTag)
            {
                state = State.FAILED;
            }
            else switch (tag)
            {
                case (byte) 0xB3:
                    parseAckReceived(response);
                    break;
                case (byte) 0xE4:
                    parseRequestResponse(response);
                    break;
                default: // nothing
                    break;
            }
            // A matching notification counts as consumed even when the tag check has just failed
            // the command.
            parsed = true;
        }

        return parsed;
    }

    /**
     * Final step: a data byte of 0x00 completes the command, and any other value fails it.
     */
    private void parseAckReceived(byte[] response)
    {
        if (response[DATA_OFFSET] != CONFIRMATION_RECEIVED)
        {
            state = State.FAILED;
        }
        else
        {
            state = State.COMPLETED;
        }
    }

    /**
     * A data byte of 0x00 moves to SCHEDULED_NEXT, so the 0xE5 frame is written next. Both
     * branches then switch the expected tag to 0xB3 so that the acknowledgement which follows can
     * match.
     */
    private void parseRequestResponse(byte[] response)
    {
        if (response[DATA_OFFSET] != CONFIRMATION_RECEIVED)
        {
            state = State.FAILED;
            connectionConfirmed = false;
        }
        else
        {
            state = State.SCHEDULED_NEXT;
            connectionConfirmed = true;
        }
        expectedResponseTag = (byte) 0xB3;
    }

    @Override
    public Intent getResponseNotification()
    {
        // Stays null in every state except FAILED and COMPLETED.
        Intent response = null;

        switch (state)
        {
            case FAILED:
                response = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
                response.putExtra("data_type", -1);

                // Error 1008 when confirmation was required but never given, including a failure
                // before any 0xE4 reply. Otherwise error 1007 is used, for example a failed
                // acknowledgement.
                if (needsConfirmation && !connectionConfirmed)
                {
                    response.putExtra("error", 1008);
                }
                else
                {
                    response.putExtra("error", 1007);
                }
                break;

            case COMPLETED:
            {
                response = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
                response.putExtra("data_type", 14);
                response.putExtra("connection_confirmation_needed", needsConfirmation);
                break;
            }

            default: // nothing
                break;
        }
        return response;
    }

    @Override
    public boolean isCompleted()
    {
        return state == DiscoveryCommand.State.FAILED || state == DiscoveryCommand.State.COMPLETED;
    }

    @Override
    public boolean isSent()
    {
        return state == DiscoveryCommand.State.SENT;
    }

    @Override
    public void setSent(boolean sent)
    {
        // Passing false resets the state to CREATED but leaves commandIndex where it is.
        state = sent ? DiscoveryCommand.State.SENT : DiscoveryCommand.State.CREATED;
    }

    @Override
    public void onNotificationDisabled(UUID characteristicUUID)
    {
        // Sets FAILED whatever the current state is, including COMPLETED.
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristicUUID))
        {
            state = State.FAILED;
        }
    }

}
