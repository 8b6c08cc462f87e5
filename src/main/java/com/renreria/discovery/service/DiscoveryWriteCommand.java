/*
 * Contract for write commands: told when a part is written, then handed responses with their
 * characteristic UUID.
 */
package com.renreria.discovery.service;

import java.util.UUID;

public interface DiscoveryWriteCommand extends DiscoveryCommand<byte []> {
    void onCommandWritten(byte[] writeCommand);

    boolean parseResponse(byte[] response, UUID characteristicUUID);
}
