/*
 * Stand-in for the cloud library's sync server (cloud.renreria.com.wacomcloud's CloudStorage and
 * ClientWebSocket), part of StubServer: the WebSocket /sync. The handshake must carry
 * "Authorization: Bearer <a JWT of the stand-in accounts server>" (else 401) and
 * "X-Client-Instance: <the local store's id>". Each binary message is one sync command; the
 * server keeps each account's sequences and answers by differential synchronisation, keeping a
 * shadow for each client instance (nativestub/ServerSequences), so that the stores of one account
 * converge.
 */
package com.renreria.stubserver;

import cloud.renreria.com.wacomcloud.nativestub.ServerSequences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

class SyncServer {

    /** Each account's sequences, by the account's e-mail. */
    private final Map<String, ServerSequences> accounts = new ConcurrentHashMap<>();

    static void register(StubServer server, AccountsServer users) {
        SyncServer sync = new SyncServer();
        server.handle("/sync", (request, path) -> {
            String authorization = String.valueOf(request.getHeader("Authorization"));
            String email = users.account(authorization.startsWith("Bearer ") ? authorization.substring(7) : null);
            if (!path.equals("/sync") || email == null) {
                return new MockResponse().setResponseCode(path.equals("/sync") ? 401 : 404);
            }
            return new MockResponse().withWebSocketUpgrade(
                    sync.new Session(email, String.valueOf(request.getHeader("X-Client-Instance"))));
        });
    }

    private class Session extends WebSocketListener {
        private final String email;
        private final String client;

        Session(String email, String client) {
            this.email = email;
            this.client = client;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            System.out.println("[server] sync socket opened for " + email + " (client " + client + ")");
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            ServerSequences sequences = accounts.computeIfAbsent(email, e -> new ServerSequences());
            byte[] answer = sequences.answer(client, bytes.toByteArray());
            if (answer != null) {
                webSocket.send(ByteString.of(answer));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            System.out.println("[server] sync socket closed for " + email + ": the server keeps "
                    + accounts.computeIfAbsent(email, e -> new ServerSequences()).nodeCount() + " nodes");
        }
    }
}
