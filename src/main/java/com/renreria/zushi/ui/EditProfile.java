/*
 * Asks the cloud for an edit-profile address, opens it with an ACTION_VIEW intent, and reports the
 * result to the caller's CloudResponseHandler. editProfile(handler, activity) creates a fresh
 * instance and restarts loader 100, which calls RequestManager.editProfile off the main thread.
 * onLoadFinished maps the response to a URL or to a CloudError, then posts message 2 or 1 to the
 * instance's Handler. That Handler launches the URL or reports the error, and it drops the local
 * session first when the code is 69 or 5001.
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
 * Requests the edit profile page from the cloud and opens the returned URL.
 */
public class EditProfile {

    public static final String TAG = "Zushi - EditProfile";
    /**
     * Callback that gets either the string "200" on success or the zushiError object on failure.
     */
    private CloudResponseHandler<String> zushiHandler;
    private Context mActivity;
    /**
     * Set only on the failure path, before message 1 is posted, so handleMessage never reads a
     * stale value for the current result.
     */
    private CloudError zushiError;

    /**
     * Each call gets its own instance, so callbacks and errors from separate calls are kept apart.
     */
    public static void editProfile(CloudResponseHandler<String> handler, Activity activity) {
        EditProfile editProfile = new EditProfile();
        editProfile.zushiHandler = handler;
        editProfile.mActivity = activity;
        editProfile.editProfile();
    }

   
    /**
     * Restarting loader 100 makes each call issue a new request rather than reuse an earlier
     * result. The cast means mActivity must already hold an Activity.
     */
    public void editProfile() {
        ((Activity) mActivity).getLoaderManager().restartLoader(100, null, editProfileCallbacks);
    }

    LoaderManager.LoaderCallbacks<AsyncResult> editProfileCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

        @Override
        public Loader<AsyncResult> onCreateLoader(int id, Bundle args) {

            AsyncTaskLoader<AsyncResult> loader = new AsyncTaskLoader<AsyncResult>(
                    mActivity) {
                @Override
                public AsyncResult loadInBackground() {
                    AsyncResult asyncResult = RequestManager.editProfile();
                    return asyncResult;
                }
            };
            // Without forceLoad the AsyncTaskLoader would stay idle and never call
            // loadInBackground.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult data) {
            AsyncResult response = data;
            zushiError = new CloudError();
            // 604: unexpected error
            int responseCode = 604;
            String message = mActivity.getString(R.string.UnknownErrorMsg);
            if (response != null) {
                // The raw code replaces 604. It is kept for codes the branches below do not map;
                // for example, a 403 with an unrecognised status stays 403 with the unknown-error
                // message.
                responseCode = response.getResponseCode();
                if (responseCode == 200) {
                    try {
                        // An unparseable body or a missing redirectUrl yields "", which falls
                        // through to the failure path with the default message.
                        String url = parseEditProfileResponse(response.getData());
                        if (url.length() > 0) {
                            // The URL travels to the Handler as obj of message 2, and returning
                            // here bypasses the error reporting below.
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
                            // A missing status key leaves "unknown", which matches none of the
                            // checks below, so the earlier code and message stand.
                            String status = "unknown";
                            if (jsonObject.has("status")) {
                                status = jsonObject.getString("status");
                            }

                            // For example, a body of {"status":"1295"} becomes code 69 with the
                            // blocked message, and the Handler then removes the session.
                            if (status.equals("1295")) {
                                // Application blocked
                                message = mActivity.getString(R.string.ApplicationHasBeenBlocked);
                                responseCode = 69;
                            } else if (API.isBeijingLogoutStatus(status)) {
                                message = mActivity.getString(R.string.user_session_expired);
                                responseCode = 5001;
                            } else if (status.equals("1296") || status.equals("1206")) {
                                // The server's own text is shown for these statuses; a missing
                                // message key throws, so the code stays unchanged.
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
                Intent profileEdit = new Intent();
                profileEdit.setAction(Intent.ACTION_VIEW);
                profileEdit.setData(Uri.parse(url));

                mActivity.startActivity( profileEdit);
                // The success value is the string "200", not the opened URL.
                zushiHandler.onSuccess(String.valueOf(200));
            }
        }
    };
    /**
     * Swallows JSON errors and returns "" for a body without a redirectUrl key, so callers only
     * need to check the length.
     */
    private String parseEditProfileResponse(String responseData) throws Exception {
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
