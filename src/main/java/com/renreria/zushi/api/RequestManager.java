/*
 * Gives the SDK one static entry point per server operation, each turning its arguments into a
 * call on HttpRequest with the matching API endpoint descriptor. init() must run before any other
 * method, since each request method first checks the private singleton and throws
 * IllegalStateException if it was never created. The request methods return the AsyncResult that
 * HttpRequest hands back, except getData, which returns raw bytes and can throw CloudError. Where
 * an endpoint needs extra query values, a new API is built from the constant's URL plus a suffix,
 * keeping the constant's method and access-token requirement.
 */
package com.renreria.zushi.api;

import com.renreria.zushi.UploadSyncManager;

import java.io.File;
import java.util.HashMap;

public class RequestManager {
    public final static String TAG = "Zushi-RequestManager";

    private RequestManager() {
    }

    /**
     * Serves only as an initialized marker: no method reads state from it, and the guard in every
     * request method checks only that it is non-null.
     */
    private static RequestManager instance = null;

    /**
     * Repeated calls keep the first instance, so calling this more than once is harmless; it must
     * run before any request method.
     */
    public static void init() {
        if (instance == null) {
            instance = new RequestManager();
        }
    }

    /**
     * Sends the credentials as the email and password parameters of the login endpoint; the
     * no-argument login below uses the same endpoint with null parameters.
     */
    public static AsyncResult login(String email, String password) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", email);
        parameters.put("password", password);
        return HttpRequest.sendRequest(API.LOGIN_API, parameters);
    }

    public static AsyncResult initEdinburghService() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.EDINBURGH_INIT, null);
    }

    /**
     * Passes the temporary token to sendRequest as an extra argument for the access-token
     * endpoint, with no parameter map.
     */
    public static AsyncResult getAccessToken(String temporaryAccessToken) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.ACCESS_TOKEN_API, null, temporaryAccessToken);
    }

    public static AsyncResult logout() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.LOGOUT_API, null);
    }

    public static AsyncResult login() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.LOGIN_API, null);
    }

    public static AsyncResult register() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.REGISTRATION_API, null);
    }

    /**
     * Sends an empty map rather than null; deviceList does the same.
     */
    public static AsyncResult editProfile() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        return HttpRequest.sendRequest(API.PROFILE_AUTO_LOGIN, parameters);
    }

    public static AsyncResult deviceList() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        return HttpRequest.sendRequest(API.DEVICE_LIST_AUTO_LOGIN, parameters);
    }

    public static AsyncResult uploadDocumentContent(String json, File zipFile, boolean isCreateDocument, long lastSyncedDate, String upload_id, String requestId) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // A non-empty upload id means the request names its content by that id, so the zip file is
        // dropped; with a null or empty id the file is sent as given. The isCreateDocument flag
        // picks the create or the update endpoint.
        if (upload_id != null && !upload_id.isEmpty()) {
            //clearing the zipFile from the request as it is not needed
            zipFile = null;
        }
        return HttpRequest.sendMultipartRequest(isCreateDocument ? API.CREATE_DOCUMENT : API.UPDATE_DOCUMENT, json, zipFile, lastSyncedDate, upload_id, requestId);
    }
    public static AsyncResult deleteDocument(long documentId, int version, boolean hardDelete) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // The endpoint takes the flag as a number: true becomes 1 and false becomes 0.
        int isHardDelete = 0;
        if (hardDelete) {
            isHardDelete = 1;
        }
        return HttpRequest.sendRequest(API.DELETE_DOCUMENT, null, documentId, version, isHardDelete);
    }

    public static AsyncResult copyDocument(String json, File zipFile, long lastSyncedDate, String upload_id, String requestId) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // Same rule as uploadDocumentContent: a non-empty upload id replaces the zip file in the
        // multipart request.
        if (upload_id != null && !upload_id.isEmpty()) {
            //clearing the zipFile from the request as it is not needed
            zipFile = null;
        }
        return HttpRequest.sendMultipartRequest(API.COPY_DOCUMENT, json, zipFile, lastSyncedDate, upload_id, requestId);
    }

    public static AsyncResult syncDocuments(String serverDate) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // The date is appended with a leading '&' and no encoding; for serverDate "D" the URL
        // becomes the base URL + "&date=D", and with null the base URL is used unchanged.
        String url = API.DOWNLOAD_SYNC.getUrl();
        String urlParamExtra = "";
        if (serverDate != null) {
           urlParamExtra = "&date=" + serverDate;
        }
        url = url + urlParamExtra;
        return HttpRequest.sendRequest(new API(url, API.DOWNLOAD_SYNC.getMethod(), API.DOWNLOAD_SYNC.requiredAccessToken), null);
    }

    public static AsyncResult getDocument(long id) {
        // Passing no version selects the branch below that adds get_deleted=1.
        return getDocument(id, null);
    }

    public static AsyncResult getDocument(long id, Integer version) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        StringBuilder url = new StringBuilder(API.GET_DOCUMENT.getUrl(id));
        // Exactly one suffix is added. With version null the request asks for deleted documents
        // too (&get_deleted=1); with version 3 it asks for that version (&version=3), and
        // get_deleted is not sent.
        if (version == null) {
            url.append("&get_deleted=1");
        } else {
            url.append("&version=" + version);
        }
        return HttpRequest.sendRequest(new API(url.toString(), API.GET_DOCUMENT.getMethod(), API.GET_DOCUMENT.requiredAccessToken), null);
    }

    public static AsyncResult getElement(long id, int version) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.GET_ELEMENT, null, id, version);
    }

    public static byte[] getData(String url) throws CloudError {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // Checked after the init guard and before any network call, so when UploadSyncManager
        // flags a required update this throws the shared VERSION_UPDATE_REQUIRED instance instead
        // of fetching.
        if (UploadSyncManager.isVersionUpdateRequired()) {
            throw  CloudError.VERSION_UPDATE_REQUIRED;
        }
        // Unlike the other methods, this returns the response bytes directly rather than an
        // AsyncResult.
        return HttpRequest.sendRequest(url);
    }

    public static AsyncResult getUploadConfiguration() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        return HttpRequest.sendRequest(API.UPLOAD_CONFIGURATION, null);
    }

    public static AsyncResult uploadChunkContent(File zippedContent, String uploadId, long offSet, long maxChunkSize) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // offSet and maxChunkSize are passed through unchanged; choosing them and advancing from
        // one chunk to the next is left to the caller.
        return HttpRequest.sendChunkMultipartRequest(zippedContent, uploadId, offSet, maxChunkSize);
    }

    public static AsyncResult abortChunkUpload(String uploadId) {
        if (instance == null) {
            throw new IllegalStateException("RequestManager is not initialized");
        }
        HashMap<String, String> param = new HashMap<>();
        // The upload id travels as the upload_id parameter of the abort endpoint.
        param.put("upload_id", uploadId);
        return HttpRequest.sendRequest(API.ABORT_CHUNK_UPLOAD, param);
    }
    public static AsyncResult getRequestIdStatus(String requestId) {
        if (instance == null){
            throw new IllegalStateException("RequestManager is not initialized");
        }
        // The request id is passed to sendRequest as an endpoint argument, with no parameter map.
        return HttpRequest.sendRequest(API.GET_REQUEST_STATUS, null, requestId);
    }
}
