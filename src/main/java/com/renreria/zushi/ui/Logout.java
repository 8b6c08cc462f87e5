package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class handles the logout API. Logout will communicate with the cloud backend
 * and notify the user about the status of Logout.
 */
public class Logout {

    private CloudResponseHandler<String> zushiHandler;
    private Context mActivity;
    private CloudError mLogoutError;
    /**
     * Static, so it is shared by all Logout instances. Listeners fire once, on a full data
     * removal, and the list is then emptied, so they must be registered again for a later logout.
     */
    private static ArrayList<LogoutCompleteListener> mLogoutCompleteListeners = new ArrayList<LogoutCompleteListener>();

    /**
     * Logout interface for listening logout complete action
     */
    public interface LogoutCompleteListener {
        void onLogoutComplete();
    }

    /**
     * Used to logout current signed in user. In order to get the status of
     * logout operation developer needs to implement CloudResponseHandler
     *
     * @param handler  Implementation of CloudResponseHandler.
     * @param activity Activity context
     */
    public static void logout(CloudResponseHandler<String> handler, Activity activity) {
        Logout logout = new Logout();
        logout.zushiHandler = handler;
        logout.mActivity = activity;
        logout.logout();
    }

    /**
     * Logs out the signed in user; without an access token only the local session is cleared.
     */
    public void logout() {
        try {
            String apiToken = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAccessToken();
            if (apiToken != null && apiToken.length() > 0) {
                //Check if pending requests are available
                boolean hasAnyPendingRequestIds = MiscDao.getInstance().isPendingRequestsAvailable();

                // If there is any pending upload request, first get the uploadRequestId status then logout.
                if (hasAnyPendingRequestIds) {
                    // Only one pending request id is read and queried before logging out.
                    String requestId = MiscDao.getInstance().getPendingRequestId();
                    CancelPendingUploadAsync mCancelPendingUploadAsync = new CancelPendingUploadAsync(requestId);
                    mCancelPendingUploadAsync.execute();
                } else {
                    ((Activity) mActivity).getLoaderManager().restartLoader(100, null, logoutCallbacks);
                }
            }
            else {
                removeCurrentSession(false);
                zushiHandler.onSuccess(String.valueOf(200));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Queries the status of the pending upload request, then starts the logout request.
     */
    public class CancelPendingUploadAsync extends AsyncTask<Void, Void, AsyncResult> {

        private String requestId;

        public CancelPendingUploadAsync(String requestId) {
            this.requestId = requestId;
        }


        @Override
        protected AsyncResult doInBackground(Void... params) {
            // Get upload request id status
            AsyncResult asyncResult = RequestManager.getRequestIdStatus(requestId);
            return asyncResult;
        }

        @Override
        protected void onPostExecute(AsyncResult asyncResult) {
            super.onPostExecute(asyncResult);
            ((Activity) mActivity).getLoaderManager().restartLoader(100, null, logoutCallbacks);
        }
    }

    LoaderManager.LoaderCallbacks<AsyncResult> logoutCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

        @Override
        public Loader<AsyncResult> onCreateLoader(int id, Bundle args) {

            AsyncTaskLoader<AsyncResult> loader = new AsyncTaskLoader<AsyncResult>(
                    mActivity) {
                @Override
                public AsyncResult loadInBackground() {
                    AsyncResult asyncResult = RequestManager.logout();
                    return asyncResult;
                }
            };
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult data) {
            if (data != null) {
                int responseCode = data.getResponseCode();
                String sResponseMsg = data.getData();
                // The error is built before branching so the failure message (2) has it; on 200 it
                // goes unused.
                mLogoutError = Utilities.generateCloudError(responseCode, sResponseMsg);

                if (responseCode == 200) {
                    mHandler.sendEmptyMessage(1);
                } else if (responseCode == 1000 || responseCode == 1005
                        || responseCode == 1003) {
                    mHandler.sendEmptyMessage(2);
                } else {
                    if (sResponseMsg != null && sResponseMsg.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(sResponseMsg);
                            String status = "unknown";
                            if (jsonObject.has("status")) {
                                status = jsonObject.getString("status");
                            }

                            // The session is already gone on the server: treat as a successful logout
                            if (API.isBeijingLogoutStatus(status)) {
                                mHandler.sendEmptyMessage(1);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when the body is empty, is not JSON, or has a status that isn't a
                    // logout status.
                    mHandler.sendEmptyMessage(2);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncResult> arg0) {
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                try {
                    // Even if local removal throws, the logout is still reported as successful.
                    removeCurrentSession(false);
                } catch (Exception ex) {
                    InkLog.printStackTrace(ex);
                }
                zushiHandler.onSuccess(String.valueOf(200));
            } else if (message.what == 2) {
                if (mLogoutError == null) {
                    // Falls back when no error was generated.
                    mLogoutError = CloudError.UNEXPECTED_ERROR;
                }
                zushiHandler.onFailure(mLogoutError);
            }
        }
    };

    /**
     * Removes the current session after it has expired.
     *
     * @throws Exception
     */
    public static void removeCurrentSession() throws Exception {
        removeCurrentSession(true);
    }

    /**
     * Removes current session from local device.
     *
     * @param isSessionExpired If true only the current user's session is removed,
     *                         otherwise all local user data is cleared
     * @throws Exception
     */
    public static void removeCurrentSession(boolean isSessionExpired) throws Exception {
        Context context = CloudInkSpace.getCloudInkSpaceContext();
        UploadSyncManager mSyncManager = UploadSyncManager.getInstance(context);
        mSyncManager.clearUploadQueue();

        // Stop the DownSync
        boolean isDownloadSyncEnabled = UserDao.getInstance(
                CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1
                ? true
                : false;
        if (isDownloadSyncEnabled) {
            DownloadSyncManager mDownloadSyncManager = DownloadSyncManager.getInstance();
            mDownloadSyncManager.stopSync();
        }

        if (isSessionExpired) {
            // Remove only the current user session and keep the local DB data
            UserDao.getInstance(context).removeSessionOfCurrentUser();
        } else {
            // userId must be read before UserDao.logout clears user info.
            String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
            // Clear local user data
            CacheFile.clearUserArea(userId);

            // Clear the uploadRequestId stored in local DB
            MiscDao.getInstance().deletePendingRequests();

            // Clear notification data from local DB
            NotificationDao.getInstance(context).deleteAllNotifications();

            // Clear user info from local DB
            UserDao.getInstance(context).logout();

            // Delete all documents from local DB
            DocumentDao.getInstance(context).deleteAllDocuments();

            // Clear user's preferences
            CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
            CloudBasePreference.clearPreference();
            // The preference is written again after clearPreference, so it survives logout as
            // true.
            CloudBasePreference.setPreference("is-registration-shown", true);

            //If current session is removed, then reset the UpdateRequired
            UploadSyncManager.resetVersionUpdateRequired();

            // Listeners run only after all local data is gone; the list is emptied first, so a
            // listener may register again for the next logout.
            ArrayList<LogoutCompleteListener> listeners = new ArrayList<LogoutCompleteListener>(mLogoutCompleteListeners);
            mLogoutCompleteListeners.clear();
            for (LogoutCompleteListener listener : listeners) {
                listener.onLogoutComplete();
            }
        }
    }

    /**
     * Clears the given user's local data and notifies listeners. Unlike a full removal, it does
     * not clear the upload queue, stop download sync or call UserDao.logout.
     */
    public static void clearLastLoggedUserData(String userId) throws Exception {
        Context context = CloudInkSpace.getCloudInkSpaceContext();

        // Clear local user data
        CacheFile.clearUserArea(userId);

        // Clear the uploadRequestId stored in local DB
        MiscDao.getInstance().deletePendingRequests();

        // Clear notification data from local DB
        NotificationDao.getInstance(context).deleteAllNotifications();

        // Delete all documents from local DB
        DocumentDao.getInstance(context).deleteAllDocuments();

        // Clear user's preferences
        CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
        CloudBasePreference.clearPreference();
        CloudBasePreference.setPreference("is-registration-shown", true);

        //If current session is removed, then reset the UpdateRequired
        UploadSyncManager.resetVersionUpdateRequired();

        ArrayList<LogoutCompleteListener> listeners = new ArrayList<LogoutCompleteListener>(mLogoutCompleteListeners);
        mLogoutCompleteListeners.clear();
        for (LogoutCompleteListener listener : listeners) {
            listener.onLogoutComplete();
        }
    }

    /*
    * Add logout complete listener.
    */
    public static void setLogoutCompleteListener(LogoutCompleteListener mListener) {
        // Duplicates are not checked; a listener added twice is called twice.
        mLogoutCompleteListeners.add(mListener);
    }

}
