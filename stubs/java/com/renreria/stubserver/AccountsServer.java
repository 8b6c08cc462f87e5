/*
 * Stand-in for the older Renreria accounts server (the calls of com.renreria.cloud's
 * OkHttpUserNetworkClient and of com.renreria.authentication's UserNetworkClient), part of
 * StubServer. Sign-in goes through a web page in the browser; accounts are StubServer's local
 * accounts (an e-mail's first sign-in keeps its password). Paths:
 *   GET  /renreria-id-ui/api/request-session            a new session id (the body)
 *   GET  /renreria-id-ui/?sid=S                          the sign-in page; POST email=..&password=.. signs S in
 *   GET  /renreria-id-ui/api/get-access-token?sid&timestamp&signature   the access token of signed-in S
 *        (the newer client sends S as "Authorization: Bearer S", as in the Beijing token call)
 *   GET  /renreria-id-ui/api/get-beijing-access-token?timestamp&signature  {"bejingToken", "beijingId"} of signed-in S
 *   POST /renreria-id-ui/auth  {"api": {"beijingAccessToken": B}}          {"api": {"jwtToken": a JWT of B's account}}
 *   GET  /refresh-access-token/refresh-access-token?at=T                a JWT (iss iams, aud inkspace, rights)
 *   POST /renreria-id-ui/api/create-asset?sid&timestamp&signature       keeps the asset for its subject's account
 *   GET  /wacomid-iams/refresh-access-token   (Authorization: Bearer T)   a JWT, as the refresh above
 *   GET  /api/activate-stream/STREAM          (Authorization: Bearer JWT) keeps the app stream for the JWT's account
 * The signature is Base64(HMAC-SHA256(the client's access key, "sid=S&timestamp=MS")).
 */
package com.renreria.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.keys.HmacKey;
import org.json.JSONArray;
import org.json.JSONObject;

class AccountsServer {

    /** The keys the two accounts clients sign their session calls with. */
    private static final List<String> ACCESS_KEYS = List.of("YOUR_ACCESS_KEY", "HMAC_SECRET_KEY_PLACEHOLDER");
    /** What every account may do (the basic plan: keep and sync the notes). */
    private static final List<String> BASIC_RIGHTS = List.of("SYNC-NODES");

    private final StubServer server;
    private final byte[] secret = UUID.randomUUID().toString().concat(UUID.randomUUID().toString()).getBytes(StandardCharsets.UTF_8);
    /** Session ids handed out: the e-mail signed in on it, "" until then. */
    private final Map<String, String> sessionIds = new ConcurrentHashMap<>();
    /** Access tokens and JWTs handed out: their account's e-mail. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Beijing tokens handed out: their account's e-mail. */
    private final Map<String, String> beijingTokens = new ConcurrentHashMap<>();
    /** Registered assets (their payload) by account id. */
    final Map<String, List<JSONObject>> assets = new ConcurrentHashMap<>();
    /** Activated app streams by account id. */
    private final Map<String, Set<String>> streams = new ConcurrentHashMap<>();

    static AccountsServer register(StubServer server) {
        AccountsServer accounts = new AccountsServer(server);
        server.handle("/renreria-id-ui", accounts::handle);
        server.handle("/refresh-access-token", accounts::refresh);
        server.handle("/wacomid-iams/refresh-access-token", accounts::refresh);
        server.handle("/api/activate-stream/", accounts::activateStream);
        return accounts;
    }

    /** The e-mail of the account a token (an access token or a JWT handed out here) belongs to, else null. */
    String account(String token) {
        return token == null ? null : tokens.get(token);
    }

    private AccountsServer(StubServer server) {
        this.server = server;
    }

