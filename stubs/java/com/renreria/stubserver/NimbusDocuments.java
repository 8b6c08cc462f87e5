/*
 * Stand-in for the Nimbus document service and its migration service (part of StubServer): it
 * keeps each account's documents (content, last-modified date, thumbnail, version) in memory, so
 * that another install of the same account gets them back. Requests need a session token that
 * /nimbus/login handed out (Authorization: Bearer <token>), else 401. A session ends after the
 * lifetime in seconds that the system property "mate.server.sessionLifetime" sets (none: never).
 *   GET    /documents               the account's documents: [{documentId, versionNumber, lastModified}]
 *   POST   /documents               new documents [{localId, lastModified, data, thumbnail}]; answers
 *                                   each one's {documentId, versionNumber (1), localId, lastModified}
 *   PUT    /documents               new content [{documentId, localId, lastModified, data}]; the
 *                                   version goes up by one; answers as POST does
 *   PUT    /documents/thumbnails    new thumbnails [{documentId, localId, thumbnail}]
 *   GET    /documents/{id}          one document with its data and thumbnail
 *   DELETE /documents/{id}
 *   GET    /migration/migrate/migrate-application?stream=..  the account's documents, as migrated
 *   POST   /nimbus/end-sessions     (admin) {"email"}: ends every session of the account
 */
package com.renreria.stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class NimbusDocuments {

    public static final String SESSION_LIFETIME = "mate.server.sessionLifetime";

    private final StubServer server;
    /** Each account's documents by id, by account e-mail. */
    public final Map<String, Map<String, JSONObject>> documents = new ConcurrentHashMap<>();

    NimbusDocuments(StubServer server) {
        this.server = server;
        server.handle("/documents", this::documents);
        server.handle("/nimbus/end-sessions", (request, path) -> {
            String email = new JSONObject(request.getBody().readUtf8()).getString("email").trim().toLowerCase(java.util.Locale.ROOT);
            server.sessions.values().removeIf(email::equals);
            System.out.println("[server] sessions of " + email + " ended");
            return new MockResponse();
        });
        server.handle("/migration/migrate", (request, path) -> {
            String account = account(request);
            if (account == null) return refused();
            JSONArray records = new JSONArray();
            for (JSONObject document : of(account).values()) {
                records.put(new JSONObject().put("documentId", document.getString("documentId"))
                        .put("versionNumber", document.getInt("versionNumber")));
            }
            return json(records.toString());
        });
    }

    /** The e-mail of the account whose live session signed the request, else null. */
    private String account(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        String account = server.sessions.get(token);
        String lifetime = System.getProperty(SESSION_LIFETIME);
        Long started = server.sessionStarts.get(token);
        if (account != null && lifetime != null && started != null
                && System.currentTimeMillis() - started > Long.parseLong(lifetime) * 1000) {
            server.sessions.remove(token);
            System.out.println("[server] session of " + account + " ended");
            return null;
        }
        return account;
    }

    private Map<String, JSONObject> of(String account) {
        return documents.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
    }

    private MockResponse documents(RecordedRequest request, String path) throws Exception {
        String account = account(request);
        if (account == null) return refused();
        Map<String, JSONObject> kept = of(account);
        String rest = request.getRequestUrl().encodedPath().substring("/documents".length()).replaceFirst("^/", "");
        String method = request.getMethod();
        if (rest.isEmpty() && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject document : kept.values()) {
                list.put(preview(document, null));
            }
            return json(list.toString());
        }
        if (rest.isEmpty() || rest.equals("thumbnails")) {
            JSONArray sent = new JSONArray(request.getBody().readUtf8());
            JSONArray answer = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject item = sent.getJSONObject(i);
                JSONObject document;
                if (method.equals("POST")) {
                    String id = java.util.UUID.randomUUID().toString();
                    document = new JSONObject().put("documentId", id).put("versionNumber", 1);
                    kept.put(id, document);
                    System.out.println("[server] document " + id + " uploaded for " + account);
                } else {
                    document = kept.get(item.getString("documentId"));
                    if (document == null) return new MockResponse().setResponseCode(404);
                    if (rest.isEmpty()) document.put("versionNumber", document.getInt("versionNumber") + 1);
                    System.out.println("[server] document " + item.getString("documentId") + " updated for " + account);
                }
                for (String key : new String[]{"lastModified", "data", "thumbnail"}) {
                    if (item.has(key)) document.put(key, item.get(key));
                }
                answer.put(preview(document, item.optString("localId", null)));
            }
            return json(answer.toString());
        }
        JSONObject document = kept.get(rest);
        if (document == null) return new MockResponse().setResponseCode(404);
        if (method.equals("DELETE")) {
            kept.remove(rest);
            System.out.println("[server] document " + rest + " deleted for " + account);
            return new MockResponse();
        }
        return json(document.toString());
    }

    /** A document without its content, with the local id it was sent from. */
    private static JSONObject preview(JSONObject document, String localId) throws Exception {
        return new JSONObject().put("documentId", document.getString("documentId"))
                .put("versionNumber", document.getInt("versionNumber"))
                .put("lastModified", document.optLong("lastModified")).putOpt("localId", localId);
    }

    private static MockResponse refused() {
        return new MockResponse().setResponseCode(401).setBody("no valid session");
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
