/*
 * Sends signed HTTP requests to the backend in four forms: a JSON or raw-file request, a multipart
 * document upload, a chunked resumable upload, and a plain unsigned GET that returns bytes. Each
 * signed request builds an ordered header map (language, optional access token, content type,
 * device type, installer id, date). That map, the URL and the body go to
 * Utilities.createSignature, and the same values are then sent along with an Authorization header.
 * init must run first: it stores appKey and the Context in static fields shared by every call, and
 * each send method throws IllegalStateException until then. Outcomes are returned as an
 * AsyncResult holding a ZushiResponseCode, the response text or an error message, and sometimes
 * the exception.
 */
package com.renreria.zushi.api;

import android.content.Context;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.R;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Every method is static; the single instance only records that init has run, while appKey and
 * mContext carry the state.
 */
public class HttpRequest {

    private static final String TAG = "Zushi-HttpRequest";

    /**
     * Stays null until init runs; each public send method checks it first.
     */
    private static HttpRequest instance = null;

    /**
     * CRLF separates every line of the multipart bodies written below.
     */
    private static String lineEnd = "\r\n";

    /**
     * Used both in the Content-Type header and before every part, so the two places must stay
     * identical or the body cannot be split into parts.
     */
    private static String boundary = "----WebKitFormBoundary7utURA5nhB48uhsN";

    private static String twoHyphens = "--";

    /**
     * The Authorization header has the form prefix, space, appKey, colon, signature.
     */
    private static final String AUTHORIZATION_HEAD = "RENRERIA";

    /**
     * 4096 bytes: the copy buffer for whole-file uploads and the largest single read inside one
     * chunk.
     */
    private static final int BUFFER_SIZE = 4 * 1024;

    /**
     * Set by init and used by the multipart methods for UserDao. ZushiResponseMessage reads
     * resources through it in its static initializers, so that class must not load before init.
     */
    private static Context mContext;

    /**
     * Assigned by the constructor, then sent in every Authorization header and mixed into newly
     * created installer ids.
     */
    public static String appKey;

    private HttpRequest(String appkey , Context context) {

        appKey = appkey;

        mContext = context;
    }

    /**
     * Only the first call has any effect; later calls log a warning and keep the first appKey and
     * Context, even when given different ones.
     */
    public static void init(String appkey , Context context) {

        if(instance != null) {
            InkLog.w(TAG, "HttpRequest is already initialized");
            return;
        }
        instance = new HttpRequest(appkey, context);
    }

    public static AsyncResult sendRequest(API api , Map<String,String> content) {
        // Casting null to Object makes it a single varargs element, so arguments is a one-element
        // array holding null rather than a null array, and the getUrl(arguments) branch is taken.
        return sendRequest(api, content, (Object) null);
    }