    static String accountId(String email) {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private MockResponse handle(RecordedRequest request, String path) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String sid = url.queryParameter("sid") != null ? url.queryParameter("sid") : bearer(request);
        switch (url.encodedPath()) {
            case "/renreria-id-ui/api/request-session":
                sid = UUID.randomUUID().toString();
                sessionIds.put(sid, "");
                return new MockResponse().setBody(sid);
            case "/renreria-id-ui/":
                return request.getMethod().equals("POST") ? signIn(sid, request.getBody().readUtf8())
                        : page("<form method=\"post\"><input name=\"email\"><input name=\"password\" type=\"password\">"
                        + "<button>Sign in</button></form>");
            case "/renreria-id-ui/api/get-access-token":
            case "/renreria-id-ui/api/get-beijing-access-token": {
                if (!signed(url, sid)) return new MockResponse().setResponseCode(400).setBody("bad signature");
                // The Beijing token comes first: the session stays for the access token.
                boolean beijing = url.encodedPath().endsWith("beijing-access-token");
                String email = beijing ? sessionIds.get(sid) : sessionIds.remove(sid);
                if (email == null) return new MockResponse().setResponseCode(404).setBody("unknown session");
                if (email.isEmpty()) return new MockResponse().setResponseCode(401).setBody("nobody signed in");
                String token = UUID.randomUUID().toString();
                (beijing ? beijingTokens : tokens).put(token, email);
                return new MockResponse().setBody(!beijing ? token : new JSONObject().put("bejingToken", token)
                        .put("beijingId", accountId(email).hashCode() & Integer.MAX_VALUE).toString());
            }
            case "/renreria-id-ui/auth": {
                String email = beijingTokens.get(new JSONObject(request.getBody().readUtf8()).getJSONObject("api").optString("beijingAccessToken"));
                if (email == null) return new MockResponse().setResponseCode(401).setBody("unknown token");
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(new JSONObject().put("api", new JSONObject().put("jwtToken", jwt(email))).toString());
            }
            case "/renreria-id-ui/api/create-asset": {
                if (!signed(url, sid) || sessionIds.remove(sid) == null) return new MockResponse().setResponseCode(400).setBody("bad session");
                JSONObject asset = new JSONObject(request.getBody().readUtf8());
                String uuid = asset.getJSONObject("subject").getString("uuid");
                if (server.accounts.keySet().stream().noneMatch(email -> accountId(email).equals(uuid))) {
                    return new MockResponse().setResponseCode(404).setBody("unknown account");
                }
                assets.computeIfAbsent(uuid, k -> new ArrayList<>()).add(asset.getJSONObject("payload"));
                System.out.println("[server] account " + uuid + " keeps asset " + asset.getJSONObject("payload"));
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(asset.toString());
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The sign-in form of the page: a new e-mail keeps its password, a known one must match it. */
    private MockResponse signIn(String sid, String form) {
        HttpUrl fields = HttpUrl.get("http://form/?" + form);
        String email = String.valueOf(fields.queryParameter("email")).trim().toLowerCase(java.util.Locale.ROOT);
        String password = String.valueOf(fields.queryParameter("password"));
        if (sid == null || !sessionIds.containsKey(sid)) return page("Unknown session.").setResponseCode(404);
        server.accounts.putIfAbsent(email, password);
        if (!password.equals(server.accounts.get(email))) return page("Wrong e-mail or password.").setResponseCode(401);
        sessionIds.put(sid, email);
        return page("Signed in as " + email + ". Go back to the app.");
    }

    private MockResponse refresh(RecordedRequest request, String path) throws Exception {
        String at = request.getRequestUrl().queryParameter("at");
        String email = tokens.get(String.valueOf(at != null ? at : bearer(request)));
        if (email == null) return new MockResponse().setResponseCode(401).setBody("unknown token");
        return new MockResponse().setBody(jwt(email));
    }

    /** A new JWT of the account (iss iams, aud inkspace, its rights), kept as its token. */
    private String jwt(String email) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer("iams");
        claims.setAudience("inkspace");
        claims.setSubject(accountId(email));
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(60);
        NumericDate refresh = NumericDate.now();
        refresh.addSeconds(30 * 60);
        claims.setNumericDateClaim("refreshexp", refresh);
        claims.setStringListClaim("rights", BASIC_RIGHTS);
        claims.setClaim("email", email);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        jws.setKey(new HmacKey(secret));
        String jwt = jws.getCompactSerialization();
        tokens.put(jwt, email);
        return jwt;
    }

    /** Activates the app stream of the path for the account of the Bearer JWT; answers the account's streams. */
    private MockResponse activateStream(RecordedRequest request, String path) {
        String email = account(bearer(request));
        if (email == null) return new MockResponse().setResponseCode(401).setBody("unknown token");
        Set<String> kept = streams.computeIfAbsent(accountId(email), k -> new TreeSet<>());
        kept.add(request.getRequestUrl().pathSegments().get(2));
        System.out.println("[server] account " + accountId(email) + " has app streams " + kept);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONArray(kept).toString());
    }

    private static String bearer(RecordedRequest request) {
        return String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", "");
    }

    private static boolean signed(HttpUrl url, String sid) throws Exception {
        String signed = "sid=" + sid + "&timestamp=" + url.queryParameter("timestamp");
        for (String key : ACCESS_KEYS) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            if (expected.equals(url.queryParameter("signature"))) return true;
        }
        return false;
    }

    private static MockResponse page(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>" + body + "</body></html>");
    }
}
