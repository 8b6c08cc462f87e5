/*
 * Fetches the device list address from the cloud, opens it in a viewing app, and reports the
 * outcome to a caller-supplied CloudResponseHandler. The static entry builds an instance and
 * restarts loader 200, whose background work calls RequestManager.deviceList. onLoadFinished turns
 * the AsyncResult into either a redirect URL or a CloudError code and message, then posts message
 * 2 or 1 to the instance's Handler. That Handler opens the URL and reports success, or clears the
 * local session for codes 69 and 5001 and reports failure.
 */
package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renreria.zushi.R;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.helpers.CloudResponseHandler;

import org.json.JSONObject;

/**
 * Requests the device list page from the cloud and opens the returned URL.
 */
public class DeviceList {

    public static final String TAG = "Zushi - DeviceList";
    /**
     * Receives onSuccess with the string "200" after the URL is opened, or onFailure with
     * zushiError.
     */
    private CloudResponseHandler<String> zushiHandler;
    /**
     * Held as a Context but cast to Activity for the LoaderManager, so it must be an Activity,
     * which the static entry guarantees.
     */
    private Context mActivity;
    /**
     * Written by onLoadFinished just before message 1 is posted, and read when the handler
     * processes that message.
     */
    private CloudError zushiError;

    public static void deviceList(CloudResponseHandler<String> handler, Activity activity) {
        DeviceList deviceList = new DeviceList();
        deviceList.zushiHandler = handler;
        deviceList.mActivity = activity;
        deviceList.deviceList();
    }

    /**
     * restartLoader starts a fresh request on every call instead of handing back an earlier result
     * for id 200. zushiHandler and mActivity must be set before this runs.
     */
    public void deviceList() {
        ((Activity) mActivity).getLoaderManager().restartLoader(200, null, deviceListCallbacks);
    }

    LoaderManager.LoaderCallbacks<AsyncResult> deviceListCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

        @Override
        public Loader<AsyncResult> onCreateLoader(int id, Bundle args) {

            AsyncTaskLoader<AsyncResult> loader = new AsyncTaskLoader<AsyncResult>(
                    mActivity) {
                @Override
                public AsyncResult loadInBackground() {
                    AsyncResult asyncResult = RequestManager.deviceList();
                    return asyncResult;
                }
            };
            // AsyncTaskLoader does not start loading by itself, so without forceLoad
            // loadInBackground would never run.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult data) {
            // A null result keeps code 604 and the unknown-error message. For 200, if parsing
            // throws or gives no URL, it falls through to the failure path with the default message.
            AsyncResult response = data;
            zushiError = new CloudError();
            // 604: unexpected error
            int responseCode = 604;
            String message = mActivity.getString(R.string.UnknownErrorMsg);
            if (response != null) {
                // Codes not handled below keep their raw value: a 500 whose body has no recognised
                // status is reported as 500 with the unknown-error message.
                responseCode = response.getResponseCode();
                if (responseCode == 200) {
                    try {
                        // parseRedirectUrl catches its own JSON errors and returns "" when the
                        // body is not JSON or lacks redirectUrl, so the length check alone decides
                        // success.
                        String url = parseRedirectUrl(response.getData());
                        if (url.length() > 0) {
                            // Message 2 carries the URL as obj, and the return skips the failure
                            // path below.
                            Message msg = handler.obtainMessage(2, url);
                            handler.sendMessage(msg);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (responseCode == 1000) {
                    // No network connection, reported as 601
                    message = mActivity.getString(R.string.NoNetworkConnection);
                    responseCode = 601;
                } else if (responseCode == 1005 || responseCode == 1003) {
                    message = mActivity.getString(R.string.UnknownErrorMsg);
                    responseCode = 604;
                } else {
                    String sResponseMsg = response.getData();
                    if (sResponseMsg != null && sResponseMsg.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(sResponseMsg);
                            // The "unknown" default lets the comparisons below run when the body
                            // has no status key.
                            String status = "unknown";
                            if (jsonObject.has("status")) {
                                status = jsonObject.getString("status");
                            }

                            if (status.equals("1295")) {
                                // Application blocked
                                message = mActivity.getString(R.string.ApplicationHasBeenBlocked);
                                responseCode = 69;
                            } else if (API.isBeijingLogoutStatus(status)) {
                                message = mActivity.getString(R.string.user_session_expired);
                                responseCode = 5001;
                            } else if (status.equals("1296") || status.equals("1206")) {
                                // If the body has no message key, getString throws before
                                // responseCode is set, so the raw code and default message are
                                // kept. For example, status 1296 with no message is reported with
                                // the raw code.
                                message = jsonObject.getString("message");
                                responseCode = 300;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            zushiError.setMessage(message);
            zushiError.setErrorCode(responseCode);
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onLoaderReset(Loader<AsyncResult> arg0) {
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // Blocked application or expired session: drop the local session
                if (zushiError.getErrorCode() == 69
                        || zushiError.getErrorCode() == 5001) {
                    try {
                        Logout.removeCurrentSession();
                    } catch (Exception cloudError) {
                        cloudError.printStackTrace();
                    }
                }
                zushiHandler.onFailure(zushiError);
            } else  if(message.what==2){
                String url = (String)message.obj;
                Intent deviceList = new Intent();
                deviceList.setAction(Intent.ACTION_VIEW);
                // ACTION_VIEW with the parsed URI lets the system choose an app that handles its
                // scheme, such as a browser for an https address.
                deviceList.setData(Uri.parse(url));

                mActivity.startActivity( deviceList);
                // Success is reported once startActivity returns, with the string "200" rather
                // than the URL.
                zushiHandler.onSuccess(String.valueOf(200));
            }
        }

    };
    /**
     * Returns the redirectUrl value of a JSON body, or "" when the key is missing or the body
     * cannot be parsed.
     */
    private String parseRedirectUrl(String responseData) throws Exception {
        String redirectURL = "";
        try {
            JSONObject jsonResponse = new JSONObject(responseData);
            redirectURL = jsonResponse.optString("redirectUrl","");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return redirectURL;
    }
}