    /**
     * Sends a http request for the given API passing content in the request body and arguments for any dynamic API URLs
     * @param api A registered API constant
     * @param content A map of key/value pairs used to build the request body
     * @param arguments Arguments for dynamic API endpoints
     * @return Returns an `AsyncResult` object that can be inspected to handle success or failure of the request.
     */
    public static AsyncResult sendRequest(API api , Map<String,String> content, Object... arguments) {
        if(instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }
        AsyncResult responseData = new AsyncResult();
        HttpURLConnection conn = null;
        String urlStr =  null;
        // arguments is null only when a caller passes a null array explicitly, for example
        // (Object[]) null.
        if(arguments != null)
            urlStr = api.getUrl(arguments);
        else
            urlStr = api.getUrl();

        try {

            URL ipUrl = new URL(urlStr);

            // The one date string is both signed in the header map and sent as X-Date, so the two
            // values match.
            String dateStr = Utilities.getDate();

            LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();

            headers.put(RequestHeaders.ACCEPT_LANGUAGE, getLocale());

            // Only APIs flagged requiredAccessToken carry the token, read through UserDao with the
            // CloudInkSpace context.
            if(api.requiredAccessToken) {
                headers.put(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAccessToken());
            }

            // For file APIs the content map must hold "content-type" and "file-path"; every other
            // API is sent as JSON.
            if(api.isFile){
                headers.put(RequestHeaders.CONTENT_TYPE, content.get("content-type"));
            }
            else{
                headers.put(RequestHeaders.CONTENT_TYPE, "application/json");
            }

            headers.put(RequestHeaders.DEVICE_TYPE, "Android");

            headers.put(RequestHeaders.INSTALLER_ID, getInstallerId());

            headers.put(RequestHeaders.X_DATE, dateStr);

            String bodyStr = null;

            // A body string is built only for non-file requests with a non-empty map, so file
            // uploads and empty or null maps are signed with a null body.
            if(!api.isFile && content != null && content.size() > 0) {
                bodyStr = Utilities.createRequestBody(content);
            }
            // The LinkedHashMap keeps insertion order for the signature, and the headers set below
            // are copied from this map so that the sent values are the signed ones.
            String sign = Utilities.createSignature(api, ipUrl, headers, bodyStr);
            String authStr = AUTHORIZATION_HEAD + " " + appKey + ":" + sign;

            InkLog.sensitive(TAG, "Authorization = " + authStr);
            InkLog.i(TAG, RequestHeaders.ZUSHI_VERSION + " = " + SDK_VERSION_NAME);

            // The connection is opened only after signing. Output stays off here and is switched
            // on below only when a body is written.
            conn = (HttpURLConnection) ipUrl.openConnection();
            conn.setDoOutput(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod(api.getMethod());

            conn.setRequestProperty(RequestHeaders.ACCEPT_LANGUAGE, headers.get(RequestHeaders.ACCEPT_LANGUAGE));

            conn.setRequestProperty(RequestHeaders.CONTENT_TYPE, headers.get(RequestHeaders.CONTENT_TYPE));

            conn.setRequestProperty(RequestHeaders.DEVICE_TYPE, headers.get(RequestHeaders.DEVICE_TYPE));
            conn.setRequestProperty(RequestHeaders.INSTALLER_ID, headers.get(RequestHeaders.INSTALLER_ID));

            conn.setRequestProperty(RequestHeaders.X_DATE, headers.get(RequestHeaders.X_DATE));
            conn.setRequestProperty(RequestHeaders.AUTHORIZATION, authStr);
            conn.setRequestProperty(RequestHeaders.ZUSHI_VERSION, SDK_VERSION_NAME);
            // Asks the server not to keep the connection open for reuse.
            conn.setRequestProperty("Connection", "close");

            if(api.requiredAccessToken) {
                conn.setRequestProperty(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAccessToken());
            }

            conn.setUseCaches(false);

            // The file named by "file-path" is streamed in 2048-byte pieces. Its input stream is
            // closed in the finally block even if a write fails, and then the request output is
            // closed.
            if(api.isFile){
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                InputStream inI = null;

                inI = (InputStream) new FileInputStream(content.get("file-path"));
                try {
                System.out.println("Inout stream="+inI);
                byte[] buff = new byte[2048];
                int i;
                while((i=inI.read(buff))!=-1) {
                    out.write(buff, 0, i);
                }
                } finally {
                inI.close();
                }
                out.close();

            }
            else if(bodyStr != null && bodyStr.length() > 0) {

                // Output must be enabled before getOutputStream is called. The JSON text is
                // encoded with the platform default charset of OutputStreamWriter.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(bodyStr);
                wr.flush();

            }

            int status = 0;

            // An "authentication challenge" failure is retried once
            try {
                // The request is actually sent here. If the second call in the catch throws, that
                // exception reaches the outer handlers.
                status = conn.getResponseCode();
            } catch(Exception ex) {
                if(ex.getMessage() != null && ex.getMessage().contains("authentication challenge")) {
                    InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                    status = conn.getResponseCode();
                } else {
                    throw ex;
                }
            }


            // Only 200 counts as success; any other status, including other 2xx codes, is read
            // from the error stream. readLine drops line breaks, so a body "a\nb" is stored as
            // "ab".
            if(status == HttpURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                is.close();

                String msg = sb.toString();

                InkLog.sensitive("API RESPONSE " , "Response of request is\n"+status+":"+msg);

                responseData.setResponseCode(ZushiResponseCode.SUCCESS);
                responseData.setData(msg);

            } else {

                InputStream is = conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                is.close();

                String msg = sb.toString();

                InkLog.sensitive("API RESPONSE " , "Response of request is\n"+status+":"+msg);

                // FAILURE is used for every non-200 status; the real HTTP status appears only in
                // the log.
                responseData.setResponseCode(ZushiResponseCode.FAILURE);
                responseData.setData(msg);

            }

        } catch (SocketTimeoutException ex) {

            // Caught before the general Exception handler; it covers both the 30 s connect timeout
            // and the 30 s read timeout.
            InkLog.e("API RESPOSNE " , "Connection Timeout !!!!");

            ex.printStackTrace();

            responseData.setResponseCode(ZushiResponseCode.CONNECTION_TIMEOUT);
            responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
            responseData.setException(ex);

        } catch (Exception ex) {
            InkLog.e("API RESPOSNE " , "error occured on connection\n");

            ex.printStackTrace();

            // Any other failure is classified by Utilities.isOnline: offline gives
            // CONNECTION_ERROR, online gives UNEXPECTED_ERROR, and both carry the same connection
            // message.
            if(!Utilities.isOnline()) {
                responseData.setResponseCode(ZushiResponseCode.CONNECTION_ERROR);
                responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
                responseData.setException(ex);
            } else {
                responseData.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
                responseData.setException(ex);
            }
        }

        return responseData;
    }

    /**
     * Uploads a document as multipart form data with parts in a fixed order: document,
     * lastSyncDate (UPDATE_DOCUMENT only), optional uploadId, optional requestId, content-type,
     * then the file. The file copy checks for thread interrupts so an upload can be cancelled.
     */
    public static AsyncResult sendMultipartRequest(API api , String content , File zipFile , long lastSyncedDate, String uploadId , String requestId ,Object... arguments){

        if(instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        AsyncResult responseData = new AsyncResult();
        HttpURLConnection conn = null;

        String urlStr =  null;

        if(arguments != null)
            urlStr = api.getUrl(arguments);
        else
            urlStr = api.getUrl();

        DataOutputStream dos = null;
        FileInputStream fis = null;

        try {
            URL ipUrl = new URL(urlStr);

            String dateStr = Utilities.getDate();

            LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();

            headers.put(RequestHeaders.ACCEPT_LANGUAGE, getLocale());
            // Unlike sendRequest, the access token is always added here, read through UserDao with
            // mContext.
            headers.put(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(mContext).getAccessToken());
            headers.put(RequestHeaders.CONTENT_TYPE, "multipart/form-data;"+"boundary="+boundary);
            headers.put(RequestHeaders.DEVICE_TYPE, "Android");
            headers.put(RequestHeaders.INSTALLER_ID, getInstallerId());
            headers.put(RequestHeaders.X_DATE, dateStr);

            // The multipart body is not part of the signature, so null is signed in its place.
            String bodyStr = null;

            String sign = Utilities.createSignature(api, ipUrl, headers, bodyStr);
            String authStr = AUTHORIZATION_HEAD + " " + appKey + ":" + sign;

            InkLog.sensitive(TAG, "Authorization = " + authStr);
            InkLog.i(TAG, RequestHeaders.ZUSHI_VERSION + " = " + SDK_VERSION_NAME);

            conn = (HttpURLConnection) ipUrl.openConnection();
            // Output is enabled from the start because a body is always written.
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod(api.getMethod());
            conn.setUseCaches(false);
            conn.setRequestProperty(RequestHeaders.ACCEPT_LANGUAGE, headers.get(RequestHeaders.ACCEPT_LANGUAGE));
            conn.setRequestProperty(RequestHeaders.CONTENT_TYPE, headers.get(RequestHeaders.CONTENT_TYPE));
            conn.setRequestProperty(RequestHeaders.DEVICE_TYPE, headers.get(RequestHeaders.DEVICE_TYPE));
            conn.setRequestProperty(RequestHeaders.INSTALLER_ID, headers.get(RequestHeaders.INSTALLER_ID));
            conn.setRequestProperty(RequestHeaders.X_DATE, headers.get(RequestHeaders.X_DATE));
            conn.setRequestProperty(RequestHeaders.AUTHORIZATION, authStr);
            conn.setRequestProperty(RequestHeaders.ACCESS_TOKEN , headers.get(RequestHeaders.ACCESS_TOKEN));
            conn.setRequestProperty(RequestHeaders.ZUSHI_VERSION, SDK_VERSION_NAME);

            dos = new DataOutputStream(conn.getOutputStream());

            // Each part follows the same framing: boundary line, Content-Disposition line, blank
            // line, value, CRLF.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"document\";" + lineEnd);
            dos.writeBytes(lineEnd);

            // The document JSON is written as UTF-8; content must not be null, or the
            // NullPointerException ends in the general handler.
            dos.write(content.getBytes("UTF-8"));
            dos.writeBytes(lineEnd);

            if(api == API.UPDATE_DOCUMENT) {
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"lastSyncDate\";" + lineEnd);
                dos.writeBytes(lineEnd);

                // Sent as the decimal text of the long, for example 1500 becomes the bytes "1500".
                dos.write(String.valueOf(lastSyncedDate).getBytes());
                dos.writeBytes(lineEnd);
            }

            InkLog.d(TAG, "Upload_ID = " + uploadId);

            // The id is trimmed only after the emptiness check, so a value of "  " passes the
            // check, becomes "" and is still sent as an empty part.
            if(uploadId != null && !uploadId.isEmpty()) {
                uploadId = uploadId.trim();
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadId\";" + lineEnd);
                dos.writeBytes(lineEnd);

                dos.write(uploadId.getBytes("UTF-8"));
                dos.writeBytes(lineEnd);
            }

            if(requestId != null && !requestId.isEmpty()) {
                requestId = requestId.trim();
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"requestId\";" + lineEnd);
                dos.writeBytes(lineEnd);

                dos.write(requestId.getBytes("UTF-8"));
                dos.writeBytes(lineEnd);


            }

            // This part's value is the literal text multipart/form-data.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"content-type\";" + lineEnd);

            dos.writeBytes(lineEnd+"multipart/form-data"+lineEnd);

            // The file part header is always written; when zipFile is null or empty the part
            // simply has no bytes.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"uploadContent\"" + lineEnd);
            dos.writeBytes("Content-Type: multipart/form-data; name= \"file\"" + lineEnd);

            dos.writeBytes(lineEnd);

            // The file is copied 4096 bytes at a time with a flush after each block. For example,
            // a 10000-byte file is written as 4096, 4096 and 1808 bytes.
            if (zipFile != null && zipFile.length() > 0) {

                fis = new FileInputStream(zipFile);

                byte[] buffer = new byte[BUFFER_SIZE];

                int len;
                while ((len = fis.read(buffer)) != -1) {

                    // On interrupt the method returns at once with UNEXPECTED_ERROR and
                    // INTERNAL_ERROR; the finally block still closes the file stream.
                    if(Thread.currentThread().isInterrupted()) {
                        InkLog.e(TAG, "Uploading thread interrupted. Cancelling current upload !!!");
                        responseData.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                        responseData.setData(ZushiResponseMessage.INTERNAL_ERROR);
                        return responseData;
                    }
                    dos.write(buffer, 0, len);
                    dos.flush();
                    // An interrupt arriving during this pause throws InterruptedException, which
                    // the handler below turns into the same cancelled result.
                    Thread.sleep(1);
                }

                dos.writeBytes(lineEnd);
                dos.flush();
            }

            // Closing boundary: CRLF, then the boundary followed by "--", ends the body.
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();

            // The body is closed before getResponseCode so the whole request is sent before the
            // response is read.
            dos.close();

            int status = 0;

            // An "authentication challenge" failure is retried once
            try{
                status = conn.getResponseCode();
                // new InterruptedException() has a null message, so the local catch rethrows it
                // unchanged and it reaches the outer InterruptedException handler.
                if(Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
            }
            catch (Exception ex) {
                if(ex.getMessage() != null && ex.getMessage().contains("authentication challenge")) {
                    InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                    status = conn.getResponseCode();
                } else {
                    throw ex;
                }
            }
            // Same handling as in sendRequest: 200 gives SUCCESS with the body text, and anything
            // else gives FAILURE with the error stream text.
            if(status == HttpURLConnection.HTTP_OK) {

                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                is.close();

                String msg = sb.toString();

                InkLog.sensitive("API RESPOSNE " , "Response of request is\n"+status+":"+msg);

                responseData.setResponseCode(ZushiResponseCode.SUCCESS);
                responseData.setData(msg);

            } else {

                InputStream is = conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                is.close();

                String msg = sb.toString();

                InkLog.sensitive("API RESPOSNE " , "Response of request is\n"+status+":"+msg);

                responseData.setResponseCode(ZushiResponseCode.FAILURE);
                responseData.setData(msg);
            }

        } catch (SocketTimeoutException ex) {

            InkLog.e("API RESPOSNE " , "Connection Timeout !!!!");

            ex.printStackTrace();

            responseData.setResponseCode(ZushiResponseCode.CONNECTION_TIMEOUT);
            responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
            responseData.setException(ex);

        } catch (InterruptedException ex) {
            // A cancelled upload sets no exception on the result and skips the one-second pause
            // used by the general handler.
            InkLog.e(TAG, "Upload thread interrupted. Canceling current upload!!!");
            responseData.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
            responseData.setData(ZushiResponseMessage.INTERNAL_ERROR);
        } catch(Exception ex){
            InkLog.e("API RESPOSNE " , "error occured on connection");
            // The calling thread pauses one second before isOnline is checked; an interrupt during
            // this pause is only printed.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ex.printStackTrace();

            if(!Utilities.isOnline()) {
                responseData.setResponseCode(ZushiResponseCode.CONNECTION_ERROR);
                responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
                responseData.setException(ex);
            } else {
                responseData.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
                responseData.setException(ex);
            }
        } finally {
            // Runs on every path, including the early return after an interrupt, so the file
            // stream is always closed once opened.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseData;
    }

    /**
     * Uploads zipFile to API.CHUNK_UPLOAD as a series of signed multipart requests, each carrying
     * a byte offset, the current uploadId and up to maxChunkSize bytes. After each 200 response
     * the server's upload_id and the new offset are stored in preferences, so a later call can
     * resume by passing those values back. The result is the last response, or the first failure.
     */
    public static AsyncResult sendChunkMultipartRequest(File zipFile , String uploadId , long offSet , Long maxChunkSize){

        if(instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        AsyncResult responseData = new AsyncResult();
        HttpURLConnection conn = null;

        String urlStr =  null;


        DataOutputStream dos = null;
        FileInputStream fis = null;

        try {
            // zipFile must not be null; a missing file throws here and ends in the general
            // handler.
            fis = new FileInputStream(zipFile);

            // Resume a previous upload; if skipping fails, start over with a new upload
            if(offSet > 0) {
                // An exception leaves skip at 0. A result of 0 or less restarts from byte 0 with
                // an empty uploadId, so the first chunk is sent without an uploadId part.
                long skip = 0;

                try{
                    InkLog.w(TAG , "Chunk Upload - Skipping "+offSet+" bytes !!!!");
                    skip = fis.skip(offSet);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(skip <= 0) {
                    InkLog.w(TAG, "Failed to skip bytes. Uploading from the beginning !!!");
                    offSet = 0;
                    uploadId = "";
                } else {
                    InkLog.d(TAG , "Resuming upload from "+offSet+" bytes");
                }

            }

            // One request per chunk of at most maxChunkSize bytes
            while(offSet < zipFile.length()){

                // Checked once per chunk, in addition to the checks inside the read loop and after
                // each response.
                if(Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                // URL, date, headers and signature are rebuilt for every chunk, so each request
                // carries a fresh date and signature.
                urlStr = API.CHUNK_UPLOAD.getUrl();

                URL ipUrl = new URL(urlStr);

                String dateStr = Utilities.getDate();

                LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();

                headers.put(RequestHeaders.ACCEPT_LANGUAGE, getLocale());
                // The token is read again for every chunk.
                headers.put(RequestHeaders.ACCESS_TOKEN, UserDao.getInstance(mContext).getAccessToken());
                headers.put(RequestHeaders.CONTENT_TYPE, "multipart/form-data;"+"boundary="+boundary);
                headers.put(RequestHeaders.DEVICE_TYPE, "Android");
                headers.put(RequestHeaders.INSTALLER_ID, getInstallerId());
                headers.put(RequestHeaders.X_DATE, dateStr);

                String bodyStr = null;

                String sign = Utilities.createSignature(API.CHUNK_UPLOAD, ipUrl, headers, bodyStr);
                String authStr = AUTHORIZATION_HEAD + " " + appKey + ":" + sign;

                InkLog.sensitive(TAG, "Authorization = " + authStr);
                InkLog.i(TAG, RequestHeaders.ZUSHI_VERSION + " = " + SDK_VERSION_NAME);

                conn = (HttpURLConnection) ipUrl.openConnection();
                conn.setDoOutput(true);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod(API.CHUNK_UPLOAD.getMethod());
                conn.setUseCaches(false);
                conn.setRequestProperty(RequestHeaders.ACCEPT_LANGUAGE, headers.get(RequestHeaders.ACCEPT_LANGUAGE));
                conn.setRequestProperty(RequestHeaders.CONTENT_TYPE, headers.get(RequestHeaders.CONTENT_TYPE));
                conn.setRequestProperty(RequestHeaders.DEVICE_TYPE, headers.get(RequestHeaders.DEVICE_TYPE));
                conn.setRequestProperty(RequestHeaders.INSTALLER_ID, headers.get(RequestHeaders.INSTALLER_ID));
                conn.setRequestProperty(RequestHeaders.X_DATE, headers.get(RequestHeaders.X_DATE));
                conn.setRequestProperty(RequestHeaders.AUTHORIZATION, authStr);
                conn.setRequestProperty(RequestHeaders.ACCESS_TOKEN , headers.get(RequestHeaders.ACCESS_TOKEN));
                conn.setRequestProperty(RequestHeaders.ZUSHI_VERSION, SDK_VERSION_NAME);

                dos = new DataOutputStream(conn.getOutputStream());

                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"offset\";" + lineEnd);
                dos.writeBytes(lineEnd);

                // The offset is the file position where this chunk's bytes start, sent as decimal
                // text.
                dos.write(String.valueOf(offSet).getBytes("UTF-8"));
                dos.writeBytes(lineEnd);

                // uploadId is empty on a fresh upload; after the first success it holds the
                // server's upload_id, which every following chunk sends back.
                if(uploadId != null && !uploadId.isEmpty()) {
                    uploadId = uploadId.trim();
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadId\";" + lineEnd);
                    dos.writeBytes(lineEnd);

                    dos.write(uploadId.getBytes("UTF-8"));
                    dos.writeBytes(lineEnd);
                }

                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"content-type\";" + lineEnd);

                dos.writeBytes(lineEnd+"multipart/form-data"+lineEnd);

                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"uploadContent\"" + lineEnd);
                dos.writeBytes("Content-Type: multipart/form-data; name= \"file\"" + lineEnd);

                dos.writeBytes(lineEnd);
                dos.flush();

                byte[] buffer = new byte[BUFFER_SIZE];

                int len;

                // maxChunkSize must not be null because it is unboxed. For example, with
                // maxChunkSize 10000 the loop reads 4096, 4096 and 1808 bytes, leaving chunkBal at
                // 0 and totRead at 10000.
                int chunkBal = maxChunkSize.intValue();
                int totRead =0;
                do {

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    int readSize = chunkBal < BUFFER_SIZE ? chunkBal : BUFFER_SIZE;

                    // At end of file the loop stops early, so the last chunk can be shorter than
                    // maxChunkSize.
                    if ((len = fis.read(buffer, 0, readSize)) == -1) {
                        break;
                    }

                    dos.write(buffer, 0, len);

                    totRead += len;
                    chunkBal -= len;
                } while (chunkBal >= 1);

                InkLog.e(TAG, "Uploading bytes #" + totRead);
                dos.flush();

                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                dos.flush();

                dos.close();

                int status = 0;

                // An "authentication challenge" failure is retried once
                try{
                    // Same interrupt handling as in sendMultipartRequest: the local catch rethrows
                    // the message-less InterruptedException to the outer handler.
                    status = conn.getResponseCode();
                    if(Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                }
                catch (Exception ex) {
                    if(ex.getMessage() != null && ex.getMessage().contains("authentication challenge")) {
                        InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                        status = conn.getResponseCode();
                    } else {
                        throw ex;
                    }
                }
                if(status == HttpURLConnection.HTTP_OK) {

                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    is.close();
                    br.close();

                    String msg = sb.toString();

                    InkLog.sensitive("API RESPOSNE " , "Response of request is\n"+status+":"+msg);

                    responseData.setResponseCode(ZushiResponseCode.SUCCESS);
                    responseData.setData(msg);

                    // A 200 body must be JSON with a string "upload_id". Otherwise the exception
                    // reaches the general handler, which replaces the SUCCESS code just set.
                    JSONObject obj = new JSONObject(msg);

                    uploadId = obj.getString("upload_id");

                    // The offset advances by the bytes actually sent. For a 10000-byte file with
                    // 4000-byte chunks the offsets run 0, 4000, 8000, 10000, and the loop ends
                    // when the offset reaches the file length.
                    offSet += totRead;

                    // Saved after every successful chunk, so these two preferences always describe
                    // the last chunk the server accepted.
                    CloudBasePreference.setPreference("pref_chunk_upload_id" , uploadId);
                    CloudBasePreference.setPreference("pref_chunk_off_set" , offSet);

                } else {

                    InputStream is = conn.getErrorStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    is.close();
                    br.close();

                    String msg = sb.toString();

                    InkLog.sensitive("API RESPOSNE " , "Response of request is\n"+status+":"+msg);

                    responseData.setResponseCode(ZushiResponseCode.FAILURE);
                    responseData.setData(msg);
                    // Any non-200 chunk ends the upload at once; the preferences keep the values
                    // from the last accepted chunk, so a later call can resume from there.
                    return responseData;
                }

                // A short pause between chunks; an interrupt during it throws InterruptedException
                // and cancels the upload.
                Thread.sleep(1);
            }

        }  catch (InterruptedException ex) {
            // Listed first so a cancellation is never reported as a connection error.
            InkLog.e(TAG, "Upload thread interrupted. Canceling current upload!!!");
            responseData.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
            responseData.setData(ZushiResponseMessage.INTERNAL_ERROR);
        } catch (SocketTimeoutException ex) {

            InkLog.e("API RESPOSNE " , "Connection Timeout !!!!");

            ex.printStackTrace();

            responseData.setResponseCode(ZushiResponseCode.CONNECTION_TIMEOUT);
            responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
            responseData.setException(ex);

        } catch(Exception ex){
            InkLog.e("API RESPOSNE " , "error occured on connection");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ex.printStackTrace();

            if(!Utilities.isOnline()) {
                responseData.setResponseCode(ZushiResponseCode.CONNECTION_ERROR);
                responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
                responseData.setException(ex);
            } else {
                responseData.setResponseCode(ZushiResponseCode.UNEXPECTED_ERROR);
                responseData.setData(ZushiResponseMessage.CONNECTION_ERROR);
                responseData.setException(ex);
            }
        } finally {

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseData;
    }

    /**
     * Downloads raw bytes with an unsigned GET that sends no custom headers. It returns the body
     * only for status 200; any other status, a null or "null" URL, or an exception gives null.
     * init is still required.
     */
    public static byte[] sendRequest(String urlString) {
        if(instance == null) {
            throw new IllegalStateException("HttpRequest is not initialized");
        }

        InkLog.i(TAG, "Requesting Data From Remote URL...");
        InkLog.sensitive(TAG, "URL : " + urlString);

        byte[] output = null;

        try {

            // The text "null", in any letter case, is treated the same as a null URL.
            if(urlString != null && !urlString.equalsIgnoreCase("null")) {
                URL ipUrl = new URL(urlString);

                HttpURLConnection conn = (HttpURLConnection) ipUrl.openConnection();
                conn.setDoOutput(false);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);

                int status = 0;

                // An "authentication challenge" failure is retried once
                try {
                    status = conn.getResponseCode();
                } catch(Exception ex) {
                    if(ex.getMessage() != null && ex.getMessage().contains("authentication challenge")) {
                        InkLog.e(TAG, "Authentication challenge exception. Calling getResponseCode again.");
                        status = conn.getResponseCode();
                    } else {
                        throw ex;
                    }
                }

                if(status == HttpURLConnection.HTTP_OK) {
                    // The body is collected in 1024-byte reads into an in-memory buffer, so the
                    // whole response is held in memory.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream is = conn.getInputStream();

                    byte[] b = new byte[1024];
                    int length = -1;

                    while ((length = is.read(b)) != -1) {
                        baos.write(b, 0, length);
                    }

                    output = baos.toByteArray();

                    is.close();
                }
            }
        } catch (Exception ex) {
            InkLog.e("API RESPOSNE " , "error occured on connection\n");

            ex.printStackTrace();
        }

        return output;
    }

    /**
     * Returns the id stored under "edinburgh-installer-id". If it is missing or the read fails, a
     * new id is created and stored, so later calls return the same id once the store succeeds. If
     * storing fails, a different id is created on every call.
     */
    private static String getInstallerId() {
        String id = "";
        try {
            // The preference store is bound to the CloudInkSpace context before each read.
            CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());

            id = CloudBasePreference.getPreference("edinburgh-installer-id");

            if(id != null && id.length() > 0) {
                return id;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        id = createInstallerId();

        if(id != null && id.length() > 0) {
            try {
                CloudBasePreference.setPreference("edinburgh-installer-id" , id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return id;
    }

    /**
     * Hashes the current time in milliseconds, a random four-digit number and appKey. range is
     * 9999 - 1000 + 1 = 9000, so nextInt gives 0 to 8999 and adding min gives 1000 to 9999.
     */
    private static String createInstallerId() {
        String timeStr = 	"" + System.currentTimeMillis();
        Random random = new Random();
        int max = 9999;
        int min = 1000;

        int range = max - min+1;
        int randumNum = random.nextInt(range) + min ;
        String randumStr = "" + randumNum;
        String signKey = MD5(timeStr + randumStr + appKey);
        return signKey;
    }

    /**
     * Returns null if hashing throws; getInstallerId then stores nothing and returns null.
     */
    private static String MD5(String in) {
        MessageDigest digest;
        String hashedValue = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // The ASCII charset replaces characters it cannot encode with '?', so such characters
            // all hash the same way.
            byte[] data = digest.digest(in.getBytes("ASCII"));
            hashedValue = toHex(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashedValue;
    }

    /**
     * Two lowercase hex digits per byte. Formatter adds 256 to negative bytes, so -1 becomes "ff",
     * and a 16-byte MD5 digest becomes 32 characters.
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();

        for (byte aData : data) {
            sb.append(String.format("%02x", aData));
        }

        return sb.toString();
    }


    /**
     * Maps the default Locale's text by substring tests in a fixed order; the first match wins and
     * anything unmatched gives "en". For example, "fr_CA" gives "fr" and "zh_TW" gives "zht". The
     * tests are case-sensitive, so a region such as "IT" does not match "it".
     */
    public static String getLocale(){
        String lc = "en";
        String sLocale = Locale.getDefault().toString();
        InkLog.i(TAG, "Locale = "+sLocale);
        if(sLocale.contains("ja"))
            lc = "ja";
        else if(sLocale.contains("ru"))
            lc = "ru";
        else if(sLocale.contains("de"))
            lc = "de";
        else if(sLocale.contains("es"))
            lc = "es";
        else if(sLocale.contains("fr"))
            lc = "fr";
        else if(sLocale.contains("ko"))
            lc = "ko";
        else if(sLocale.contains("zh_TW"))
            lc = "zht";
        else if(sLocale.contains("zh_CN"))
            lc = "zhs";
        else if(sLocale.contains("nl"))
            lc = "nl";
        else if(sLocale.contains("pt"))
            lc = "pt";
        else if(sLocale.contains("pl"))
            lc = "pl";
        else if(sLocale.contains("it"))
            lc = "it";
        else
            lc = "en";
        return lc;
    }

    /**
     * Holds the same short codes that getLocale can return.
     */
    public class Language {
        public static final String ENGLISH = "en";
        public static final String JAPAN = "ja";
        public static final String RUSSIA = "ru";
        public static final String GERMANY = "de";
        public static final String SPAIN = "es";
        public static final String FRANCE = "fr";
        public static final String KOREA = "ko";
        public static final String CHINA_TRADNL = "zht";
        public static final String CHINA_SIMPLFD = "zhs";
        public static final String NETHERLANDS = "nl";
        public static final String PORTUGUESE = "pt";
        public static final String POLAND = "pl";
        public static final String ITALIAN = "it";
    }

    /**
     * SUCCESS and FAILURE equal HTTP 200 and 401, and FAILURE is set for every non-200 status. Of
     * the other codes, the send methods here set only CONNECTION_ERROR, CONNECTION_TIMEOUT and
     * UNEXPECTED_ERROR.
     */
    public static final class ZushiResponseCode {
        public static final int SUCCESS 			        = 200;
        public static final int FAILURE 				    = 401;

        // Error codes

        public static final int DOCUMENT_NOT_FOUND          = 4000;
        public static final int CONNECTION_ERROR 	        = 1000;
        public static final int PARSE_ERROR 			    = 1001;
        public static final int NO_CONTENT 				    = 1002;
        public static final int CONNECTION_TIMEOUT 	        = 1003;
        public static final int SESSION_EXPIRED             = 1004;
        public static final int UNEXPECTED_ERROR            = 1005;
        public static final int INTERNAL_ERROR              = 701;
        public static final int BEIJING_SERVICE_ERROR       = 1291;
        public static final int NOTEHUB_SERVICE_ERROR       = 2000;


        public static final int NO_PERMISSION_TO_DELETE_DOCUMENT = 4014;
    }


    /**
     * CONNECTION_ERROR and SERVICE_DISABLED read string resources through mContext when this class
     * first loads. The CONNECTION_ERROR text is also used for timeouts and unexpected errors.
     */
    public static final class ZushiResponseMessage {
        public static final String INTERNAL_ERROR        = "An internal error has occured. Please try again later";
        public static final String CONNECTION_ERROR      = ""+mContext.getString(R.string.NoNetworkConnection);
        public static final String SERVICE_DISABLED 	 = ""+mContext.getString(R.string.ServiceIsDisabled);
    }

    /**
     * Each name serves both as a key in the signed header map and as the HTTP header name, so a
     * change here affects the signature and the request alike.
     */
    public final static class RequestHeaders {
        public static String X_DATE 		    = "X-Date";
        public static String AUTHORIZATION 	    = "Authorization";
        public static String DEVICE_TYPE	    = "Device-Type";
        public static String ACCEPT_LANGUAGE    = "Accept-Language";
        public static String CONTENT_TYPE       = "Content-Type";
        public static String ACCESS_TOKEN 	    = "Access-Token";
        public static String INSTALLER_ID 	    = "Installer-Id";
        public static String ZUSHI_VERSION 		= "Zushi-Version";
    }

    /**
     * In milliseconds, 30 s. It is used as the connect timeout and as the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * Sent in the Zushi-Version header of every signed request and logged with it.
     */
    public static String SDK_VERSION_NAME      = "1.2.1";

}
