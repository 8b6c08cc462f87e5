/*
 * Periodically pulls document changes from the cloud on a background thread. A main-looper Handler
 * delivers a delayed message that calls sync(), which skips the run while uploads or document
 * deletions are still pending and otherwise starts a worker thread that takes the global sync lock
 * shared with UploadSyncManager. The worker pages through server responses in startDownloadSync()
 * until no next page remains, then queues the next run after the user's sync interval. The
 * isDownloadInProgress flag stops sync() from starting a second worker while one is running, and
 * stopSync() drops queued runs.
 */
package com.renreria.zushi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;

public class DownloadSyncManager {

    /**
     * Identifies a scheduled sync message; reScheduleDownloadSync removes earlier ones before
     * queuing, so at most one run waits in the Handler.
     */
    private static final int WHAT_DOWNLOAD_SYNC = 1;
    private static final String TAG = "DownloadSyncManager";

    private static DownloadSyncManager mSyncManager;
    /**
     * Volatile because the worker thread clears it in its finally block while sync() reads it on
     * the calling thread.
     */
    private volatile boolean isDownloadInProgress = false;
    /**
     * Bound to the main looper, so scheduled sync() calls run on the main thread, which only does
     * the quick checks before handing off to a worker.
     */
    private Handler mDownloadSyncScheduler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DOWNLOAD_SYNC:
                    sync();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private DownloadSyncManager() {

    }

    public static DownloadSyncManager getInstance() {
        if (mSyncManager == null) {
            mSyncManager = new DownloadSyncManager();
        }
        return mSyncManager;
    }

