/*
 * Stand-in for the Renreria cloud HTTP servers and the Nimbus signalling WebSocket, which these
 * machines can't reach. One small server on 127.0.0.1 (OkHttp's MockWebServer with a dispatcher
 * that routes each request by path to a handler). It keeps what it is sent and answers from it;
 * every request is logged to standard output as "[server] METHOD path".
 * The app's configuration (preferences/MateConfiguration) reads the system property
 * "mate.server" (this server's base URL) for all its service URLs.
 */
package com.renreria.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServer {

    public static final String PROPERTY = "mate.server";

    /** Answers one request; the path prefix it is registered under has been matched. */
    public interface Handler {
        MockResponse handle(RecordedRequest request, String path) throws Exception;
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> handlers = new TreeMap<>(Collections.reverseOrder());
    /** Messages the app sent on the WebSocket, in order. */
    public final List<String> socketMessages = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    /** How many WebSockets the app has opened. */
    public final java.util.concurrent.atomic.AtomicInteger openedSockets = new java.util.concurrent.atomic.AtomicInteger();
    /** The app's open WebSockets. */
    final List<WebSocket> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Recognised text of each cloud document, by language ("en_US" ...), as PUT by a client. */
    public final Map<String, org.json.JSONObject> documentTexts = new java.util.concurrent.ConcurrentHashMap<>();
    /** Local accounts: password by e-mail, as signed up. */
    public final Map<String, String> accounts = new java.util.concurrent.ConcurrentHashMap<>();
    /** Sessions handed out: account e-mail by token. */
    public final Map<String, String> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    /** When each session was handed out (System.currentTimeMillis), by token. */
    public final Map<String, Long> sessionStarts = new java.util.concurrent.ConcurrentHashMap<>();
    /** The Nimbus document and migration services. */
    public final NimbusDocuments nimbusDocuments = new NimbusDocuments(this);
    /** The lowest app version the critical-update service lets through (first from the system property "mate.minVersion"). */
    public volatile String minAppVersion = System.getProperty("mate.minVersion", "4.5.1.4");

    public StubServer() {
        handle("/ws", (request, path) -> new MockResponse().withWebSocketUpgrade(new SocketListener()));
        // Critical update: GET answers the lowest app version still served; PUT/POST keeps a new
        // one from the body {"minVersion": "x.y.z.w"}.
        handle("/critical-update", (request, path) -> {
            if (!request.getMethod().equals("GET")) {
                minAppVersion = new org.json.JSONObject(request.getBody().readUtf8()).getString("minVersion");
            }
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(new org.json.JSONObject().put("minVersion", minAppVersion).toString());
        });
        // Nimbus search, ink-to-text cache: PUT /search/document-text-contents/{id} keeps a
        // document's texts {"<language>": "<text>"}; POST with a body of document ids answers
        // [{"documentId": id, "texts": {...}}] for the ids it holds texts for.
        handle("/search/document-text-contents", (request, path) -> {
            if (request.getMethod().equals("PUT")) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                documentTexts.put(id, new org.json.JSONObject(request.getBody().readUtf8()));
                RecognitionServer.textReady(this, id);
                return new MockResponse();
            }
            org.json.JSONArray ids = new org.json.JSONArray(request.getBody().readUtf8());
            org.json.JSONArray result = new org.json.JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                org.json.JSONObject texts = documentTexts.get(ids.getString(i));
                if (texts != null) {
                    result.put(new org.json.JSONObject().put("documentId", ids.getString(i)).put("texts", texts));
                }
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString());
        });
        // Nimbus search, plain text: GET /search/plain-text?query=..&take=..&page=.. answers
        // {"matches": [{"documentId": id, "text": text}]} for the kept documents whose text (in any
        // language) holds every word of the query, ignoring case; page by page, take at a time.
        handle("/search/plain-text", (request, path) -> {
            okhttp3.HttpUrl url = request.getRequestUrl();
            String[] words = url.queryParameter("query").toLowerCase().trim().split("\\s+");
            int take = url.queryParameter("take") == null ? 100 : Integer.parseInt(url.queryParameter("take"));
            int skip = url.queryParameter("page") == null ? 0 : (Integer.parseInt(url.queryParameter("page")) - 1) * take;
            org.json.JSONArray matches = new org.json.JSONArray();
            for (Map.Entry<String, org.json.JSONObject> document : new TreeMap<>(documentTexts).entrySet()) {
                java.util.Iterator<String> languages = document.getValue().keys();
                while (languages.hasNext() && matches.length() < take) {
                    String text = document.getValue().getString(languages.next());
                    if (java.util.Arrays.stream(words).allMatch(text.toLowerCase()::contains)) {
                        if (skip-- <= 0) matches.put(new org.json.JSONObject().put("documentId", document.getKey()).put("text", text));
                        break;
                    }
                }
            }
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(new org.json.JSONObject().put("matches", matches).toString());
        });
        // Sign-in: POST {"email", "password", "signUp"}; the first sign-in (or sign-up) of an
        // e-mail keeps a new local account, later ones must give its password (else 401). Answers
        // {"token", "userId"}: a new session token and the account's id.
        handle("/nimbus/login", (request, path) -> {
            org.json.JSONObject body = new org.json.JSONObject(request.getBody().readUtf8());
            String email = body.getString("email").trim().toLowerCase(java.util.Locale.ROOT);
            String password = body.getString("password");
            if (!email.isEmpty() && !accounts.containsKey(email)) {
                accounts.put(email, password);
            }
            if (!password.equals(accounts.get(email))) {
                return new MockResponse().setResponseCode(401).setBody("unknown e-mail or wrong password");
            }
            String token = java.util.UUID.randomUUID().toString();
            sessions.put(token, email);
            sessionStarts.put(token, System.currentTimeMillis());
            String userId = java.util.UUID.nameUUIDFromBytes(email.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(new org.json.JSONObject().put("token", token).put("userId", userId).toString());
        });
        RecognitionServer.register(this);
        // The older accounts server (AccountsServer.java) and the cloud library's sync WebSocket.
        SyncServer.register(this, AccountsServer.register(this));
        // The zushi storage service (ZushiServer.java).
        ZushiServer.register(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String line = request.getMethod() + " " + path;
                requestLog.add(line);
                System.out.println("[server] " + line);
                for (Map.Entry<String, Handler> e : handlers.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        try {
                            return e.getValue().handle(request, path);
                        } catch (Exception ex) {
                            return new MockResponse().setResponseCode(500).setBody(String.valueOf(ex));
                        }
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /** Registers a handler for every path that starts with prefix (the longest prefix wins). */
    public StubServer handle(String prefix, Handler handler) {
        handlers.put(prefix, handler);
        return this;
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and points the app's setting at it. */
    public String start(int port) throws IOException {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty(PROPERTY, base);
        System.out.println("[server] listening on " + base);
        return base;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            openedSockets.incrementAndGet();
            String header = response.request().header("Authorization");
            String account = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7)) : null;
            System.out.println("[server] websocket opened" + (account != null ? " for " + account : ", no session: closed"));
            if (account == null) {
                webSocket.close(4401, "no session");
            } else {
                sockets.add(webSocket);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            socketMessages.add(text);
            System.out.println("[server] websocket message " + text);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }

    public static void main(String[] args) throws Exception {
        new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Thread.currentThread().join();
    }
}
