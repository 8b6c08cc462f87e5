/*
 * Callbacks through which ClientWebSocket reports connection state, errors and each decoded
 * command. messageReceived is overloaded by command type, so the argument's static type picks the
 * handler.
 */
package cloud.renreria.com.wacomcloud.cloud;

interface CloudClientListener {

    void onConnected(ClientWebSocket clientConnection);

    /**
     * timeout is true when ClientWebSocket's initial connect throws, and false when the socket
     * reports its own disconnection.
     */
    void onDisconnected(ClientWebSocket clientConnection, boolean timeout);

    void onError(Exception e);

    void messageReceived(ClientWebSocket clientConnection, SyncCommand syncCommand);

    void messageReceived(ClientWebSocket clientConnection, SequenceUpdatedCommand sequenceUpdatedCommand);

    void messageReceived(ClientWebSocket clientConnection, SyncFailedCommand syncFailedCommand);
}
