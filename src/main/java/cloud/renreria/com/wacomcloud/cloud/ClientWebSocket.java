/*
 * Keeps one WebSocket connection to a fixed address and turns the binary data it receives into
 * decoded cloud commands. The connection is opened with an Authorization bearer header and a
 * client instance header. connect() creates and opens the socket, and library callbacks then
 * report connection, disconnection and errors to a CloudClientListener. Incoming frames are
 * appended to a byte buffer that CloudCommand decodes one command at a time; sync, sync-failed and
 * sequence-updated commands are dispatched to the listener. The buffer is emptied on each connect
 * and disconnect, and outgoing sync data is encoded by SyncCommand and sent as one binary frame.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.Logger;
import cloud.renreria.com.wacomcloud.diffsync.DiffSyncEdits;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class ClientWebSocket extends WebSocketAdapter {

    // Constants for Headers:
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    private static final String HTTP_HEADER_AUTHORIZATION_SCHEME = "Bearer";
    private static final String HTTP_HEADER_CLIENT_INSTANCE = "X-Client-Instance";

    /**
     * Receives every callback; each use of it first checks it for null.
     */
    private CloudClientListener webSocketListener;
    /**
     * Null before the first connect, after close() and after a failed initConnection.
     */
    private WebSocket webSocket;

    /**
     * Read only when initConnection builds the headers, so a new token takes effect on the next
     * connect.
     */
    private String accessToken;
    private final String wsAddress;
    /**
     * Must be set before connect(), because it is sent as the X-Client-Instance header.
     */
    private String clientInstanceUuid;

    /**
     * Bytes received but not yet consumed as complete commands; may hold the start of a command
     * that is split across frames.
     */
    private byte[] buffer = new byte[0];

    /**
     * Creates a new ClientWebSocket for the given address and listener.
     */
    ClientWebSocket(String wsAddress, CloudClientListener listener) {
        this.wsAddress = wsAddress;
        this.webSocketListener = listener;
    }

    /**
     * Stores the token and drops an open connection; the new token is only sent once connect()
     * builds a new socket.
     */
    void refreshAccessToken(String accessToken) {
        Logger.logi(ClientWebSocket.class, "refreshAccessToken");
        this.accessToken = accessToken;
        disconnect();
    }

    void setClientInstance(String clientInstance) {
        this.clientInstanceUuid = clientInstance;
    }

    public void connect() {
        initConnection();
    }

    /**
     * Returns true once the encoded command is handed to an open socket. With no open socket it
     * logs the arguments and returns false, and nothing is kept for later.
     */
    boolean sendSync(Payload payload, DiffSyncEdits edits, DiffSyncEdits shadowEdits) {
        boolean result = false;

        if (!isConnected()) {
            Logger.loge(ClientWebSocket.class, "Payload: " + payload.toString() + " / edits: " + edits + " / shadowEdits: " + shadowEdits);
        } else {
            byte[] command = SyncCommand.encode(payload, edits, shadowEdits);
            Logger.logi(ClientWebSocket.class, "sendSync commandData.length: " + command.length);
            webSocket.sendBinary(command);
            result = true;
        }

        return result;
    }

    /**
     * Appends the message to the buffer and passes each complete command it holds to the listener,
     * keeping the bytes that follow the last one.
     */
    private void readMessage(byte[] message) {
        appendToBuffer(message);
        CloudCommand cmd = new CloudCommand(buffer);
        // A zero handle means the buffer holds no complete command yet. For example, with one and
        // a half commands buffered, the first is dispatched and removed, the half that is left
        // yields handle 0, and the loop waits for the next frame.
        while (cmd.handle != 0 && this.webSocketListener != null) {
            switch (cmd.getType()) {
                case 1:
                    webSocketListener.messageReceived(this, cmd.getSyncCommand());
                    break;

                case 2:
                    webSocketListener.messageReceived(this, cmd.getSyncFailedCommand());
                    break;

                case 3:
                    webSocketListener.messageReceived(this, cmd.getSequenceUpdatedCommand());
                    break;
            }
            // The decoded command's bytes leave the buffer, including types not handled above; a
            // following command, whole or in part, stays.
            buffer = Arrays.copyOfRange(buffer, cmd.getReadCount(), buffer.length);
            cmd = new CloudCommand(buffer);
        }
    }

    private void appendToBuffer(byte[] message) {
        // Concatenates the old buffer and the new message into a fresh array; the catch is there
        // only because write(byte[]) declares IOException.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(buffer);
            outputStream.write(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        buffer = outputStream.toByteArray();
    }

    /**
     * Creates a new socket, adds the request headers and connects it.
     */
    private void initConnection() {
        try {
            WebSocketFactory factory = new WebSocketFactory();
            webSocket = factory.createSocket(wsAddress);
            // Registering this adapter before connect() makes the callbacks below fire for this
            // socket.
            webSocket.addListener(this);
            Logger.logi(ClientWebSocket.class, "initConnection: " + "called on = " + Thread.currentThread().getName());

            // For token abc the header value becomes "Bearer abc".
            webSocket.addHeader(HTTP_HEADER_AUTHORIZATION, HTTP_HEADER_AUTHORIZATION_SCHEME + " " + accessToken);
            webSocket.addHeader(HTTP_HEADER_CLIENT_INSTANCE, clientInstanceUuid);

            // connect() blocks until the opening handshake succeeds or throws.
            webSocket.connect();
        } catch (IOException | WebSocketException e) {
            e.printStackTrace();
            if (webSocketListener != null) {
                // A failed initial connect reports timeout=true, unlike the socket's own
                // onDisconnected callback, which passes false.
                webSocketListener.onDisconnected(this, true);
            }
            webSocket = null;
        }
    }

    private void reconnect() {
        try {
            // recreate() builds a new socket from the current one's settings, because a closed
            // WebSocket cannot be connected again.
            webSocket = webSocket.recreate().connect();
        } catch (WebSocketException | IOException e) {
            if (webSocketListener != null) {
                webSocketListener.onError(e);
                webSocket = null;
            }

        }
    }

    boolean isConnected() {
        return webSocket != null && webSocket.isOpen();
    }

    public WebSocket getConnection() {
        return this.webSocket;
    }

    /**
     * Only an open socket is disconnected, and the reference is kept; close() also drops it.
     */
    public void disconnect() {
        if (this.webSocket != null && isConnected()) {
            this.webSocket.disconnect();
        }
    }

    public void close() {
        disconnect();
        this.webSocket = null;
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        Logger.logi(ClientWebSocket.class, "onConnected");
        // Clears leftover bytes from an earlier connection so they are not prepended to the new
        // connection's frames.
        this.buffer = new byte[0];
        if (webSocketListener != null) {
            webSocketListener.onConnected(this);
        }
    }

    /**
     * Received a binary message.
     */
    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        readMessage(binary);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        Logger.loge(ClientWebSocket.class, "onError: " + cause.getMessage());
        if (webSocketListener != null) {
            webSocketListener.onError(cause);
            // The socket is closed only when a listener exists.
            webSocket.disconnect();
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) {
        Logger.logi(ClientWebSocket.class, "onDisconnected");
        // Partial command bytes are discarded, since the next connection starts a fresh stream.
        this.buffer = new byte[0];
        if (webSocketListener != null) {
            webSocketListener.onDisconnected(this, false);
        }
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        Logger.loge(ClientWebSocket.class, "onUnexpectedError: " + cause.getMessage());
        if (webSocketListener != null) {
            webSocketListener.onError(cause);
            webSocket.disconnect();
        }
    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        super.onPongFrame(websocket, frame);
        // Answers each pong with a new empty ping, so pings keep going for as long as the server
        // replies.
        websocket.sendPing("");
    }

}
