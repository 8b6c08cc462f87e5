package com.renreria.discovery.service;

import android.content.Intent;

import java.util.UUID;

/**
 * T is the type of one part: for example, a characteristic UUID to read, or bytes to write.
 */
public interface DiscoveryCommand<T> {
    /**
     * Write commands set COMPLETED or FAILED in parseResponse; the read commands shown track
     * completion in their own fields.
     */
    static enum State {
        CREATED, SENT, SCHEDULED_NEXT, RUNNING, COMPLETED, FAILED
    }

    /**
     * @return true if there is another command (or multiple command) part to be sent to the device
     */
    boolean hasNextCommandPart();

    /**
     * @return next part of the command, e.g. array of bytes to be written to
     * {@link com.renreria.discovery.service.DiscoveryInfo#CHARACTERISTIC_COMMAND_SEND send} characteristic
     */
    T getNextCommandPart();

    /**
     * @return true if the command did not receive response yet, false if not
     */
    boolean isWaitingForResponse();

    /**
     * @return {@link android.content.Intent} to be notified about the response
     */
    Intent getResponseNotification();

    /**
     * Checks is the command was already completed
     *
     * @return true if completed, false otherwise
     */
    boolean isCompleted();

    /**
     * Check if command was sent or not
     *
     * @return true if was sent, false otherwise
     */
    boolean isSent();

    /**
     * Set command sent flag
     *
     * @param sent new state
     */
    void setSent(boolean sent);

    /**
     * Callback for notify command failure
     * @param characteristicUUID corresponding which notification fails
     */
    void onNotificationDisabled(UUID characteristicUUID);
}
