/*
 * Holds one instance per service call, each with a path under /zushi/, an HTTP method and an
 * access-token flag. Until setTargetServerDetails runs, each url is only that path. That call
 * rewrites every instance listed in ALL, and the login page template, to start with the configured
 * host. getUrl with arguments fills the %s places of a template through String.format.
 */
package com.renreria.zushi.api;

/**
 * The zushi storage service's calls: each a URL (a String.format template for calls that take
 * arguments), an HTTP method and whether the access token is sent. The host comes from the system
 * property "mate.server" (as in MateConfiguration) and is applied by setTargetServerDetails.
 */
public class API {

    private static final String PROPERTY = "mate.server";

    /**
     * Used when the system property is unset.
     */
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8700";

    /** The login pages: page ("login" or "signup"), app key, locale. */
    public static String BEIJING_WEBURL_TEMPLATE = "/zushi/web/%s?app_key=%s&locale=%s";

    public static final API LOGIN_API = new API("/zushi/login", "POST", false);
    public static final API REGISTRATION_API = new API("/zushi/register", "POST", false);
    public static final API EDINBURGH_INIT = new API("/zushi/init", "GET", true);
    public static final API ACCESS_TOKEN_API = new API("/zushi/access-token?temp_token=%s", "GET", false);
    public static final API LOGOUT_API = new API("/zushi/logout", "POST", true);
    public static final API PROFILE_AUTO_LOGIN = new API("/zushi/profile", "POST", true);
    public static final API DEVICE_LIST_AUTO_LOGIN = new API("/zushi/devices", "POST", true);
    public static final API CREATE_DOCUMENT = new API("/zushi/document/create", "POST", true);
    public static final API UPDATE_DOCUMENT = new API("/zushi/document/update", "POST", true);
    public static final API COPY_DOCUMENT = new API("/zushi/document/copy", "POST", true);
    public static final API DELETE_DOCUMENT = new API("/zushi/document/delete?document_id=%s&version=%s&hard_delete=%s", "DELETE", true);
    public static final API DOWNLOAD_SYNC = new API("/zushi/sync?v=1", "GET", true);
    public static final API GET_DOCUMENT = new API("/zushi/document?document_id=%s", "GET", true);
    public static final API GET_ELEMENT = new API("/zushi/element?element_id=%s&version=%s", "GET", true);
    public static final API UPLOAD_CONFIGURATION = new API("/zushi/upload/configuration", "GET", true);
    public static final API CHUNK_UPLOAD = new API("/zushi/upload/chunk", "POST", true);
    public static final API ABORT_CHUNK_UPLOAD = new API("/zushi/upload/abort", "POST", true);
    public static final API GET_REQUEST_STATUS = new API("/zushi/request?request_id=%s", "GET", true);

    /**
     * Only instances listed here are re-pointed; one made elsewhere through the public constructor
     * keeps its bare path.
     */
    private static final API[] ALL = {LOGIN_API, REGISTRATION_API, EDINBURGH_INIT, ACCESS_TOKEN_API,
            LOGOUT_API, PROFILE_AUTO_LOGIN, DEVICE_LIST_AUTO_LOGIN, CREATE_DOCUMENT, UPDATE_DOCUMENT,
            COPY_DOCUMENT, DELETE_DOCUMENT, DOWNLOAD_SYNC, GET_DOCUMENT, GET_ELEMENT,
            UPLOAD_CONFIGURATION, CHUNK_UPLOAD, ABORT_CHUNK_UPLOAD, GET_REQUEST_STATUS};

    /** The server's statuses for a session that it no longer knows. */
    private static final String SESSION_ENDED = "5001";

    /**
     * Not final because setTargetServerDetails replaces it.
     */
    private String url;

    private final String method;

    public final boolean requiredAccessToken;

    public boolean isFile;

    public API(String url, String method, boolean requiredAccessToken) {
        this.url = url;
        this.method = method;
        this.requiredAccessToken = requiredAccessToken;
    }

    /** Points every call and the login pages at the configured host. */
    public static synchronized void setTargetServerDetails() {
        // Trailing slashes are cut so the host joins the path with a single slash: a property
        // value ending in "//" loses both.
        String host = System.getProperty(PROPERTY, DEFAULT_SERVER).replaceAll("/+$", "");
        for (API api : ALL) {
            // Everything before /zushi/ is dropped first, so a second call swaps the host instead
            // of stacking another. Each listed path contains /zushi/, which the substring relies
            // on.
            api.url = host + api.url.substring(api.url.indexOf("/zushi/"));
        }
        BEIJING_WEBURL_TEMPLATE = host + BEIJING_WEBURL_TEMPLATE.substring(BEIJING_WEBURL_TEMPLATE.indexOf("/zushi/"));
    }

    /**
     * Both status checks test the same code, so a session-ended status counts as a logout and as a
     * failure.
     */
    public static boolean isBeijingLogoutStatus(String status) {
        return SESSION_ENDED.equals(status);
    }

    public static boolean isInkSpaceFailureStatus(String status) {
        return SESSION_ENDED.equals(status);
    }

    /**
     * Templates come back with their %s places unfilled.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Fills the template in order: GET_ELEMENT.getUrl("e1", 3) gives the host followed by
     * /zushi/element?element_id=e1&version=3. Too few arguments make String.format throw
     * MissingFormatArgumentException.
     */
    public String getUrl(Object... arguments) {
        return String.format(url, arguments);
    }

    public String getMethod() {
        return method;
    }
}
