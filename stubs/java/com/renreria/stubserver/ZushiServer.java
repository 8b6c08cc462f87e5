/*
 * Stand-in for the zushi storage service (the calls of com.renreria.zushi.api), part of
 * StubServer: paths under /zushi/. Accounts are StubServer's local accounts, signed in on the web
 * page /zushi/web/login (an e-mail's first sign-in keeps its password), which hands the SDK a
 * temporary token for /zushi/access-token. Each signed call must carry the SDK's
 * "Authorization: RENRERIA <appKey>:<HMAC-SHA256 of the signed text, keyed by the app key>" and,
 * where the call needs it, an access token that the server handed out. Each account's documents,
 * pages and elements are kept with their files (unzipped from the uploads) and served back by
 * /zushi/sync, /zushi/document, /zushi/element and /zushi/content/<key>.
 */
package com.renreria.stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

class ZushiServer {

    /** Documents a sync answer lists at most; the rest follow on the next page. */
    private static final int SYNC_PAGE_SIZE = 10;
    private static final long QUOTA = 512L * 1024 * 1024;

    private final StubServer server;
    private final Map<String, String> tempTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Documents by id, and the e-mail of the account that owns each. */
    private final Map<Long, JSONObject> documents = new ConcurrentHashMap<>();
    private final Map<Long, String> owners = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> chunks = new ConcurrentHashMap<>();
    /** The answer to each upload, by its request id. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private long lastId = 1000;
    private long lastDate;

    static void register(StubServer server) {
        server.handle("/zushi/", new ZushiServer(server)::handle);
    }

    private ZushiServer(StubServer server) {
        this.server = server;
    }

    private synchronized MockResponse handle(RecordedRequest request, String path) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String call = url.encodedPath().substring("/zushi/".length());
        if (call.startsWith("web/")) {
            return webPage(request, url);
        }
        if (call.startsWith("content/")) {
            byte[] data = contents.get(call.substring("content/".length()));
            return data == null ? error(404, "4021", "no such content") : new MockResponse().setBody(new okio.Buffer().write(data));
        }
        byte[] body = request.getBody().readByteArray();
        if (!signed(request, body)) {
            return error(401, "4020", "bad signature");
        }
        if (call.equals("access-token")) {
            String email = tempTokens.remove(String.valueOf(url.queryParameter("temp_token")));
            if (email == null) return error(401, "4020", "unknown temporary token");
            String token = UUID.randomUUID().toString();
            accessTokens.put(token, email);
            return ok(new JSONObject().put("result", new JSONObject().put("user_id", AccountsServer.accountId(email))
                    .put("first_name", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')))
                    .put("last_name", "").put("email", email).put("access_token", token)));
        }
        String email = request.getHeader("Access-Token") == null ? null : accessTokens.get(request.getHeader("Access-Token"));
        if (email == null) {
            return error(401, "5001", "session ended");
        }
        switch (call) {
            case "init":
                return ok(new JSONObject().put("status", "200"));
            case "logout":
                accessTokens.remove(request.getHeader("Access-Token"));
                return ok(new JSONObject().put("status", "200"));
            case "profile":
            case "devices":
                return ok(new JSONObject().put("redirectUrl", url.resolve("/zushi/web/" + call).toString()));
            case "upload/configuration": {
                long used = 0;
                for (Map.Entry<Long, String> owner : owners.entrySet()) {
                    if (owner.getValue().equals(email)) used += stored(documents.get(owner.getKey()));
                }
                return ok(new JSONObject().put("max_file_size", 50L * 1024 * 1024).put("quota_available", QUOTA - used)
                        .put("chunk_size", 1024 * 1024).put("chunk_threshold", 5 * 1024 * 1024));
            }
            case "upload/chunk": {
                Map<String, byte[]> parts = multipart(request, body);
                String uploadId = parts.containsKey("uploadId") ? text(parts.get("uploadId")) : UUID.randomUUID().toString();
                ByteArrayOutputStream upload = chunks.computeIfAbsent(uploadId, k -> new ByteArrayOutputStream());
                if (Long.parseLong(text(parts.get("offset"))) != upload.size()) return error(400, "4201", "offset is not the uploaded size");
                upload.write(parts.get("file"));
                return ok(new JSONObject().put("upload_id", uploadId));
            }
            case "upload/abort":
                chunks.remove(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("upload_id"));
                return ok(new JSONObject().put("status", "200"));
            case "document/create":
            case "document/update":
            case "document/copy":
                return upload(email, call.substring("document/".length()), multipart(request, body), url);
            case "document/delete": {
                JSONObject document = owned(email, url.queryParameter("document_id"));
                if (document == null) return error(400, "4021", "no such document");
                if (document.getInt("version") != Integer.parseInt(url.queryParameter("version"))
                        && !"1".equals(url.queryParameter("hard_delete"))) {
                    return error(400, "4026", "the document changed since").setBody(new JSONObject()
                            .put("status", "4026").put("document", document).toString());
                }
                long now = tick();
                document.put("action", "3").put("update_date", now).put("version", document.getInt("version") + 1);
                return ok(new JSONObject().put("status", "200"));
            }
            case "sync":
                return ok(new JSONObject().put("result", sync(email, url.queryParameter("date"))));
            case "document": {
                JSONObject document = owned(email, url.queryParameter("document_id"));
                if (document == null || ("3".equals(document.optString("action")) && url.queryParameter("get_deleted") == null)) {
                    return error(400, "4021", "no such document");
                }
                return ok(new JSONObject().put("result", document));
            }
            case "element":
                for (Map.Entry<Long, String> owner : owners.entrySet()) {
                    if (!owner.getValue().equals(email)) continue;
                    JSONArray pages = documents.get(owner.getKey()).getJSONArray("pages");
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject element = find(pages.getJSONObject(i).getJSONArray("elements"), "element_id",
                                Long.parseLong(url.queryParameter("element_id")));
                        if (element != null) return ok(new JSONObject().put("result", element));
                    }
                }
                return error(400, "4021", "no such element");
            case "request": {
                String answer = requests.get(String.valueOf(url.queryParameter("request_id")));
                return answer == null ? error(400, "4094", "no such request") : new MockResponse().setBody(answer);
            }
            default:
                return error(404, "4021", "no such call");
        }
    }

    /** The sign-in page: GET shows the form, POST signs in and goes on to a page with a temporary token. */
    private MockResponse webPage(RecordedRequest request, HttpUrl url) throws Exception {
        if (!request.getMethod().equals("POST")) {
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><form method=\"post\">"
                    + "<input name=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>"
                    + "<script>function isLoaded() { ClientApp.notify(true); }</script></body></html>");
        }
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        String email = String.valueOf(form.queryParameter("email")).trim().toLowerCase(java.util.Locale.ROOT);
        String password = String.valueOf(form.queryParameter("password"));
        server.accounts.putIfAbsent(email, password);
        if (!password.equals(server.accounts.get(email))) {
            return new MockResponse().setResponseCode(401).setBody("<html><body>Wrong e-mail or password.</body></html>");
        }
        String token = UUID.randomUUID().toString();
        tempTokens.put(token, email);
        return new MockResponse().setResponseCode(302).setHeader("Location", url.resolve("/zushi/web/signed-in?temp_token=" + token).toString());
    }

    /** Creates, changes or copies a document from an upload's "document" part and its zip of files. */
    private MockResponse upload(String email, String action, Map<String, byte[]> parts, HttpUrl url) throws Exception {
        JSONObject sent = new JSONObject(text(parts.get("document")));
        byte[] zip = parts.get("uploadId") != null && chunks.containsKey(text(parts.get("uploadId")))
                ? chunks.remove(text(parts.get("uploadId"))).toByteArray() : parts.get("file");
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip == null ? new byte[0] : zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String key = UUID.randomUUID().toString();
                contents.put(key, in.readAllBytes());
                files.put(entry.getName(), url.resolve("/zushi/content/" + key).toString());
            }
        }
        long now = tick();
        JSONObject document;
        if (action.equals("update")) {
            document = owned(email, sent.optString("document_id"));
            if (document == null) return error(400, "4021", "no such document");
            if (sent.optInt("version") != document.getInt("version") && !"1".equals(sent.optString("force_update"))) {
                return error(400, "4022", "the document changed since").setBody(new JSONObject()
                        .put("status", "4022").put("document", document).toString());
            }
        } else {
            document = action.equals("copy") ? new JSONObject(owned(email, sent.optString("document_id")).toString())
                    : new JSONObject().put("pages", new JSONArray());
            document.put("document_id", ++lastId).put("create_date", now).put("version", 0);
            for (int i = 0; action.equals("copy") && i < document.getJSONArray("pages").length(); i++) {
                JSONObject page = document.getJSONArray("pages").getJSONObject(i).put("page_id", ++lastId);
                for (int j = 0; j < page.getJSONArray("elements").length(); j++) {
                    page.getJSONArray("elements").getJSONObject(j).put("element_id", ++lastId);
                }
            }
        }
        if (!action.equals("update") || sent.optInt("action") == 1) {
            copy(sent, document, files, "name", "type", "preview_image_status");
            document.put("document_update_date", now).put("property_update_date", now);
        }
        document.put("action", "0").put("update_date", now).put("version", document.getInt("version") + 1);
        JSONArray sentPages = sent.optJSONArray("pages");
        for (int i = 0; sentPages != null && i < sentPages.length(); i++) {
            JSONObject sentPage = sentPages.getJSONObject(i);
            JSONObject page = change(document.getJSONArray("pages"), "page_id", sentPage, now, files);
            if (page == null) return error(400, "4021", "no such page");
            if (!page.has("elements")) page.put("elements", new JSONArray());
            page.put("page_update_date", now).put("property_update_date", now);
            copy(sentPage, page, files, "page_index");
            JSONArray sentElements = sentPage.optJSONArray("elements");
            for (int j = 0; sentElements != null && j < sentElements.length(); j++) {
                JSONObject element = change(page.getJSONArray("elements"), "element_id", sentElements.getJSONObject(j), now, files);
                if (element == null) return error(400, "4021", "no such element");
                copy(sentElements.getJSONObject(j), element, files, "type");
            }
        }
        documents.put(document.getLong("document_id"), document);
        owners.put(document.getLong("document_id"), email);
        // The answer echoes the sender's own ids (temp_id) of the pages and elements it sent.
        JSONObject answer = new JSONObject(document.toString());
        for (int i = 0; sentPages != null && i < sentPages.length(); i++) {
            JSONObject page = find(answer.getJSONArray("pages"), "page_id", sentPages.getJSONObject(i).optLong("page_id", -1));
            JSONObject pageSent = sentPages.getJSONObject(i);
            if (page == null) page = answer.getJSONArray("pages").getJSONObject(indexOfNew(answer.getJSONArray("pages"), pageSent, sentPages, i));
            page.put("temp_id", pageSent.optInt("temp_id"));
            JSONArray sentElements = pageSent.optJSONArray("elements");
            for (int j = 0; sentElements != null && j < sentElements.length(); j++) {
                JSONObject element = find(page.getJSONArray("elements"), "element_id", sentElements.getJSONObject(j).optLong("element_id", -1));
                if (element == null) {
                    element = page.getJSONArray("elements").getJSONObject(indexOfNew(page.getJSONArray("elements"), sentElements.getJSONObject(j), sentElements, j));
                }
                element.put("temp_id", sentElements.getJSONObject(j).optInt("temp_id"));
            }
        }
        System.out.println("[server] zushi keeps document " + document.getLong("document_id") + " \"" + document.optString("name")
                + "\" version " + document.getInt("version") + " for " + email);
        if (parts.get("requestId") != null) requests.put(text(parts.get("requestId")), answer.toString());
        return ok(answer);
    }

    /** The item an upload names by id (or a new one for the insert action "1"), with its changes applied. */
    private JSONObject change(JSONArray items, String idName, JSONObject sent, long now, Map<String, String> files) throws Exception {
        String action = sent.optString("action", "0");
        JSONObject item;
        if (action.equals("1")) {
            item = new JSONObject().put(idName, ++lastId).put("create_date", now).put("version", 0);
            items.put(item);
        } else {
            item = find(items, idName, sent.optLong(idName, -1));
            if (item == null) return null;
        }
        item.put("action", action.equals("3") ? "3" : "0").put("update_date", now).put("version", item.getInt("version") + 1);
        return item;
    }

    /** The inserted item of items that stands for sent[index]: new items are added in the order sent. */
    private static int indexOfNew(JSONArray items, JSONObject sent, JSONArray allSent, int index) throws Exception {
        int inserted = 0;
        for (int k = 0; k < index; k++) {
            if ("1".equals(allSent.getJSONObject(k).optString("action"))) inserted++;
        }
        int newItems = 0;
        for (int k = 0; k < allSent.length(); k++) {
            if ("1".equals(allSent.getJSONObject(k).optString("action"))) newItems++;
        }
        return items.length() - newItems + inserted;
    }

    /** Copies the named fields, the properties and the files (content_file, preview_file) that were sent. */
    private static void copy(JSONObject sent, JSONObject item, Map<String, String> files, String... names) throws Exception {
        for (String name : names) {
            if (sent.has(name)) item.put(name, sent.get(name));
        }
        if (sent.has("properties")) item.put("properties", sent.getJSONObject("properties"));
        for (String file : new String[] {"content_file", "preview_file"}) {
            if (sent.has(file) && files.containsKey(sent.getString(file))) {
                item.put(file.equals("content_file") ? "content_url" : "preview_url", files.get(sent.getString(file)));
            }
        }
    }

    /** The account's documents changed after date, oldest change first, a page at a time. */
    private JSONObject sync(String email, String date) throws Exception {
        long after = date == null || date.isEmpty() ? 0 : Long.parseLong(date);
        List<JSONObject> changed = new ArrayList<>();
        for (Map.Entry<Long, String> owner : owners.entrySet()) {
            JSONObject document = documents.get(owner.getKey());
            if (owner.getValue().equals(email) && document.getLong("update_date") > after) changed.add(document);
        }
        changed.sort((a, b) -> Long.compare(a.optLong("update_date"), b.optLong("update_date")));
        JSONArray list = new JSONArray();
        for (JSONObject document : changed.subList(0, Math.min(SYNC_PAGE_SIZE, changed.size()))) {
            list.put(document);
            after = document.getLong("update_date");
        }
        return new JSONObject().put("updateDate", String.valueOf(after))
                .put("has_next_page", changed.size() > SYNC_PAGE_SIZE ? 1 : 0).put("list", list);
    }

    private JSONObject owned(String email, String id) {
        try {
            long documentId = Long.parseLong(id);
            return email.equals(owners.get(documentId)) ? documents.get(documentId) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private long stored(JSONObject document) {
        long size = 0;
        for (Map.Entry<String, byte[]> content : contents.entrySet()) {
            if (document.toString().contains(content.getKey())) size += content.getValue().length;
        }
        return size;
    }

    private static JSONObject find(JSONArray items, String idName, long id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optLong(idName) == id) return items.getJSONObject(i);
        }
        return null;
    }

    /** A date for a change: the time now, later than every date before it. */
    private long tick() {
        lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
        return lastDate;
    }

    /** The signature over the method, the path and query, the signed headers in order, then a JSON body. */
    private static boolean signed(RecordedRequest request, byte[] body) throws Exception {
        String authorization = String.valueOf(request.getHeader("Authorization"));
        Matcher m = Pattern.compile("RENRERIA (.*):(.*)").matcher(authorization);
        if (!m.matches()) return false;
        StringBuilder text = new StringBuilder(request.getMethod()).append('\n').append(request.getPath()).append('\n');
        for (String header : new String[] {"Accept-Language", "Access-Token", "Content-Type", "Device-Type", "Installer-Id", "X-Date"}) {
            if (request.getHeader(header) != null) {
                text.append(header.toLowerCase(java.util.Locale.ROOT)).append('=').append(request.getHeader(header)).append('\n');
            }
        }
        if (String.valueOf(request.getHeader("Content-Type")).startsWith("application/json")) {
            text.append(new String(body, StandardCharsets.UTF_8));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(m.group(1).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(m.group(2));
    }

    /** The parts of a multipart/form-data body by name; a part's value ends before its closing line break. */
    private static Map<String, byte[]> multipart(RecordedRequest request, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=(.*)").matcher(String.valueOf(request.getHeader("Content-Type")));
        Map<String, byte[]> parts = new HashMap<>();
        if (!boundary.find()) return parts;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String value = part.substring(headerEnd + 4);
            parts.put(name.group(1), (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value)
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8).trim();
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int code, String status, String message) throws Exception {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("status", status).put("message", message).toString());
    }
}