    /**
     * Synchronized so the in-progress check and the flag set below cannot interleave between two
     * callers; a call made during a running sync just returns, leaving rescheduling to that
     * worker.
     */
    public synchronized void sync() {

        if (isDownloadInProgress)
            return;

        //Mainly used to check the user pending uploads before going for Download Sync.
        if (MiscDao.getInstance().isPendingRequestsAvailable()) {
            InkLog.i(TAG, "User has pending uploads. Canceling current Download Sync & Re-scheduling");
            reScheduleDownloadSync();
            return;
        } else {
            try {
                //Checks for documents which are still waiting to be deleted.
                int documentCount = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDeleteDocumentCount();
                if (documentCount > 0) {
                    InkLog.i(TAG, "User has pending delete documents. Canceling current Download Sync & Re-scheduling");
                    reScheduleDownloadSync();
                    return;
                }
            } catch (CloudError cloudError) {
                InkLog.printStackTrace(cloudError);
                reScheduleDownloadSync();
                return;
            }
        }

        // Set before the thread starts so later sync() calls return early; only the worker's
        // finally block clears it.
        isDownloadInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                InkLog.i(TAG, "Sync Lock : Waiting for Download Sync");

                // Blocks until upload sync releases the shared lock, so downloads and uploads
                // never run at the same time.
                synchronized (UploadSyncManager.GLOBAL_SYNC_LOCK) {

                    try {

                        InkLog.i(TAG, "Sync Lock : Processing Download Sync");

                        // Returning here still clears the flag in finally but queues no next run,
                        // so syncing resumes only when sync() is called again.
                        boolean authToken = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
                        if (!authToken) {
                            return;
                        }

                        // Checked again because uploads may have been queued while this thread
                        // waited for the lock.
                        if (MiscDao.getInstance().isPendingRequestsAvailable()) {
                            InkLog.i(TAG, "User has pending uploads. Canceling current Download Sync & Re-scheduling");
                            reScheduleDownloadSync();
                        } else {
                            // A false result (auto sync off, invalid session, update required,
                            // user changed) leaves nothing scheduled.
                            if (startDownloadSync())
                                reScheduleDownloadSync();
                        }
                    } catch (Exception e) {
                        // Errors rethrown by startDownloadSync end up here and drop any queued
                        // run, so periodic sync stops until something calls sync() or
                        // reScheduleDownloadSync().
                        InkLog.printStackTrace(e);
                        mDownloadSyncScheduler.removeMessages(WHAT_DOWNLOAD_SYNC);
                    } finally {
                        isDownloadInProgress = false;
                    }
                }
            }
        }, "Cloud-DownloadSync").start();
    }

    /**
     * Returns true when all pages are processed or when a non-fatal error was swallowed, false
     * when syncing should stop, and throws the fatal CloudErrors listed in the catch block.
     */
    private boolean startDownloadSync() throws CloudError {

        boolean isWifiSyncEnabled;
        String userId;
        String prevSuccessfulSyncDate;

        try {

            // Settings are reread on every pass, so turning auto sync off or losing the session
            // ends the loop before the next page is requested.
            while (true) {

                boolean autoSyncStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                        getDownloadSyncStatus() == 1 ? true : false;

                if (autoSyncStatus) {
                    if (isInvalidUserSession() || UploadSyncManager.isVersionUpdateRequired())
                        return false;
                } else {
                    return false;
                }

                isWifiSyncEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .getWifiSyncStatus() == 1 ? true : false;

                userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

                InkLog.i(TAG, "Starting download Sync");

                prevSuccessfulSyncDate = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUpdateDate();

                // Sending Sync started notification to application.
                NotificationManager.getInstance().sendDownloadSyncStartedNotification();

                //Checks the network connection.
                if (!Utilities.isOnline()) {
                    // With wifi-only sync enabled the failure is reported as missing wifi,
                    // otherwise as no network; both are fatal below, so no retry is scheduled.
                    throw isWifiSyncEnabled ? CloudError.WIFI_NOT_AVAILABLE : CloudError.NO_NETWORK_ERROR;
                }

                AsyncResult asyncResult = RequestManager.syncDocuments(prevSuccessfulSyncDate);
                //Checks the user session before process the download sync response
                if (isInvalidUserSession())
                    return false;
                //Checks the userid for any changes.
                String newUserId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
                // If another user signed in during the request, the response is discarded rather
                // than stored under the new user.
                if (!userId.equalsIgnoreCase(newUserId))
                    return false;

                // Keeps syncing while the server reports a next page.
                boolean hasNextPage = ParseDownloadSyncResponse.processDocumentDownloadResponse(asyncResult.getResponseCode(),
                        asyncResult.getData(), userId);

                if (!hasNextPage)
                    break;
            }

        } catch (Exception e) {
            InkLog.printStackTrace(e);
            InkLog.e(TAG, "Download sync Failed !!!!");
            if (e instanceof CloudError) {
                CloudError cloudError = (CloudError) e;
                // Every error except code 150 sends a failure notification to the app.
                if (cloudError.getErrorCode() != 150) {
                    NotificationManager.getInstance().sendDownloadSyncFailedNotification(cloudError);
                }
                // Only these errors propagate; any other error falls through to return true, so
                // the caller reschedules as after a successful sync.
                if (cloudError.getErrorCode() == CloudError.UN_AUTHORIZED_ACCESS.getErrorCode()
                        || cloudError.getErrorCode() == CloudError.APPLICATION_BLOCKED.getErrorCode()
                        || cloudError.getErrorCode() == CloudError.USER_SERVICE_DISABLED.getErrorCode()
                        || cloudError.getErrorCode() == CloudError.SERVICE_DISABLED.getErrorCode()
                        || cloudError.getErrorCode() == CloudError.NO_NETWORK_ERROR.getErrorCode()
                        || cloudError.getErrorCode() == CloudError.WIFI_NOT_AVAILABLE.getErrorCode()
                        || cloudError.getErrorCode() == CloudError.VERSION_UPDATE_REQUIRED.getErrorCode()) {
                    throw cloudError;
                }
            }
        }
        return true;

    }

    /**
     * The session is invalid if the user is not authenticated or if either stored status string is
     * anything other than "1"; for example, a service status of "0" makes it invalid even for an
     * authenticated user.
     */
    public boolean isInvalidUserSession() throws CloudError {
        boolean isServiceStatusEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus()
                .equals(String.valueOf(1));
        boolean isUserStatusEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus()
                .equals(String.valueOf(1));
        boolean isAuthorized = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
        return !isAuthorized || !isServiceStatusEnabled || !isUserStatusEnabled;
    }

    /**
     * Only removes queued runs; a worker thread already running keeps going and may reschedule
     * itself when it finishes.
     */
    public void stopSync() {
        mDownloadSyncScheduler.removeMessages(WHAT_DOWNLOAD_SYNC);
        InkLog.i(TAG, "Cancelled all pending download sync requests");
    }

    /**
     * The interval is stored in seconds and multiplied by 1000 for the delay, so 300 queues the
     * next sync() after 300000 ms, replacing any run already waiting. If reading the interval
     * fails, the error is logged and nothing is queued.
     */
    public void reScheduleDownloadSync() {
        try {
            int syncInterval = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getSyncInterval();
            InkLog.i(TAG, "Scheduled next download sync after " + syncInterval + " seconds");
            mDownloadSyncScheduler.removeMessages(WHAT_DOWNLOAD_SYNC);
            mDownloadSyncScheduler.sendEmptyMessageDelayed(WHAT_DOWNLOAD_SYNC, syncInterval * 1000);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Callback carrying the integer ids of updated and deleted documents and pages from a
     * completed download sync.
     */
    public interface DownloadSyncCompletedListener {

        void onDownloadSyncCompleted(ArrayList<Integer> updatedDocuments,
                                     ArrayList<Integer> deletedDocuments,
                                     ArrayList<Integer> updatedPages,
                                     ArrayList<Integer> deletedPages);

    }

}
