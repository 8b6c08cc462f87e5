/*
 * Uploads local documents, pages and elements that have pending edits to the cloud service, one
 * queued item at a time on a worker thread. Enqueue methods append a SyncItem and start the worker
 * when the queue was empty. startSync then calls sync() under GLOBAL_SYNC_LOCK until the queue
 * drains or a network, version or session check clears it. For each item, a generate*SyncJson
 * method builds the request JSON, zips attachments into a ProcessedData, clears edit flags and
 * records them in mRevertEditStatusJson. Requests are stored in processed_data and as pending
 * request ids, so an interrupted upload is later resolved or its flags restored.
 */
package com.renreria.zushi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renreria.zushi.InkSpaceFileManager.SyncStatus;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.ui.Logout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the upload queue and worker thread. It registers itself as the logout
 * listener so a logout can interrupt the worker and drop the instance.
 */
public class UploadSyncManager implements Logout.LogoutCompleteListener {
  private static final String TAG = "UploadSyncManager";
  /**
   * Compared with retryCount in sync(). With 0, the test retryCount < 0 never holds, so a failed
   * item leaves the queue on its first failure and retryCount stays 0.
   */
  private static final short MAX_RETRY_COUNT = 0;

  public static boolean globalSyncStatus = false;
  /**
   * The worker holds this lock for the whole of each sync() pass. It is public and static, so any
   * code that holds it keeps the next upload pass waiting.
   */
  public static final Object GLOBAL_SYNC_LOCK = new Object();
  /**
   * Held while edit-status columns are written and while upload or delete responses are parsed, so
   * those writes do not interleave with other holders of the lock.
   */
  public static final Object GLOBAL_EDIT_LOCK = new Object();
  /**
   * Built lazily by getInstance and set back to null by onLogoutComplete, so the first call after
   * a logout creates a new instance with a fresh queue.
   */
  private static UploadSyncManager mSyncManager;
  private Context mContext;
  /**
   * The most recently started worker. A new thread is assigned each time an enqueue call finds the
   * queue was empty. onLogoutComplete interrupts this thread.
   */
  private Thread mUploaderThread = null;
  private short retryCount = 0;
  /**
   * The queue head while sync() processes it, otherwise null. startSync only runs its loop when
   * this is null. processAnyPendingUploads uses it to skip the stored row of the item in progress.
   * removeNextOccurrences uses its timestamp.
   */
  private SyncItem currentSyncItem = null;
  /**
   * Also serves as the monitor for enqueueing, so adding an item and the empty-queue check that
   * starts a worker happen atomically.
   */
  private SyncQueue syncItemQueue = new SyncQueue();
  /**
   * JSON array of {table, localId, flag...} objects listing which edit flags were cleared while
   * the current request was built. It is stored with the processed_data row and passed to the
   * response parser. revertEditStatusOfDocument and processAnyPendingUploads read it to set those
   * flags back to 1.
   */
  private JSONArray mRevertEditStatusJson;

  /**
   * String codes placed in the "action" key of page and element JSON objects. The document-level
   * "action" key instead carries the integers 0 or 1.
   */
  public static final String ACTION_NO_CHANGE = "0";
  public static final String ACTION_INSERT = "1";
  public static final String ACTION_EDIT = "2";
  public static final String ACTION_DELETE = "3";

  /**
   * The ordinals are persisted: they go into processed_data.sync_type and into the "table" key of
   * revert entries. The revert code reads 0 as document, 1 as page and 2 as element, so the
   * constant order must not change.
   */
  public enum SYNC_TYPE {
    DOCUMENT, PAGE, ELEMENT
  }
  /**
   * Once set, startSync clears the queue and stops before the next item until the flag is reset.
   */
  private static boolean versionUpdateRequired = false;
  /**
   * Marks a queued item that has no processed_data row yet. sync() inserts a row and takes its id
   * when it sees this value.
   */
  private static final int DEFAULT_PROCESS_ID = -1;
  /**
   * Message code and delay, in milliseconds, for the debounced auto-upload batch sent through
   * mAutoUploadBatchHandler.
   */
  private static final int WHT_AUTO_UPLOAD_BATCH_HANDLE = 100;
  private static final int DELAY_AUTO_UPLOAD_BATCH_HANDLE = 500;

  /**
   * Singleton class to perform uploading of ink documents/pages/elements asynchronously
   * 
   * @param context
   */
  private UploadSyncManager(Context context) {
    // The context is kept for DAO and database helper lookups for the whole life of the singleton.
    this.mContext = context;
    Logout.setLogoutCompleteListener(this);
  }

  /**
   * To get instance of UploadSyncManager
   * 
   * @param context
   * @return UploadSyncManager
   */
  public static UploadSyncManager getInstance(Context context) {
    // The instance is built with the first context passed in. Later calls return it and ignore
    // their argument until a logout clears it.
    if (mSyncManager == null) {
      mSyncManager = new UploadSyncManager(context);
    }
    return mSyncManager;
  }

  /**
   * Runs on the main looper. A WHT_AUTO_UPLOAD_BATCH_HANDLE message carries the document id in
   * arg1 and triggers syncDocumentBatch once the delay expires.
   */
  private Handler mAutoUploadBatchHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {

      switch (msg.what) {
      case WHT_AUTO_UPLOAD_BATCH_HANDLE:
        int documentId = msg.arg1;
        syncDocumentBatch(documentId);
        break;
      default:
        break;
      }
      return false;
    }
  });

  /**
   * To perform upload library document asynchronously in the background
   * 
   * @param documentId
   */
  public void syncDocument(int documentId) {
    boolean isAutoUpload = false;
    try {
      // The auto-upload setting decides between the debounced batch path and queuing the document
      // directly.
      isAutoUpload = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1 ? true
          : false;
      if (isAutoUpload) {
        // Any batch message still waiting is dropped before a new one is posted, so calls close
        // together collapse into one run for the last id. Example: syncDocument(7) at 0 ms and
        // syncDocument(9) at 300 ms give a single batch for 9 at 800 ms. Document 7 is then picked
        // up by addPendingDocumentsToSyncQueue.
        mAutoUploadBatchHandler.removeMessages(WHT_AUTO_UPLOAD_BATCH_HANDLE);

        Message msg = mAutoUploadBatchHandler.obtainMessage(WHT_AUTO_UPLOAD_BATCH_HANDLE, documentId, 0);
        mAutoUploadBatchHandler.sendMessageDelayed(msg, DELAY_AUTO_UPLOAD_BATCH_HANDLE);
        InkLog.i(TAG, "Adding Upload request to batch");
      } else {
        // Without auto upload, a processed_data row is inserted before queuing. The request is
        // therefore stored even if the worker never reaches it, and its row id becomes the
        // SyncItem's processId.
        ProcessedData data = new ProcessedData();
        data.setDocumentId(documentId);
        data.setType(SYNC_TYPE.DOCUMENT);
        int processId = addProcessedDataToDB(data, false);
        syncDocument(processId, documentId, false, false, false, false, false);
      }
    } catch (CloudError e) {
      InkLog.printStackTrace(e);
    }
  }

  /**
   * Queues the requested document first, then every document pending sync. Repeats of the same id
   * are later dropped by removeNextOccurrences when the first entry is processed.
   */
  private void syncDocumentBatch(int documentId) {
    try {
      InkLog.i(TAG, "Processing batch upload");
      syncDocument(DEFAULT_PROCESS_ID, documentId, false, false, false, false, false);
      addPendingDocumentsToSyncQueue();
    } catch (CloudError e) {
      InkLog.printStackTrace(e);
    }
  }

  /**
   * To perform upload library document asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param documentId
   * @param isRetry
   */
  public void syncDocument(int documentId, boolean isRetry) {
    // Uses DEFAULT_PROCESS_ID, so no processed_data row exists until sync() creates one.
    syncDocument(DEFAULT_PROCESS_ID, documentId, isRetry, false, false, false, false);
  }

  /**
   * To perform upload library document asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param processId
   * @param documentId
   * @param isRetry
   */
  public void syncDocument(int processId, int documentId, boolean isRetry) {
    syncDocument(processId, documentId, isRetry, false, false, false, false);
  }

  /**
   * To upload library document
   * 
   * @param documentId
   * @param isRetry
   * @param isForceUpload
   * @param isCopy
   */
  public void syncDocumentResolveConflict(int documentId, boolean isRetry, boolean isForceUpload, boolean isCopy) {
    // The retry, force-upload and SAVE_AS_NEW values are stored in the row. A replay through
    // processAnyPendingUploads rebuilds isResolveConflict from force upload or SAVE_AS_NEW, and
    // isCopy from SAVE_AS_NEW.
    ProcessedData data = new ProcessedData();
    data.setDocumentId(documentId);
    data.setType(SYNC_TYPE.DOCUMENT);
    data.setRetryRequest(isRetry);
    data.setForceUploadRequest(isForceUpload);
    if (isCopy) {
      data.setAPIAction(ProcessedData.API_ACTION.SAVE_AS_NEW);
    }

    int processId = addProcessedDataToDB(data, false);

    // The conflict flags travel in the SyncItem. isResolveConflict lets the item pass the conflict
    // checks and protects it from removeNextOccurrences.
    syncDocument(processId, documentId, isRetry, false, true, isForceUpload, isCopy);
  }

  /**
   * To perform upload library document asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param processId
   * @param documentId
   * @param isRetry
   * @param isInterrupted
   * @param isResolveConflict
   * @param isCopy
   */
  public void syncDocument(int processId, int documentId, boolean isRetry, boolean isInterrupted,
      boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
    // The whole enqueue runs under the queue monitor, so the size check below sees the item just
    // added and no other caller can add in between.
    synchronized (syncItemQueue) {
    // The timestamp identifies this entry. removeNextOccurrences spares the entry whose timestamp
    // matches the one being processed and drops other entries for the same id and type.
    syncItemQueue.addLast(new SyncItem(processId, documentId, new Date().getTime(), SYNC_TYPE.DOCUMENT, isRetry,
        isInterrupted, isResolveConflict, isForceUpload, isCopy));

    InkLog.w(
        TAG,
        "Added document request to queue [ ProcessID : @" + processId + " " + SYNC_TYPE.DOCUMENT.name() + " : @"
            + documentId + " Retry : " + isRetry + " Interrupted : " + isInterrupted + " ResolveConflict: "
            + isResolveConflict + " ForceUpload : " + isForceUpload + " IsCopy : " + isCopy + " ] ");

    // The worker removes the head only after processing it, so a size of 1 right after adding
    // means the queue was empty and no worker is looping. Otherwise the running worker picks the
    // item up in its loop.
    if (syncItemQueue.size() == 1) {
      mUploaderThread = new Thread(new Runnable() {
        public void run() {
          startSync();
        }
      }, "Cloud-UploadDocument");
      mUploaderThread.start();
    }
    }
  }

  /**
   * To perform upload library page asynchronously in the background
   * 
   * @param pageId
   */
  public void syncPage(int pageId) {
    ProcessedData data = new ProcessedData();
    data.setPageId(pageId);
    data.setType(SYNC_TYPE.PAGE);
    // Like syncDocument(int) without auto upload, the row is inserted up front and its id carried
    // in the queued item.
    int processId = addProcessedDataToDB(data, false);
    syncPage(processId, pageId, false, false, false, false, false);
  }

  /**
   * To perform upload library page asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param processId
   * @param pageId
   * @param isRetry
   */
  public void syncPage(int processId, int pageId, boolean isRetry) {
    syncPage(processId, pageId, isRetry, false, false, false, false);
  }

  /**
   * To upload library page
   * 
   * @param pageId
   * @param isRetry
   * @param isForceUpload
   * @param isCopy
   */
  public void syncPageResolveConflict(int pageId, boolean isRetry, boolean isForceUpload, boolean isCopy) {
    // No row is inserted here, so sync() creates the processed_data row when the item reaches the
    // head.
    syncPage(DEFAULT_PROCESS_ID, pageId, isRetry, false, true, isForceUpload, isCopy);
  }

  /**
   * To perform upload library page asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param processId
   * @param pageId
   * @param isRetry
   * @param isInterrupted
   * @param isResolveConflict
   */
  public void syncPage(int processId, int pageId, boolean isRetry, boolean isInterrupted, boolean isResolveConflict,
      boolean isForceUpload, boolean isCopy) {
    // Same enqueue and worker-start rule as the document variant, with type PAGE.
    synchronized (syncItemQueue) {
    syncItemQueue.addLast(new SyncItem(processId, pageId, new Date().getTime(), SYNC_TYPE.PAGE, isRetry, isInterrupted,
        isResolveConflict, isForceUpload, isCopy));
    InkLog.w(
        TAG,
        "Added page request to queue [ ProcessID : @" + processId + " " + SYNC_TYPE.PAGE.name() + " : @" + pageId
            + " Retry : " + isRetry + " Interrupted : " + isInterrupted + " ResolveConflict : " + isResolveConflict
            + " ForceUpload : " + isForceUpload + " IsCopy : " + isCopy + " ] ");

    if (syncItemQueue.size() == 1) {
      mUploaderThread = new Thread(new Runnable() {
        public void run() {
          startSync();
        }
      }, "Cloud-UploadPage");
      mUploaderThread.start();
    }
    }
  }

  /**
   * To perform upload library element asynchronously in the background
   * 
   * @param elementId
   */
  public void syncElement(int elementId) {
    // Element requests queued this way carry processId -1 and get a processed_data row only when
    // sync() handles them.
    syncElement(elementId, false);
  }

  /**
   * To perform upload library element asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param elementId
   * @param isRetry
   */
  public void syncElement(int elementId, boolean isRetry) {
    syncElement(DEFAULT_PROCESS_ID, elementId, isRetry, false, false, false, false);
  }

  /**
   * To perform upload library element asynchronously in the background. This method will be used for internal
   * purpose
   * 
   * @param processId
   * @param elementId
   * @param isRetry
   * @param isInterrupted
   * @param isResolveConflict
   */
  public void syncElement(int processId, int elementId, boolean isRetry, boolean isInterrupted,
      boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
    // Same enqueue and worker-start rule as the document variant, with type ELEMENT.
    synchronized (syncItemQueue) {
    syncItemQueue.addLast(new SyncItem(processId, elementId, new Date().getTime(), SYNC_TYPE.ELEMENT, isRetry,
        isInterrupted, isResolveConflict, isForceUpload, isCopy));
    InkLog.w(
        TAG,
        "Added element request to queue [ ProcessID : @" + processId + " " + SYNC_TYPE.PAGE.name() + " : @" + elementId
            + " Retry : " + isRetry + " Interrupted : " + isInterrupted + " ResolveConflict : " + isResolveConflict
            + " ForceUpload : " + isForceUpload + " IsCopy : " + isCopy + " ] ");

    if (syncItemQueue.size() == 1) {
      mUploaderThread = new Thread(new Runnable() {
        public void run() {
          startSync();
        }
      }, "Cloud-UploadElement");
      mUploaderThread.start();

    }
    }

  }

  /**
   * To perform upload library document task as priority task asynchronously in the background. This method will be
   * used for internal purpose
   * 
   * @param documentId
   */
  public void syncDocumentAsNext(int documentId) {
    // insertAsNext places the item at index 1, right behind the head in progress, or as the head
    // when the queue is empty. Only in that empty case does size() become 1 and a worker start.
    synchronized (syncItemQueue) {
    syncItemQueue.insertAsNext(documentId, SYNC_TYPE.DOCUMENT);

    InkLog.e(TAG, "Added document to request to queue **{PRIORITY AS NEXT}** [" + SYNC_TYPE.DOCUMENT.name() + " : @"
        + documentId + "]");

    if (syncItemQueue.size() == 1) {
      mUploaderThread = new Thread(new Runnable() {
        public void run() {
          startSync();
        }
      }, "Cloud-UploadDocumentAsNext");
      mUploaderThread.start();
    }
    }
  }

  /**
   * Method to initiate the upload thread to process the pending sync entities
   */
  private void startSync() {
    InkLog.e(TAG, "Starting THREAD for upload sync");
    // sync() resets currentSyncItem to null after each item it takes, so this check passes
    // whenever no other pass is mid-item.
    if (currentSyncItem == null) {
      // Each iteration handles one item, or one pending request id, and the loop ends once the
      // queue is empty.
      while (syncItemQueue.size() != 0) {
        // Without a network the whole queue is dropped rather than waited on. Entities stay
        // flagged as edited, or stored in processed_data, for a later pass.
        if (!Utilities.isOnline()) {
          clearUploadQueue();
          InkLog.w(TAG, "No Network! Clearing Queue.");
          return;
        }

        // abort queue if version update is required
        if (isVersionUpdateRequired()) {
          clearUploadQueue();
          InkLog.w(TAG, "SDK version outdated! Clearing Queue.");
          return;
        }

        InkLog.i(TAG, "Sync Lock : Waiting for Upload Sync");
        // Holding the global lock for a full pass keeps each upload pass from overlapping with
        // other code that takes the same lock.
        synchronized (GLOBAL_SYNC_LOCK) {
          InkLog.i(TAG, "Sync Lock : Processing Upload Sync");
          sync();
        }
        try {
          // A 1 ms pause between passes; an interrupt here is only logged.
          Thread.sleep(1);
        } catch (Exception ex) {
          InkLog.printStackTrace(ex);
        }
      }
      InkLog.e(TAG, "Processed all queued items");
    }
  }

  /**
   * To perform upload library data
   */
  private void sync() {
    try {
      // An invalid session, or any exception while checking it, empties the queue so the worker
      // loop ends.
      if (isInvalidUserSession()) {
        InkLog.e(TAG, "Un authorized Sync request(User not logged in or service disabled). Clearing Queue");
        clearUploadQueue();
        return;
      }
    } catch (Exception ex) {
      InkLog.printStackTrace(ex);
      InkLog.e(TAG, "Un authorized Sync request. Clearing Queue");
      clearUploadQueue();
      return;
    }
    // While a pending request id exists, this pass only settles that request and takes nothing
    // from the queue. The worker loop comes back for queued items on the next pass.
    boolean hasAnyPendingRequestIds = MiscDao.getInstance().isPendingRequestsAvailable();
    if (hasAnyPendingRequestIds) {
      String requestId = MiscDao.getInstance().getPendingRequestId();
      // Asks the server about the request that was sent but whose result was never processed. A
      // 200 answer is fed to the same response parser a direct upload would use.
      AsyncResult result = RequestManager.getRequestIdStatus(requestId);
      if (result.getResponseCode() == 200) {
        ProcessedData processedData = getProcessDataFromRequestId(requestId);
        // No stored row carries this request id, so there is nothing to apply the answer to and
        // all pending ids are dropped.
        if (processedData == null) {
          MiscDao.getInstance().deletePendingRequests();
        } else {
          clearRevertEditStatusList();
          // Restores the revert list saved with the row, so the parser receives the flags that
          // were cleared when that request was built.
          if (processedData.getRevertJson() != null && processedData.getRevertJson().length() > 0) {
            try {
              mRevertEditStatusJson = new JSONArray(processedData.getRevertJson());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          synchronized (GLOBAL_EDIT_LOCK) {
            ParseUploadSyncResponse.processDocumentUploadResponse(processedData, result.getResponseCode(),
                result.getData(), mRevertEditStatusJson.toString(), null);
            try {
              InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(mContext);
              if (dbHelper.initDB()) {
                try {
                  // After the stored result is applied, the row is deleted so
                  // processAnyPendingUploads does not replay it.
                  deleteProcessedDataEntryByID(dbHelper, processedData.getUniqueId());
                } catch (Exception e) {
                  InkLog.printStackTrace(e);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } else {
        CloudError error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
        // Only these two error codes drop the pending ids and restore the edit flags of stored
        // rows. Any other code leaves the pending id in place for a later check and clears the
        // queue, so the worker stops until new items are queued.
        if (error.getErrorCode() == 4090 || error.getErrorCode() == 4094) {
          MiscDao.getInstance().deletePendingRequests();
          processAnyPendingUploads(false);
        } else {
          InkLog.w(TAG, "Pending request status unavailable! Clearing Queue.");
          clearUploadQueue();
        }
      }
    } else {

      if (syncItemQueue.size() > 0) {
        // An item re-queued by processAnyPendingUploads is marked interrupted. Before it is
        // rebuilt, the flags cleared by every stored request are set back to 1, so the generator
        // sees the entity as edited again.
        SyncItem syncItem = syncItemQueue.element();
        if (syncItem.interrupted) {
          processAnyPendingUploads(false);
        }
      }
      if (syncItemQueue.size() != 0) {
        // The head stays in the queue while it is processed. It is removed only after success,
        // final failure or an invalid request.
        currentSyncItem = syncItemQueue.element();
        InkLog.i(TAG, "Processing [" + currentSyncItem.type.name() + " : @" + currentSyncItem.localId + "]");
        ProcessedData processedData = null;
        // Each item starts with an empty revert list. The generators below append one entry per
        // entity whose flags they clear.
        clearRevertEditStatusList();
        switch (currentSyncItem.type) {
        case DOCUMENT:
          processedData = generateDocumentSyncJson(currentSyncItem);
          break;
        case PAGE:
          processedData = generatePageSyncJson(currentSyncItem);
          break;
        case ELEMENT:
          processedData = generateElementSyncJson(currentSyncItem);
          break;
        }

        // A null result covers conflicted entities, failed criteria, nothing to send and
        // exceptions while building. Each of these drops the item without a retry.
        if (processedData == null) {
          InkLog.e(TAG, "Invalid Sync Request [" + currentSyncItem.type.name() + " : @" + currentSyncItem.localId
              + "]");
          currentSyncItem = null;
          retryCount = 0;
          syncItemQueue.remove();
        } else {
          // The item's processId becomes the row id. -1 inserts a new row; any other id updates
          // that row with the rebuilt JSON, zip path, revert list and request id.
          processedData.setUniqueId(currentSyncItem.processId);

          // A new request id is made on every attempt. It is stored in the row and recorded as
          // pending before the upload, which lets getProcessDataFromRequestId match a later status
          // answer to this row.
          String requestId = Utilities.generateRequestId();
          processedData.setRequestId(requestId);

          if (processedData.getUniqueId() == -1) {
            int processId = addProcessedDataToDB(processedData, false);
            processedData.setUniqueId(processId);
          } else {
            addProcessedDataToDB(processedData, true);
          }

          UploadResult uploadResult = sync(processedData);

          try {
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(mContext);
            if (dbHelper.initDB()) {
              try {
                // On success the row is no longer needed and is deleted.
                if (uploadResult.isSuccess) {
                  deleteProcessedDataEntryByID(dbHelper, processedData.getUniqueId());
                } else {
                  // A failed row is kept only when offline, when the session is invalid, or when
                  // the error is HTTP 503 or code 604, 601 or 79. Example: online with a valid
                  // session and error 404, the row is deleted; with 503 it stays for replay.
                  if (Utilities.isOnline() && !isInvalidUserSession()
                      && (uploadResult.error == null
                      || (!(uploadResult.error.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE)
                      && !(uploadResult.error.getErrorCode() == 604)
                      && !(uploadResult.error.getErrorCode() == 601)
                      && !(uploadResult.error.getErrorCode() == 79)))) {
                    deleteProcessedDataEntryByID(dbHelper, processedData.getUniqueId());
                  }
                }
              } catch (Exception e) {
                InkLog.printStackTrace(e);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          // The outcome was already written to the database by the parser. This only advances the
          // queue. With MAX_RETRY_COUNT 0, every failure takes the else branch below.
          if (uploadResult.isSuccess) {
            InkLog.i(TAG, "Completed Request Successfully");
            retryCount = 0;
            syncItemQueue.remove();
          } else {
            if (retryCount < MAX_RETRY_COUNT) {
              retryCount++;
            } else {
              InkLog.i(TAG, "Failed to get success");
              retryCount = 0;
              syncItemQueue.remove();
            }
          }
          // Clearing this lets startSync's next pass, and processAnyPendingUploads, treat no item
          // as in progress.
          currentSyncItem = null;
        }
      }
    }
  }

  /**
   * Adds name, type and attachments only when the document is edited or the request forces upload.
   * It reads processedData.isForceUploadRequest(), so that flag must be set before the call.
   */
  private JSONObject updateDocumentSyncJson(JSONObject docSyncJson, DocumentEntity docEntity,
      ProcessedData processedData) throws Exception {

    if (docEntity.getEditStatus() == 1 || processedData.isForceUploadRequest()) {
      docSyncJson.put("name", docEntity.getDocumentName());
      int docType = 0;
      // Maps stored type 0, 1, 2 to JSON type 1, 2, 3; any other stored value sends 0.
      if (docEntity.getDocumentType() == 0) {
        docType = 1;
      } else if (docEntity.getDocumentType() == 1) {
        docType = 2;
      } else if (docEntity.getDocumentType() == 2) {
        docType = 3;
      }
      docSyncJson.put("type", docType);
      docSyncJson.put("preview_image_status", docEntity.getPreviewImageStatus());

      // The content file is attached only when its file-updated flag is set and the file exists.
      // The JSON holds the bare file name, which is also the entry name createZipFile uses.
      if (docEntity.getFileUpdatedStatus() == 1) {
        String filePath = docEntity.getFilePath();
        if (filePath != null && !filePath.equalsIgnoreCase("")) {
          File file = new File(filePath);
          if (file.exists()) {
            processedData.addFile(file);
            docSyncJson.put("content_file", file.getName());
          }
        }
      }

      // The preview image is attached whenever the path is non-empty and the file exists,
      // independent of the file-updated flag.
      String previewImagePath = docEntity.getPreviewImagePath();
      if (previewImagePath != null && !previewImagePath.equalsIgnoreCase("")) {
        File file = new File(previewImagePath);
        if (file.exists()) {
          processedData.addFile(file);
          docSyncJson.put("preview_file", file.getName());
        }
      }
    }
    if (docEntity.getDocumentPropertyEditStatus() == 1 || processedData.isForceUploadRequest()) {
      // Update document properties to JSON
      List<MetaDataEntity> metaDataList = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
          .getMetaDataList(docEntity.getLocalId());

      // Metadata becomes a flat name-to-value object. If two rows share a property name, the later
      // one in list order wins.
      HashMap<String, String> propertyHash = new HashMap<String, String>();
      for (MetaDataEntity metaData : metaDataList) {
        propertyHash.put(metaData.getProperty(), metaData.getValue());
      }
      JSONObject propertiesObject = new JSONObject(propertyHash);
      docSyncJson.put("properties", propertiesObject);
    }
    if (processedData.isForceUploadRequest()) {
      // Sent as the string "1" here, while the page and element builders use the integer 1.
      docSyncJson.put("force_update", "1");
    }
    return docSyncJson;
  }

  /**
   * Builds one page object for a document-level request and clears the page's edit flags. It
   * returns null when the page is conflicted and the request does not resolve conflicts. It reads
   * currentSyncItem, so it only runs while sync() has an item in progress.
   */
  private JSONObject generatePageSyncJson(ProcessedData processedData, PageEntity pageEntity,
      boolean isResolveConflictRequst) throws Exception {
    JSONObject pageObj = null;
    if (isResolveConflictRequst
        || !PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(pageEntity.getLocalId())) {
      // Queued PAGE entries for this page with other timestamps are dropped; this request already
      // carries the page's current state.
      removeNextOccurrences(pageEntity.getLocalId(), SYNC_TYPE.PAGE, currentSyncItem.timeStamp);

      pageObj = new JSONObject();
      boolean isInsertAction = false;
      boolean isDeleteAction = false;
      boolean isPageEdited = false;
      boolean isPagePropertyEdited = false;
      boolean isPageChildEdited = false;
      boolean isForceUpload = false;

      // A server id of -1 means the server has not seen this page yet.
      if (pageEntity.getServerId() == -1) {
        // Create action means that page is to be inserted to server
        isInsertAction = true;
      }

      if (pageEntity.getDeleteStatus() == 0) {
        isDeleteAction = false;
      } else {
        isDeleteAction = true;
      }

      // A page-level resolve flag of 1 forces every part of the page to be sent.
      if (pageEntity.getResolveConflict() == 1) {
        isForceUpload = true;
      }

      // Forcing treats the page, its properties and its children as edited, whatever their stored
      // flags are.
      if (processedData.isForceUploadRequest() || isForceUpload) {
        isPageEdited = true;
        isPagePropertyEdited = true;
        isPageChildEdited = true;
      } else {
        if (pageEntity.getEditStatus() == 0) {
          isPageEdited = false;
        } else {
          isPageEdited = true;
        }

        if (pageEntity.getPagePropertyEditStatus() == 0) {
          isPagePropertyEdited = false;
        } else {
          isPagePropertyEdited = true;
        }

        if (pageEntity.getPageChildEditStatus() == 0) {
          isPageChildEdited = false;
        } else {
          isPageChildEdited = true;
        }
      }
      // The base version is sent with delete, edit and no-change actions; an insert carries none.
      int currentVersion = PageDao.getInstance(mContext).getBaseVersionOfPage(pageEntity.getLocalId());

      pageObj.put("temp_id", pageEntity.getLocalId());
      pageObj.put("child_action", isPageChildEdited ? 1 : 0);
      pageObj.put("page_index", pageEntity.getPageIndex());

      // The action precedence is delete, then insert, then edit, then no change. A delete clears
      // the other flags, so no preview, properties or elements are attached to it.
      if (isDeleteAction) {
        /* Action : Delete */
        pageObj.put("action", ACTION_DELETE);
        pageObj.put("page_id", pageEntity.getServerId());
        pageObj.put("version", currentVersion);
        pageObj.put("child_action", 0);
        isInsertAction = false;
        isPageEdited = false;
        isPageChildEdited = false;
        isPagePropertyEdited = false;
      } else if (isInsertAction) {
        /* Action : Insert */
        pageObj.put("action", ACTION_INSERT);
      } else if (isPageEdited || isPagePropertyEdited || isPageChildEdited) {
        /* Action : Edit */
        pageObj.put("action", ACTION_EDIT);
        pageObj.put("page_id", pageEntity.getServerId());
        pageObj.put("version", currentVersion);
      } else {
        /* Action : No-Change */
        pageObj.put("action", ACTION_NO_CHANGE);
        pageObj.put("page_id", pageEntity.getServerId());
        pageObj.put("version", currentVersion);
      }

      ContentValues values = new ContentValues();

      // Force upload marks the page as syncing even when nothing else below adds a column.
      if (isForceUpload) {
        pageObj.put("force_update", 1);
        values.put("sync_status", SyncStatus.SYNCING.ordinal());
      }

      // The preview is attached for edits and inserts, and edit_status is reset so new edits made
      // during the upload are recognisable.
      if (isPageEdited || isInsertAction) {
        String previewImagePath = pageEntity.getPreviewImagePath();
        if (previewImagePath != null && !previewImagePath.equalsIgnoreCase("")) {
          File file = new File(previewImagePath);
          if (file.exists()) {
            processedData.addFile(file);
            pageObj.put("preview_file", file.getName());
          }
        }
        values.put("sync_status", SyncStatus.SYNCING.ordinal());
        values.put("edit_status", (short) 0);
      }

      // The full metadata list is sent, not just the changed entries, and the property flag is
      // reset.
      if (isPagePropertyEdited) {
        List<MetaDataEntity> metaDataList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
            .getAllMetaDataList(pageEntity.getLocalId());
        HashMap<String, String> propertyHash = new HashMap<String, String>();
        for (MetaDataEntity metaData : metaDataList) {
          propertyHash.put(metaData.getProperty(), metaData.getValue());
        }

        JSONObject propertiesObject = new JSONObject(propertyHash);
        pageObj.put("properties", propertiesObject);

        values.put("sync_status", SyncStatus.SYNCING.ordinal());
        values.put("page_property_edit_status", (short) 0);
      }

      if (isPageChildEdited) {
        values.put("sync_status", SyncStatus.SYNCING.ordinal());
        ArrayList<ElementEntity> elementEntityList = new ArrayList<ElementEntity>();

        // Forced uploads send every element of the page; otherwise only elements with edits. Each
        // element builder also resets that element's flags and adds its own revert entry.
        if (processedData.isForceUploadRequest() || isForceUpload) {
          elementEntityList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllElementsList(
              pageEntity.getDocumentId(), pageEntity.getLocalId());
        } else {
          elementEntityList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsEdited(
              pageEntity.getDocumentId(), pageEntity.getLocalId());
        }
        JSONArray elementArray = new JSONArray();
        for (ElementEntity elEntity : elementEntityList) {
          JSONObject eLObj = generateElementSyncJson(processedData, elEntity);
          if (eLObj != null) {
            elementArray.put(eLObj);
          }
        }
        // The elements key is added whenever elements were loaded, even if every builder returned
        // null, leaving an empty array.
        if (elementEntityList.size() > 0) {
          pageObj.put("elements", elementArray);
        }
        // The child flag is cleared only when getEditedChildCount reports 0. It is queried after
        // the element rows above were updated.
        int editedChildCount = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getEditedChildCount(
            pageEntity.getLocalId());
        if (editedChildCount == 0) {
          values.put("page_child_edit_status", (short) 0);
        }
      }

      // For a delete, all page flags are reset. isPageEdited is set to true so the revert entry
      // records edit_status and a failed delete flags the page again.
      if (isDeleteAction) {
        values.put("sync_status", SyncStatus.SYNCING.ordinal());
        values.put("page_property_edit_status", (short) 0);
        values.put("page_child_edit_status", (short) 0);
        values.put("edit_status", (short) 0);
        isPageEdited = true;
      }
      // Flags are written under the edit lock and the cleared ones are recorded, so a failed
      // upload can set them back to 1.
      if (values.size() > 0) {
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        synchronized (GLOBAL_EDIT_LOCK) {
          if (dbHelper.initDB()) {
            PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(dbHelper, values,
                pageEntity.getLocalId());
          }
        }
        addToRevertEditStatusList(SYNC_TYPE.PAGE, pageEntity.getLocalId(), isPageEdited, isPagePropertyEdited,
            isPageChildEdited, false);
      }
    } else {
      InkLog.e(TAG, "Page is in conflicted state. Can't perform this action, "
          + "because this is not a resolve conflict request.");
    }
    return pageObj;
  }

  private JSONObject generateElementSyncJson(ProcessedData processedData, ElementEntity elementEntity)
      throws Exception {
    // Drops queued ELEMENT entries for the same element with other timestamps, since this request
    // carries its current state.
    removeNextOccurrences(elementEntity.getLocalId(), SYNC_TYPE.ELEMENT, currentSyncItem.timeStamp);

    JSONObject eLObj = new JSONObject();

    boolean isEditAction = false;
    boolean isDeleteAction = false;
    boolean isInsert = false;
    boolean isFileUpdated = false;

    // Forcing sends the element as edited even when edit_status is 0.
    if (processedData.isForceUploadRequest()) {
      isEditAction = true;
    } else if (elementEntity.getEditStatus() == 1) {
      isEditAction = true;
    } else {
      isEditAction = false;
    }

    if (elementEntity.getDeleteStatus() == 1) {
      isDeleteAction = true;
    } else {
      isDeleteAction = false;
    }

    if (elementEntity.getServerId() == -1) {
      // ACTION INSERT
      isInsert = true;
    }

    if (elementEntity.getFileUpdatedStatus() == 1) {
      isFileUpdated = true;
    }

    // The base version goes with delete, edit and no-change actions only.
    int version = ElementDao.getInstance(mContext).getBaseVersionOfElement(elementEntity.getLocalId());

    ContentValues values = new ContentValues();

    eLObj.put("temp_id", elementEntity.getLocalId());

    // Precedence is delete, then insert, then edit, then no change. A delete turns off
    // isEditAction, so its object carries only id and version.
    if (isDeleteAction) {
      /* Action : Delete */
      isEditAction = false;
      eLObj.put("action", ACTION_DELETE);
      eLObj.put("element_id", elementEntity.getServerId());
      eLObj.put("version", version);
    } else if (isInsert) {
      /* Action : Insert */
      eLObj.put("action", ACTION_INSERT);
    } else if (isEditAction) {
      /* Action : Edit */
      eLObj.put("action", ACTION_EDIT);
      eLObj.put("element_id", elementEntity.getServerId());
      eLObj.put("version", version);
    } else {
      /* Action : No-Change */
      eLObj.put("action", ACTION_NO_CHANGE);
      eLObj.put("element_id", elementEntity.getServerId());
      eLObj.put("version", version);
    }

    // Type, file and properties are added only for edits. An insert therefore includes them only
    // when edit_status is 1 or the upload is forced.
    if (isEditAction) {
      int type;

      // Maps content types to codes: ink 1, image 2, text 3, generic 4, anything else 0.
      if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.INK_CONTENT) {
        type = 1;
      } else if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT) {
        type = 2;
      } else if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT) {
        type = 3;
      } else if (elementEntity.getContentType() == InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT) {
        type = 4;
      } else {
        type = 0;
      }

      eLObj.put("type", type);

      // The data file is attached only when its file-updated flag is set and the file exists on
      // disk.
      if (isFileUpdated) {
        String filePath = elementEntity.getDataPath();
        if (filePath != null && !filePath.equalsIgnoreCase("")) {
          File file = new File(filePath);
          if (file.exists()) {
            processedData.addFile(file);
            eLObj.put("content_file", file.getName());
          }
        }
      }

      // Update element meta data
      List<MetaDataEntity> metaDataList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
          .getAllMetaDataList(elementEntity.getLocalId());

      HashMap<String, String> propertyHash = new HashMap<String, String>();
      for (MetaDataEntity metaData : metaDataList) {
        propertyHash.put(metaData.getProperty(), metaData.getValue());
      }

      JSONObject propertiesObject = new JSONObject(propertyHash);
      eLObj.put("properties", propertiesObject);

    }
    // These columns are reset for every element handled, even a no-change one, so each element
    // leaves the builder marked as syncing.
    values.put("sync_status", SyncStatus.SYNCING.ordinal());
    values.put("edit_status", (short) 0);
    values.put("file_updated_status", (short) 0);
    InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
    synchronized (GLOBAL_EDIT_LOCK) {
      if (dbHelper.initDB()) {
        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(dbHelper, values,
            elementEntity.getLocalId());
      }
    }

    // The revert entry records edit_status for edits and deletes, and the file flag when it was
    // set. A failed upload therefore flags the element again.
    addToRevertEditStatusList(SYNC_TYPE.ELEMENT, elementEntity.getLocalId(), isEditAction || isDeleteAction, false,
        false, isFileUpdated);

    return eLObj;

  }

  /**
   * Builds the request for one queued document: it selects the API action, checks send criteria,
   * collects page objects and attachments, clears flags and zips the files. Any exception while
   * building, such as a DAO error, is caught and turned into a null result.
   */
  private ProcessedData generateDocumentSyncJson(SyncItem currentSyncItem) {
    ProcessedData processedData = new ProcessedData();
    JSONObject docSyncJson = new JSONObject();

    try {
      DocumentEntity docEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(
          currentSyncItem.localId);

      // The document is built when the request resolves conflicts, when it is not conflicted, or
      // when its force-delete status is non-zero.
      if (currentSyncItem.isResolveConflict
          || !DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentConflicted(
              docEntity.getLocalId())
          || docEntity.getForceDeleteStatus() != 0) {
        removeNextOccurrences(docEntity.getLocalId(), SYNC_TYPE.DOCUMENT, currentSyncItem.timeStamp);

        ArrayList<PageEntity> pageList = new ArrayList<PageEntity>();
        // A document-conflict status of 1 blocks an ordinary edit further down. Resolve-conflict 1
        // forces upload and 2 saves as new; both load every page instead of only the edited ones.
        boolean isDeleteAction = docEntity.getDocumentConflictStatus() == 1 ? true : false;
        boolean isForceUpload = docEntity.getResolveConflict() == 1 ? true : false;
        boolean isSaveAsNewRequest = docEntity.getResolveConflict() == 2 ? true : false;
        if (isForceUpload || isSaveAsNewRequest) {
          pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllPageList(
              docEntity.getLocalId());
        } else {
          pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
              .getPagesEdited(docEntity.getLocalId());
        }
        boolean isCreateAction = false;
        if (docEntity.getServerId() == -1) {
          // Create action means that document is to be inserted to server
          isCreateAction = true;
        }

        boolean isDocumentEdited = false;
        boolean isDocumentPropertyEdited = false;
        boolean isDocumentChildEdited = false;
        boolean isFileUpdated = false;
        boolean isPassedAllCriteria = true;

        if (docEntity.getEditStatus() == 0) {
          isDocumentEdited = false;
        } else {
          isDocumentEdited = true;
        }

        if (docEntity.getDocumentPropertyEditStatus() == 0) {
          isDocumentPropertyEdited = false;
        } else {
          isDocumentPropertyEdited = true;
        }

        if (docEntity.getDocumentChildEditStatus() == 0) {
          isDocumentChildEdited = false;
        } else {
          isDocumentChildEdited = true;
        }

        if (docEntity.getFileUpdatedStatus() == 1) {
          isFileUpdated = true;
        }

        // An empty or null name fails the criteria. The check runs later, so create and delete
        // paths still apply their own rules first.
        if (docEntity.getDocumentName() == null || docEntity.getDocumentName().length() == 0) {
          isPassedAllCriteria = false;
        }

        // A document not yet on the server is never sent if it is already marked deleted. There is
        // nothing on the server to remove.
        if (isCreateAction) {
          if (docEntity.getDeleteStatus() == 1) {
            return null;
          }
          processedData.setAPIAction(ProcessedData.API_ACTION.CREATE);

          // Creation criteria by stored type: type 0 needs at least one page; type 1 needs
          // elements on its first page; type 2 needs a content file path. For type 1 with no
          // pages, get(0) throws and the catch below returns null.
          if (docEntity.getDocumentType() == 0) {
            if (pageList.size() == 0) {
              isPassedAllCriteria = false;
            }
          } else if (docEntity.getDocumentType() == 1) {
            PageEntity pageEntity = pageList.get(0);
            int noOfElements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsCount(
                pageEntity.getDocumentId(), pageEntity.getLocalId());
            if (noOfElements == 0) {
              isPassedAllCriteria = false;
            }
          } else if (docEntity.getDocumentType() == 2) {
            boolean isContentFileAvailable = true;
            if (docEntity.getFilePath() == null || docEntity.getFilePath().length() == 0) {
              isContentFileAvailable = false;
            }

            if (isContentFileAvailable == false) {
              isPassedAllCriteria = false;
            }
          }
        } else {
          // Existing documents send their last sync date and base version so the server can
          // compare them with its own copy.
          long lastSyncDate = DocumentDao.getInstance(mContext).getLastSyncDateOfDocument(docEntity.getLocalId());
          int currentVersion = DocumentDao.getInstance(mContext).getBaseVersionOfDocument(docEntity.getLocalId());

          // A delete is returned at once with only the server id in the JSON. No flags are
          // cleared, no revert entries are added and no zip is built, so sync() takes the delete
          // branch.
          if (docEntity.getDeleteStatus() == 1) {
            processedData.setAPIAction(ProcessedData.API_ACTION.DELETE);
            docSyncJson.put("id", docEntity.getServerId());
            processedData.setDocumentId(docEntity.getLocalId());
            processedData.setType(currentSyncItem.type);
            processedData.setVersion(currentVersion);
            processedData.setLastSyncDate(lastSyncDate);
            processedData.setProcessedJson(docSyncJson);
            processedData.setRetryRequest(currentSyncItem.retry);
            processedData.setInterrupted(currentSyncItem.interrupted);

            if (docEntity.getForceDeleteStatus() == 1) {
              processedData.setForceDelete(true);
            } else {
              processedData.setForceDelete(false);
            }

            return processedData;
          } else if (isSaveAsNewRequest) {
            processedData.setAPIAction(ProcessedData.API_ACTION.SAVE_AS_NEW);
          } else if (!isForceUpload && isDeleteAction) {
            InkLog.w(TAG, "Upload Failed-Document is in conflicted state!!!");
            return null;
          } else {
            processedData.setAPIAction(ProcessedData.API_ACTION.EDIT);
            processedData.setLastSyncDate(lastSyncDate);
          }

          // Forcing treats the document, its properties and its children as edited, whatever their
          // stored flags are.
          if (isForceUpload) {
            isDocumentEdited = true;
            isDocumentPropertyEdited = true;
            isDocumentChildEdited = true;
          } else {
            if (docEntity.getEditStatus() == 0) {
              isDocumentEdited = false;
            } else {
              isDocumentEdited = true;
            }

            if (docEntity.getDocumentPropertyEditStatus() == 0) {
              isDocumentPropertyEdited = false;
            } else {
              isDocumentPropertyEdited = true;
            }

            if (docEntity.getDocumentChildEditStatus() == 0) {
              isDocumentChildEdited = false;
            } else {
              isDocumentChildEdited = true;
            }
          }
          docSyncJson.put("document_id", docEntity.getServerId());
          docSyncJson.put("version", currentVersion);
          // The document-level action is 1 when the document or its properties changed, else 0.
          // child_action reports whether pages follow.
          docSyncJson.put("action", isDocumentEdited || isDocumentPropertyEdited ? 1 : 0);
          docSyncJson.put("child_action", isDocumentChildEdited ? 1 : 0);
        }

        if (isPassedAllCriteria == false) {
          InkLog.e(TAG, "Failed to pass required criteria to sync [DOCUMENT #] " + currentSyncItem);
          return null;
        }

        // With no flag set and no conflict resolution, there is nothing to upload and the item is
        // dropped.
        if (isDocumentEdited || isDocumentChildEdited || isDocumentPropertyEdited || isForceUpload || isSaveAsNewRequest) {
          processedData.setDocumentId(docEntity.getLocalId());
          processedData.setType(currentSyncItem.type);
          processedData.setRetryRequest(currentSyncItem.retry);
          processedData.setInterrupted(currentSyncItem.interrupted);
          // Set before updateDocumentSyncJson, which reads this flag to decide whether to send the
          // name, type and properties.
          processedData.setForceUploadRequest(isForceUpload);
          docSyncJson = updateDocumentSyncJson(docSyncJson, docEntity, processedData);
          ContentValues values = new ContentValues();
          // The file flag is cleared together with edit_status. The revert entry restores it
          // through isFileUpdated.
          if (isDocumentEdited) {
            values.put("sync_status", SyncStatus.SYNCING.ordinal());
            values.put("edit_status", (short) 0);
            values.put("file_updated_status", (short) 0);
          }
          if (isDocumentPropertyEdited) {
            values.put("sync_status", SyncStatus.SYNCING.ordinal());
            values.put("document_property_edit_status", (short) 0);
          }
          if (isDocumentChildEdited) {
            values.put("sync_status", SyncStatus.SYNCING.ordinal());
            int documentType = docEntity.getDocumentType();
            // For stored type 1, the first page's preview also serves as the document preview in
            // the request.
            if (documentType == 1) {
              PageEntity pageEntity = pageList.get(0);
              String previewImagePath = pageEntity.getPreviewImagePath();
              if (previewImagePath != null && !previewImagePath.equalsIgnoreCase("")) {
                File file = new File(previewImagePath);
                if (file.exists()) {
                  processedData.addFile(file);
                  docSyncJson.put("preview_file", file.getName());
                }
              }
            }

            // Pages are only sent for document types 0 and 1
            if (documentType == 0 || documentType == 1) {
              JSONArray ssArray = new JSONArray();
              for (PageEntity pageEntity : pageList) {
                // Each page builder clears its own flags and may return null for a conflicted
                // page. Such a page is left out of the array.
                JSONObject ssObj = generatePageSyncJson(processedData, pageEntity,
                    currentSyncItem.isResolveConflict);
                if (ssObj != null) {
                  ssArray.put(ssObj);
                }
              }
              if (pageList.size() > 0) {
                docSyncJson.put("pages", ssArray);
              }

              // The document's child flag is cleared only when getEditedChildCount reports 0 after
              // the page and element rows were updated above.
              int editedChildCount = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                  .getEditedChildCount(docEntity.getLocalId());
              if (editedChildCount == 0) {
                values.put("document_child_edit_status", (short) 0);
              }
            }
          }

          // Flags are written under the edit lock, and the cleared ones are recorded for revert.
          if (values.size() > 0) {
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            synchronized (GLOBAL_EDIT_LOCK) {
              if (dbHelper.initDB()) {
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(dbHelper,
                    docEntity.getLocalId(), values);
              }
            }

            addToRevertEditStatusList(SYNC_TYPE.DOCUMENT, docEntity.getLocalId(), isDocumentEdited,
                isDocumentPropertyEdited, isDocumentChildEdited, isFileUpdated);

          }

          /**
           * <p>
           * Setting the Processed JSON to ProcessedData object
           * </p>
           * Creating the ZIP file with all the attachments
           * 
           */
          processedData.setProcessedJson(docSyncJson);

          // Zipped last, after the page and element builders have added all their files. With no
          // attached files, no zip is made and zipFile stays null.
          processedData.createZipFile();
        } else {
          return null;
        }

      } else {
        InkLog.e(TAG, "Document is in conflicted state. Can't perform this action, "
            + "because this is not a resolve conflict request.");
        return null;
      }
    } catch (Exception e) {
      processedData = null;
      InkLog.printStackTrace(e);
    }
    return processedData;
  }

  /**
   * Wraps one page in a document envelope. It rejects a conflicted page, or a page whose document
   * is conflicted, unless the request resolves conflicts.
   */
  private ProcessedData generatePageSyncJson(SyncItem syncItem) {
    ProcessedData processedData = new ProcessedData();
    JSONObject docSyncJson = new JSONObject();
    PageEntity pageEntity = null;
    try {
      pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(syncItem.localId);

      if (syncItem.isResolveConflict
          || !PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(pageEntity.getLocalId())) {
        DocumentEntity docEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(
            pageEntity.getDocumentId());
        if (!syncItem.isResolveConflict
            && DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentConflicted(
                docEntity.getLocalId())) {
          InkLog.e(TAG, "Document is in conflicted state. Can't perform this action, "
              + "because this is not a resolve conflict request.");
          return null;
        }
        // Later PAGE entries for this page are dropped. The request uses syncItem's own timestamp
        // so this entry is kept.
        removeNextOccurrences(pageEntity.getLocalId(), SYNC_TYPE.PAGE, syncItem.timeStamp);

        boolean isCreateAction = false;
        boolean isSaveAsNewRequest = false;
        boolean isForceUploadRequest = false;
        // When the parent document is not on the server, the request is sent as a create and the
        // envelope carries no document_id or version.
        if (docEntity.getServerId() == -1) {
          // Create action means that document is to be inserted to server
          isCreateAction = true;

        }

        if (pageEntity.getResolveConflict() == 1) {
          // Force upload action means that page is to be inserted/edited(forcefully) to server
          isForceUploadRequest = true;
        }

        if (pageEntity.getResolveConflict() == 2) {
          // Save As New action means that page is to be saved as a copy on server
          isSaveAsNewRequest = true;
        }

        boolean isPassedAllCriteria = true;

        // A parent document without a name blocks the page upload just as it blocks a document
        // upload.
        if (docEntity.getDocumentName() == null || docEntity.getDocumentName().length() == 0) {
          isPassedAllCriteria = false;
        }

        if (isPassedAllCriteria == false) {
          InkLog.e(TAG, "Failed to pass required criteria to sync [PAGE #] " + syncItem);
          return null;
        }

        if (isCreateAction) {
          processedData.setAPIAction(ProcessedData.API_ACTION.CREATE);
        } else {
          long lastSyncDate = DocumentDao.getInstance(mContext).getLastSyncDateOfDocument(docEntity.getLocalId());
          int currentVersion = DocumentDao.getInstance(mContext).getBaseVersionOfDocument(docEntity.getLocalId());

          // A page-level save-as-new sends page_copy 1 and maps the document type with the same 0,
          // 1, 2 to 1, 2, 3 mapping as the document path.
          if (isSaveAsNewRequest) {
            processedData.setAPIAction(ProcessedData.API_ACTION.SAVE_AS_NEW);
            docSyncJson.put("page_copy", 1);
            int docType = 0;
            if (docEntity.getDocumentType() == 0) {
              docType = 1;
            } else if (docEntity.getDocumentType() == 1) {
              docType = 2;
            } else if (docEntity.getDocumentType() == 2) {
              docType = 3;
            }

            docSyncJson.put("type", docType);
          } else {
            processedData.setAPIAction(ProcessedData.API_ACTION.EDIT);
          }
          processedData.setLastSyncDate(lastSyncDate);

          docSyncJson.put("document_id", docEntity.getServerId());
          docSyncJson.put("version", currentVersion);
          // The envelope marks the document itself unchanged (action 0) and carries one child page
          // (child_action 1).
          docSyncJson.put("action", 0);
          docSyncJson.put("child_action", 1);
          if (isForceUploadRequest) {
            docSyncJson.put("force_update", 1);
          }
        }

        JSONArray ssArray = new JSONArray();
        // The inner builder reads currentSyncItem, which sync() sets to this same item before
        // calling here.
        JSONObject ssObj = generatePageSyncJson(processedData, pageEntity, syncItem.isResolveConflict);
        if (ssObj != null) {
          ssArray.put(ssObj);
        }
        // The pages key is always present here, as an empty array if the page builder returned
        // null.
        docSyncJson.put("pages", ssArray);

        ContentValues ssValues = new ContentValues();
        ssValues.put("sync_status", SyncStatus.SYNCING.ordinal());

        // The document's child flag is cleared only when getEditedChildCount reports no edited
        // children remain.
        int editedChildCount = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getEditedChildCount(
            docEntity.getLocalId());
        if (editedChildCount == 0) {
          ssValues.put("document_child_edit_status", (short) 0);
        }

        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (dbHelper.initDB()) {
          DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(dbHelper,
              docEntity.getLocalId(), ssValues);
        }

        // Only the document's child flag is recorded for revert at this level; the page's flags
        // were recorded by the page builder.
        addToRevertEditStatusList(SYNC_TYPE.DOCUMENT, docEntity.getLocalId(), false, false, true, false);

        /**
         * <p>
         * Setting the Processed JSON to ProcessedData object
         * </p>
         * Creating the ZIP file with all the attachments
         * 
         */

        processedData.setDocumentId(docEntity.getLocalId());
        processedData.setPageId(pageEntity.getLocalId());
        processedData.setType(syncItem.type);
        processedData.setProcessedJson(docSyncJson);
        // Zipped after the JSON is set and the page builder has added its files.
        processedData.createZipFile();
        processedData.setRetryRequest(syncItem.retry);
        processedData.setInterrupted(syncItem.interrupted);
        processedData.setForceUploadRequest(isForceUploadRequest);
      } else {
        InkLog.e(TAG, "Page is in conflicted state. Can't perform this action, "
            + "because this is not a resolve conflict request.");
        return null;
      }
    } catch (Exception ex) {
      InkLog.printStackTrace(ex);
      processedData = null;
    }
    return processedData;
  }

  /**
   * Wraps one element in a page object and a document envelope. It loads the element, its page and
   * the page's document.
   */
  private ProcessedData generateElementSyncJson(SyncItem syncItem) {
    ProcessedData processedData = new ProcessedData();
    JSONObject docSyncJson = new JSONObject();
    try {
      ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementEdited(
          syncItem.localId);
      // Drops later ELEMENT entries for this element before building, keeping the entry with this
      // timestamp.
      removeNextOccurrences(elementEntity.getLocalId(), SYNC_TYPE.ELEMENT, syncItem.timeStamp);

      PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(
          elementEntity.getPageId());
      DocumentEntity docEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(
          pageEntity.getDocumentId());

      boolean isCreateAction = false;
      boolean isPageInsertAction = false;
      boolean isForceUploadRequest = false;
      // A document not on the server makes this a create request, and the envelope gets no
      // document_id, version or action keys.
      if (docEntity.getServerId() == -1) {
        // Create action means that document is to be inserted to server
        isCreateAction = true;
      }

      if (pageEntity.getServerId() == -1) {
        // The parent page is not yet on the server
        isPageInsertAction = true;
      }

      // Force upload follows the parent document's resolve-conflict value of 1, not a flag on the
      // element.
      if (docEntity.getResolveConflict() == 1) {
        isForceUploadRequest = true;
      }

      boolean isPassedAllCriteria = true;

      if (docEntity.getDocumentName() == null || docEntity.getDocumentName().length() == 0) {
        isPassedAllCriteria = false;
      }

      if (isCreateAction) {
        processedData.setAPIAction(ProcessedData.API_ACTION.CREATE);
      } else {
        processedData.setAPIAction(ProcessedData.API_ACTION.EDIT);
        boolean isDocumentEdited = docEntity.getEditStatus() != 0;
        // A page with the element is always sent, so child_action is 1
        boolean isDocumentChildEdited = true;

        docSyncJson.put("document_id", docEntity.getServerId());
        docSyncJson.put("version", docEntity.getVersion());
        docSyncJson.put("action", isDocumentEdited ? 1 : 0);
        docSyncJson.put("child_action", isDocumentChildEdited ? 1 : 0);
      }

      if (isPassedAllCriteria == false) {
        InkLog.e(TAG, "Failed to pass required criteria to sync [ELEMENT #] " + syncItem);
        return null;
      }

      // Document name, type, files and properties are added only if the document itself has edit
      // or property flags set.
      docSyncJson = updateDocumentSyncJson(docSyncJson, docEntity, processedData);

      JSONObject pageObj = new JSONObject();
      // The page object always lists the element as a child. It is an insert when the page has no
      // server id, otherwise an edit.
      if (isPageInsertAction) {
        pageObj.put("action", ACTION_INSERT);
      } else {
        pageObj.put("action", ACTION_EDIT);
      }
      pageObj.put("temp_id", pageEntity.getLocalId());
      pageObj.put("child_action", 1);
      pageObj.put("page_id", pageEntity.getServerId());
      pageObj.put("version", pageEntity.getVersion());
      pageObj.put("page_index", pageEntity.getPageIndex());

      JSONArray elementArray = new JSONArray();
      // The element builder resets the element's flags and adds its revert entry before the zip is
      // built below.
      JSONObject eLObj = generateElementSyncJson(processedData, elementEntity);
      if (eLObj != null) {
        elementArray.put(eLObj);
      }
      pageObj.put("elements", elementArray);

      JSONArray ssArray = new JSONArray();
      ssArray.put(pageObj);
      docSyncJson.put("pages", ssArray);

      processedData.setDocumentId(docEntity.getLocalId());
      processedData.setPageId(pageEntity.getLocalId());
      processedData.setElementId(elementEntity.getLocalId());
      processedData.setType(syncItem.type);
      processedData.setProcessedJson(docSyncJson);
      // Zipped after the JSON is set and after the element builder has added any data file.
      processedData.createZipFile();
      processedData.setRetryRequest(syncItem.retry);
      processedData.setInterrupted(syncItem.interrupted);
      processedData.setForceUploadRequest(isForceUploadRequest);
    } catch (Exception ex) {
      processedData = null;
      InkLog.printStackTrace(ex);
    }
    return processedData;
  }

  /**
   * Removes copies of sync entries from syncItemQueue for the item being processed, if any are available.
   * 
   * @param localId
   * @param syncType
   * @param retryTimeStamp
   *          of item being processed
   * @return true if any copy was removed
   */
  private boolean removeNextOccurrences(int localId, SYNC_TYPE syncType, long retryTimeStamp) {
    boolean sameItemAvailable = false;
    synchronized (syncItemQueue) {
    Iterator<SyncItem> iteratorItem = syncItemQueue.iterator();
    while (iteratorItem.hasNext()) {
      SyncItem data = iteratorItem.next();
      if (!data.isResolveConflict && data.localId == localId && data.type == syncType
          && data.timeStamp != retryTimeStamp) {

        InkLog.w(TAG, "REMOVING DUPLICATE ENTRIES OF PROCESSING ITEM @" + data.localId + " [" + data.type.name() + "]");
        iteratorItem.remove();

        // A removed entry with a row id also loses its stored row, so processAnyPendingUploads
        // will not replay it.
        if (data.processId != -1) {
          InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(mContext);
          if (dbHelper.initDB()) {
            deleteProcessedDataEntryByID(dbHelper, data.processId);
          }
        }
        sameItemAvailable = true;
      }
    }
    }

    return sameItemAvailable;
  }

  /**
   * Sends one prepared request and returns success with any CloudError. It runs on the worker
   * thread, and all database effects of the response go through the parser classes.
   */
  private UploadResult sync(ProcessedData processedData) {
    InkLog.i(TAG, "Retry Count : " + retryCount);
    InkLog.i(TAG, "Revert Edit Status JSON : " + mRevertEditStatusJson);
    InkLog.i(TAG, "Upload Sync JSON : " + processedData.getJson());
    InkLog.i(TAG, "Processed Files #" + processedData.getFiles().size());

    // A delete needs no attachments: only the server id from the JSON, the version and the force
    // flag go to the server.
    if (processedData.getAPIAction() == ProcessedData.API_ACTION.DELETE) {
      try {
        JSONObject json = new JSONObject(processedData.getJson());
        // optLong returns -1 when the JSON has no id.
        long id = json.optLong("id", -1);
        NotificationManager.getInstance().sendDocumentDeleteStartedNotification(processedData.getDocumentId());
        AsyncResult asyncResult = RequestManager.deleteDocument(id, processedData.getVersion(),
            processedData.isForceDelete());

        // An interrupted thread, for example after a logout, is reported as failure and its
        // response is not applied.
        if (Thread.currentThread() != null && Thread.currentThread().isInterrupted()) {
          return new UploadResult(false, null);
        } else {
          UploadResult result;
          boolean isSuccess;
          synchronized (GLOBAL_EDIT_LOCK) {
            isSuccess = ParseUploadSyncResponse.deleteDocument(id, processedData.getDocumentId(),
                asyncResult.getResponseCode(), asyncResult.getData());
          }
          result = new UploadResult(isSuccess, null);
          if (!isSuccess) {
            result.error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
          }
          return result;
        }
      } catch (JSONException ex) {
        return new UploadResult(false, null);
      }
    } else {
      boolean isDocUploadRequired = false;
      CloudError error = null;
      // Retries skip the start notification so listeners see one start per upload.
      if (!processedData.isRetryRequest) {
        NotificationManager.getInstance().sendDocumentUploadStartedNotification(processedData.getDocumentId());
      } else {
        InkLog.d(TAG, "A retry request-Not sending upload start notification !!!");
      }
      /**
       * <p>
       * Checking if any supporting files to be uploaded
       * </p>
       * If YES they are checked against the upload configuration first, else<br>
       * no need to upload the supporting files
       * 
       */
      AsyncResult asyncResult = null;

      // Upload limits are fetched only when attachments exist. A request without files goes
      // straight to the upload call.
      if (processedData.getFiles().size() > 0) {
        asyncResult = RequestManager.getUploadConfiguration();
        if (asyncResult.getResponseCode() == 200) {
          try {
            JSONObject jObj = new JSONObject(asyncResult.getData());
            long maxFileSize = jObj.getLong("max_file_size");
            long remainingQuote = jObj.getLong("quota_available");
            long chunkSize = jObj.getLong("chunk_size");
            long chunkThreshold = jObj.getLong("chunk_threshold");
            // The quota check compares the zip size. A null zip, left when zipping failed, throws
            // here and ends in the catch as UNEXPECTED_ERROR.
            if (processedData.zipFile.length() <= remainingQuote) {
              for (File file : processedData.getFiles()) {
                // Each file is checked against the per-file limit. The first file over the limit
                // stops the loop with FILE_SIZE_EXCEEDS_LIMIT.
                if (file.length() > maxFileSize) {
                  isDocUploadRequired = false;
                  error = CloudError.FILE_SIZE_EXCEEDS_LIMIT;
                  InkLog.w(TAG, "File Size Exceeds the maximum size limit #fileSize @" + file.length() + " #SizeLimit @"
                      + maxFileSize);
                  break;
                } else {
                  isDocUploadRequired = true;
                }
              }

              if (isDocUploadRequired) {
                InkLog.d(TAG, "Zip File Size = " + processedData.zipFile.length() / (1024 * 1024) + "MB");
                InkLog.d(TAG, "Chunk Threshold = " + chunkThreshold / (1024 * 1024) + "MB");
                InkLog.d(TAG, "Maximum Chunk Size = " + chunkSize / (1024 * 1024) + "MB");
                // A zip larger than the threshold goes up in chunks first. Example: with a 10 MB
                // threshold, a 30 MB zip is chunked and a 5 MB zip is sent with the request.
                if (processedData.zipFile.length() > chunkThreshold) {
                  CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
                  // The saved document id, upload id and offset let an unfinished chunked upload
                  // of the same document resume after a restart.
                  int chunkDocId = CloudBasePreference.getIntPreference("pref_chunk_document_id");
                  String chunkUploadId = CloudBasePreference.getPreference("pref_chunk_upload_id");
                  long offset = CloudBasePreference.getLongPreference("pref_chunk_off_set");
                  processedData.setUploadingZipFile();
                  // For the same document, the new zip is compared with uploading.zip by entry
                  // names and CRCs. If they match, the new zip is deleted and the upload resumes
                  // from the saved offset. If they differ, the old upload is aborted and starts
                  // over from 0.
                  if (chunkDocId == processedData.getDocumentId()) {
                    if (compareFiles(processedData.getZipFile(), processedData.getUploadingZipFile())) {
                      InkLog.d(TAG, "Chunk Upload-Zip files are same !!");
                      processedData.getZipFile().delete();
                    } else {
                      InkLog.d(TAG, "Chunk Upload-Zip files are not same !!");
                      if (!chunkUploadId.isEmpty()) {
                        try {
                          InkLog.w(TAG, "Aborting previous chunk upload !!!");
                          RequestManager.abortChunkUpload(chunkUploadId);
                        } catch (Exception ex) {
                          ex.printStackTrace();
                        }
                      }
                      CloudBasePreference.removePreference("pref_chunk_upload_id");
                      CloudBasePreference.removePreference("pref_chunk_off_set");

                      processedData.getUploadingZipFile().delete();
                      chunkUploadId = "";
                      offset = 0;
                    }
                  } else {
                    // A different document means the saved chunk state belongs to another upload.
                    // It is aborted and cleared, and this document's id is recorded.
                    if (!chunkUploadId.isEmpty()) {
                      try {
                        InkLog.w(TAG, "Aborting previous chunk upload !!!");
                        RequestManager.abortChunkUpload(chunkUploadId);
                      } catch (Exception ex) {
                        ex.printStackTrace();
                      }
                    }
                    CloudBasePreference.removePreference("pref_chunk_upload_id");
                    CloudBasePreference.removePreference("pref_chunk_off_set");
                    CloudBasePreference.setPreference("pref_chunk_document_id", processedData.getDocumentId());
                    chunkUploadId = "";
                    offset = 0;
                  }

                  // A fresh chunk upload moves upload.zip to uploading.zip, so the file survives
                  // the next createZipFile, which overwrites upload.zip.
                  if (offset == 0) {
                    processedData.renameUploadZipFile();
                  }

                  // When the saved offset equals the file length, every chunk has been sent and
                  // only the final request with the saved upload id remains.
                  if (processedData.uploadingZipFile.length() == offset) {
                    isDocUploadRequired = true;
                    processedData.setUploadId(chunkUploadId);
                  } else {
                    asyncResult = RequestManager.uploadChunkContent(processedData.uploadingZipFile, chunkUploadId,
                        offset, chunkSize);
                    if (asyncResult.getResponseCode() == 200) {
                      JSONObject chunkObj = new JSONObject(asyncResult.getData());
                      // The upload id returned here is sent with the final document request.
                      processedData.setUploadId(chunkObj.getString("upload_id"));
                      isDocUploadRequired = true;
                    } else {
                      error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                      // For code 604, HTTP 503 or code 601 the cleared flags are restored at once,
                      // since the request will not go out.
                      if (error.getErrorCode() == 604
                          || error.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE
                          || error.getErrorCode() == 601) {
                        revertEditStatusOfDocument();
                      }
                      isDocUploadRequired = false;
                    }
                  }
                } else {
                  isDocUploadRequired = true;
                }
              }
            } else {
              // A zip larger than the remaining quota is not sent and fails with
              // USER_QUOTA_EXCEEDS.
              isDocUploadRequired = false;
              error = CloudError.USER_QUOTA_EXCEEDS;
              InkLog.w(TAG, "User quota exceeds the storage limit #fileSize @" + processedData.zipFile.length()
                  + " #SizeLimit @" + remainingQuote);
            }
          } catch (Exception ex) {
            error = CloudError.UNEXPECTED_ERROR;
            isDocUploadRequired = false;
          }
        } else {
          isDocUploadRequired = false;
          error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
          // A failed configuration call with code 604, HTTP 503 or code 601 also restores the
          // cleared flags.
          if (error.getErrorCode() == 604
              || error.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE
              || error.getErrorCode() == 601) {
            revertEditStatusOfDocument();
          }
        }
      } else {

        isDocUploadRequired = true;
      }
      /**
       * <p>
       * If <b>Document Upload</b> request has to be send to the server then, <br/>
       * Zip file has to be added or zip file not required
       * </p>
       */
      if (isDocUploadRequired) {

        // The request id is recorded as pending before sending. If the result is never processed,
        // sync() can later ask the server for this request's status.
        MiscDao.getInstance().insertToPendingRequests(processedData.requestId, null, System.currentTimeMillis(), null);

        InkLog.d(TAG, "Uploading document..... ");
        // Save-as-new requests go to the copy endpoint; all others go to the upload endpoint, with
        // a flag for create.
        if (processedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW) {
          asyncResult = RequestManager.copyDocument(processedData.getJson(), processedData.getZipFile(),
              processedData.getLastSyncDate(), processedData.getUploadId(), processedData.getRequestId());
        } else {
          asyncResult = RequestManager.uploadDocumentContent(processedData.getJson(), processedData.getZipFile(),
              processedData.getAPIAction() == ProcessedData.API_ACTION.CREATE, processedData.getLastSyncDate(),
              processedData.getUploadId(), processedData.getRequestId());
        }
      } else {
        // When nothing was sent, the local error code stands in for the response code, so the
        // parser sees a failure.
        asyncResult.setResponseCode(error.getErrorCode());
      }
      // An interrupt during the network call, for example from a logout, ends the attempt without
      // parsing its response.
      if (Thread.currentThread() != null && Thread.currentThread().isInterrupted()) {
        return new UploadResult(false, null);
      } else {
        synchronized (GLOBAL_EDIT_LOCK) {
          try {
            // The parser receives the revert list as a string, so on failure it can set the
            // cleared flags back.
            ParseUploadSyncResponse.processDocumentUploadResponse(processedData, asyncResult.getResponseCode(),
                asyncResult.getData(), mRevertEditStatusJson.toString(), error);

            ParseDownloadSyncResponse.processTemporaryDownloadedDocument(processedData.getDocumentId());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        boolean isSuccess = false;
        // Only a 200 response counts as success; any other code yields a CloudError built from the
        // response unless one was already set.
        if (asyncResult.getResponseCode() == 200) {
          isSuccess = true;
        } else {
          isSuccess = false;
        }

        if (!isSuccess && error == null) {
          error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
        }

        return new UploadResult(isSuccess, error);
      }
    }
  }

  /**
   * Result of one upload attempt. error may be null on success and on interrupted or delete-parse
   * failures.
   */
  class UploadResult {
    boolean isSuccess;
    CloudError error;

    UploadResult(boolean isSuccess, CloudError error) {
      this.isSuccess = isSuccess;
      this.error = error;
    }
  }

  /**
   * Adds all documents of the current user that are pending sync to the upload queue.
   * 
   * @throws CloudError
   */
  public void addPendingDocumentsToSyncQueue() throws CloudError {
    // Queues every document of the current user that getDocumentsToSync returns. Each goes in with
    // processId -1 and without the auto-upload batching.
    UserDao userDao = UserDao.getInstance(mContext);
    String userId = userDao.getUserId();

    DocumentDao dao = DocumentDao.getInstance(mContext);
    ArrayList<DocumentEntity> editedDocEntityList = dao.getDocumentsToSync(userId);
    for (DocumentEntity docEntity : editedDocEntityList) {
      syncDocument(docEntity.getLocalId(), false);
    }

    InkLog.i(TAG, "Added pending sync documents to upload queue");
  }

  /**
   * Requests upload of all edited documents of the current user.
   * 
   * @throws CloudError
   */
  public void syncAllDocuments() throws CloudError {
    // Uses syncDocument(int), so each document is batched or stored per the auto-upload setting.
    // With auto upload on, only the last id is batched, and the batch then queues all pending
    // documents.
    UserDao userDao = UserDao.getInstance(mContext);
    String userId = userDao.getUserId();

    DocumentDao dao = DocumentDao.getInstance(mContext);
    ArrayList<DocumentEntity> editedDocEntityList = dao.getDocumentsToSync(userId);
    for (DocumentEntity docEntity : editedDocEntityList) {
      syncDocument(docEntity.getLocalId());
    }

    InkLog.i(TAG, "Added all edited documents to upload queue");
  }

  /**
   * A callback interface to know the status of document marked as Upload Start, success and failure.
   * 
   */
  public interface UploadSyncCompleteListener {

    /**
     * When the document upload is started
     * 
     * @param documentId
     */
    public void onUploadStart(int documentId);

    /**
     * When the document marked as onUploadSuccess after uploading
     * 
     * @param documentId
     */
    public void onUploadSuccess(int documentId);

    /**
     * When the document marked as onUploadFailure after uploading
     * 
     * @param documentId
     */
    public void onUploadFailure(int documentId);

  }

  /**
   * To clear the upload sync queue
   */
  public void clearUploadQueue() {
    // Clearing also drops the head being processed. sync() then calls remove() on an empty queue,
    // which SyncQueue answers with null instead of throwing.
    if (syncItemQueue != null && syncItemQueue.size() > 0) {
      synchronized (syncItemQueue) {
        syncItemQueue.clear();
      }
    }
  }

  /**
   * An entry of the sync queue
   */
  private class SyncItem {
    private SYNC_TYPE type;
    private int localId;
    private long timeStamp;
    private boolean retry;
    private boolean interrupted;
    private boolean isResolveConflict;
    private boolean isForceUpload;
    private boolean isCopy;
    private int processId;

    /**
     * Used by insertAsNext; all flags false and no stored row.
     */
    private SyncItem(int localId, long timeStamp, SYNC_TYPE type) {
      this.localId = localId;
      this.timeStamp = timeStamp;
      this.type = type;
      retry = false;
      interrupted = false;
      isResolveConflict = false;
      isForceUpload = false;
      isCopy = false;
      processId = -1;
    }

    /**
     * Leaves the conflict, force and copy flags at their false defaults.
     */
    private SyncItem(int localId, long timeStamp, SYNC_TYPE type, boolean retry, boolean interrupted) {
      this.localId = localId;
      this.timeStamp = timeStamp;
      this.type = type;
      this.retry = retry;
      this.interrupted = interrupted;
      processId = -1;
    }

    /**
     * processId is not assigned here, so it keeps the int default 0.
     */
    private SyncItem(int localId, long timeStamp, SYNC_TYPE type, boolean retry, boolean interrupted,
        boolean isResolveConflict) {
      this.localId = localId;
      this.timeStamp = timeStamp;
      this.type = type;
      this.retry = retry;
      this.interrupted = interrupted;
      this.isResolveConflict = isResolveConflict;
    }

    private SyncItem(int processId, int localId, long timeStamp, SYNC_TYPE type, boolean retry, boolean interrupted,
        boolean isResolveConflict, boolean isForceUpload, boolean isCopy) {
      this.processId = processId;
      this.localId = localId;
      this.timeStamp = timeStamp;
      this.type = type;
      this.retry = retry;
      this.interrupted = interrupted;
      this.isResolveConflict = isResolveConflict;
      this.isForceUpload = isForceUpload;
      this.isCopy = isCopy;
    }

  }

  /**
   * Queue of Sync Entities
   */
  private class SyncQueue extends LinkedList<SyncItem> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns null on an empty queue instead of throwing, so the removals in sync() still work
     * after clearUploadQueue has emptied the queue.
     */
    @Override
    public synchronized SyncItem remove() {
      SyncItem syncItem;
      if (size() > 0) {
        syncItem = super.remove();
      } else {
        syncItem = null;
      }
      return syncItem;
    }

    /**
     * Index 1 is right behind the head, which stays in the queue while sync() processes it, so the
     * new item runs next.
     */
    private void insertAsNext(int localId, SYNC_TYPE syncType) {
      if (size() == 0) {
        addLast(new SyncItem(localId, new Date().getTime(), syncType));
      } else {
        add(1, new SyncItem(localId, new Date().getTime(), syncType));
      }
    }
  }

  /**
   * Records which edit statuses were cleared for an entity, so that they can be restored if the upload fails
   * 
   * @param table
   * @param localId
   * @param editStatus
   * @param propertyEditStatus
   * @param childEditStatus
   * @param fileUpdatedStatus
   */
  private void addToRevertEditStatusList(SYNC_TYPE table, int localId, boolean editStatus,
      boolean propertyEditStatus, boolean childEditStatus, boolean fileUpdatedStatus) throws Exception {
    // table is the SYNC_TYPE ordinal and only flags that were cleared are stored. Page property
    // and child flags use the document_* key names and are mapped back to page_* columns on
    // revert.
    JSONObject json = new JSONObject();
    json.put("table", table.ordinal());
    json.put("localId", localId);
    if (editStatus) {
      json.put("edit_status", editStatus);
    }
    if (propertyEditStatus) {
      json.put("document_property_edit_status", propertyEditStatus);
    }
    if (childEditStatus) {
      json.put("document_child_edit_status", childEditStatus);
    }
    if (fileUpdatedStatus) {
      json.put("file_updated_status", fileUpdatedStatus);
    }
    // Appends to the list for the request being built; clearRevertEditStatusList must have created
    // the array first.
    mRevertEditStatusJson.put(json);
  }

  /**
   * To clear revert edit status list
   */
  private void clearRevertEditStatusList() {
    // Called before each request is built, so the list only describes that request.
    mRevertEditStatusJson = new JSONArray();
  }

  /**
   * Returns false when the uploading zip is missing. Otherwise both archives are opened and
   * compared, and both are closed even if the comparison throws.
   */
  public boolean compareFiles(File uploadFile, File uploadingFile) throws Exception {
    boolean isFileSame = true;
    if (!uploadingFile.exists()) {
      InkLog.i(TAG, "Saved zip file not exists !!!!!!!!!");
      isFileSame = false;
    } else {
      ZipFile zipFile1 = null;
      ZipFile zipFile2 = null;
      try {
        zipFile1 = new ZipFile(uploadFile);
        zipFile2 = new ZipFile(uploadingFile);
        isFileSame = compareZipFiles(zipFile1, zipFile2);
      } finally {
        if (zipFile1 != null) {
          zipFile1.close();
        }
        if (zipFile2 != null) {
          zipFile2.close();
        }
      }
    }
    return isFileSame;
  }

  /**
   * Two archives match when they hold the same number of entry names and each name has the same
   * CRC in both. Entry order does not matter, and a name repeated in one archive counts once.
   */
  private boolean compareZipFiles(ZipFile zipFile1, ZipFile zipFile2) {
    LinkedHashMap<String, Long> uploadContent = new LinkedHashMap<String, Long>();
    LinkedHashMap<String, Long> savedContent = new LinkedHashMap<String, Long>();

    Enumeration<?> enumeration = zipFile1.entries();
    while (enumeration.hasMoreElements()) {
      ZipEntry entry = (ZipEntry) enumeration.nextElement();
      String name = entry.getName();
      long crc = entry.getCrc();
      uploadContent.put(name, crc);
    }

    enumeration = zipFile2.entries();
    while (enumeration.hasMoreElements()) {
      ZipEntry entry = (ZipEntry) enumeration.nextElement();
      String name = entry.getName();
      long crc = entry.getCrc();
      savedContent.put(name, crc);
    }

    if (uploadContent.size() == savedContent.size()) {
      Iterator<String> uploadIter = uploadContent.keySet().iterator();
      while (uploadIter.hasNext()) {
        String key = uploadIter.next();
        if (savedContent.containsKey(key)) {
          if (!uploadContent.get(key).equals(savedContent.get(key))) {
            return false;
          }
        } else {
          return false;
        }
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * Queues every document in the user's deleted list, with no processed_data row; the document
   * builder turns each into a DELETE when it exists on the server.
   */
  public void addPendingDeletedDocumentsToSyncQueue() throws CloudError {
    UserDao userDao = UserDao.getInstance(mContext);
    String userId = userDao.getUserId();

    DocumentDao dao = DocumentDao.getInstance(mContext);
    ArrayList<DocumentEntity> documentList = dao.getDeletedDocumentList(userId);
    for (DocumentEntity docEntity : documentList) {
      syncDocument(docEntity.getLocalId(), false);
    }

    InkLog.i(TAG, "Added pending delete-sync documents to upload queue");
  }

  /**
   * One prepared request: its JSON, attachment files and zip, API action, ids, flags and the
   * processed_data row id in uniqueId. addProcessedDataToDB persists it, and the fetch methods
   * rebuild a partial copy from the table.
   */
  public static class ProcessedData {
    /**
     * Read and write buffer size, in bytes, used by createZipFile.
     */
    private static final short BUFFER = 2048;
    private List<File> processedFiles = new ArrayList<File>();
    private File zipFile = null;
    private File uploadingZipFile = null;

    public enum API_ACTION {
      CREATE, EDIT, DELETE, SAVE_AS_NEW
    }

    private SYNC_TYPE type;
    private JSONObject processedJson;
    private int uniqueId;
    private int documentId;
    private int pageId;
    private int elementId;
    private API_ACTION action = API_ACTION.CREATE;
    private boolean isRetryRequest = false;
    private boolean isForceUpload = false;
    private boolean isForceDelete = false;
    private long lastSyncDate;
    private int version;
    private String uploadId;
    private boolean isInterrupted = false;
    private String revertJson;
    private String requestId;

    public int getUniqueId() {
      return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
      this.uniqueId = uniqueId;
    }

    public int getDocumentId() {
      return documentId;
    }

    public void setDocumentId(int documentId) {
      this.documentId = documentId;
    }

    public int getPageId() {
      return pageId;
    }

    public void setPageId(int pageId) {
      this.pageId = pageId;
    }

    public int getElementId() {
      return elementId;
    }

    public void setElementId(int elementId) {
      this.elementId = elementId;
    }

    public API_ACTION getAPIAction() {
      return action;
    }

    public void setAPIAction(API_ACTION action) {
      this.action = action;
    }

    public SYNC_TYPE getType() {
      return type;
    }

    public void setType(SYNC_TYPE type) {
      this.type = type;
    }

    private void setProcessedJson(JSONObject processedJson) {
      this.processedJson = processedJson;
    }

    private void addFile(File file) {
      processedFiles.add(file);
    }

    public boolean isRetryRequest() {
      return isRetryRequest;
    }

    public void setRetryRequest(boolean isRetryRequest) {
      this.isRetryRequest = isRetryRequest;
    }

    public boolean isForceUploadRequest() {
      return isForceUpload;
    }

    public void setForceUploadRequest(boolean isForceUpload) {
      this.isForceUpload = isForceUpload;
    }

    public boolean isForceDelete() {
      return isForceDelete;
    }

    public void setForceDelete(boolean isForceDelete) {
      this.isForceDelete = isForceDelete;
    }

    /**
     * An unset JSON is sent and stored as an empty string.
     */
    public String getJson() {
      return processedJson == null ? "" : processedJson.toString();
    }

    public List<File> getFiles() {
      return processedFiles;
    }

    public File getUploadingZipFile() {
      return uploadingZipFile;
    }

    /**
     * Points at uploading.zip beside the current zip, so zipFile must already be set. An existing
     * value is kept.
     */
    public void setUploadingZipFile() {
      if (uploadingZipFile == null) {
        uploadingZipFile = new File(zipFile.getParent() + File.separatorChar + "uploading.zip");
      }
    }

    /**
     * Any older uploading.zip is deleted first; renameTo does not replace an existing file on
     * every platform.
     */
    public void renameUploadZipFile() {
      try {
        if (zipFile.exists()) {
          uploadingZipFile = new File(zipFile.getParent() + File.separatorChar + "uploading.zip");
          if (uploadingZipFile.exists()) {
            uploadingZipFile.delete();
          }
          zipFile.renameTo(uploadingZipFile);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    public File getZipFile() {
      return zipFile;
    }

    public void setZipFile(File zipFile) {
      this.zipFile = zipFile;
    }

    /**
     * Packs every attached file into Zip/upload.zip under the user storage area, replacing any
     * earlier upload.zip. With no files, or an unwritable root, zipFile stays unchanged.
     */
    public void createZipFile() {
      BufferedInputStream origin = null;
      FileOutputStream dest = null;
      ZipOutputStream out = null;
      try {
        // Nothing to pack if there are no supporting files
        if (processedFiles.size() == 0) {
          return;
        }
        File root = Utilities.getStorageRoot();
        if (root.canWrite()) {
          File dirUserArea = Utilities.getUserStorageLocation(root);
          File zipDirectory = new File(dirUserArea, "Zip");
          if (!zipDirectory.isDirectory()) {
            zipDirectory.mkdir();
          }
          zipFile = new File(zipDirectory, "upload.zip");
          if (zipFile.exists()) {
            zipFile.delete();
          }
          zipFile.createNewFile();

          dest = new FileOutputStream(zipFile);
          out = new ZipOutputStream(new BufferedOutputStream(dest));
          // Entries are stored with no compression; only the packing into a single file matters
          // here.
          out.setLevel(Deflater.NO_COMPRESSION);
          byte data[] = new byte[BUFFER];

          InkLog.d(TAG, "Zip Compression Starting......");
          for (File file : processedFiles) {
            InkLog.i(TAG, "Adding: " + file.getName());
            FileInputStream fi = new FileInputStream(file);
            origin = new BufferedInputStream(fi, BUFFER);

            // Setting the entry with file name
            ZipEntry entry = new ZipEntry(file.getName());
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER)) != -1) {
              out.write(data, 0, count);
            }
            origin.close();
          }
          // Closing the stream writes the zip directory and also closes the file stream underneath
          // it.
          out.close();
          InkLog.d(TAG, "Zip Compression Ending......");
        }
      } catch (Exception e) {
        e.printStackTrace();
        closeQuietly(origin);
        closeQuietly(out);
        closeQuietly(dest);
        // A partly written zip is not sent.
        zipFile = null;
      }
    }

    private static void closeQuietly(Closeable stream) {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    public long getLastSyncDate() {
      return lastSyncDate;
    }

    public void setLastSyncDate(long lastSyncDate) {
      this.lastSyncDate = lastSyncDate;
    }

    public int getVersion() {
      return version;
    }

    public void setVersion(int version) {
      this.version = version;
    }

    public String getUploadId() {
      return uploadId;
    }

    public void setUploadId(String uploadId) {
      this.uploadId = uploadId;
    }

    public boolean isInterrupted() {
      return isInterrupted;
    }

    public void setInterrupted(boolean isInterrupted) {
      this.isInterrupted = isInterrupted;
    }

    public String getRevertJson() {
      return revertJson;
    }

    public void setRevertJson(String revertJson) {
      this.revertJson = revertJson;
    }

    public String getRequestId() {
      return requestId;
    }

    public void setRequestId(String requestId) {
      this.requestId = requestId;
    }

  }

  /**
   * Writes every request field to processed_data. It inserts a new row and returns its id, or
   * updates the row with uniqueId and returns that id. It returns -1 if the database cannot be
   * opened, the write throws, or the insert fails.
   */
  public int addProcessedDataToDB(ProcessedData processedData, boolean isUpdate) {
    int processId = -1;
    InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(mContext);
    if (dbHelper.initDB()) {
      try {
        ContentValues values = new ContentValues();

        values.put("document_id", processedData.getDocumentId());
        values.put("action", processedData.getAPIAction().ordinal());
        values.put("page_id", processedData.getPageId());
        values.put("element_id", processedData.getElementId());
        values.put("sync_type", processedData.getType().ordinal());
        values.put("is_retry_request", processedData.isRetryRequest() ? 1 : 0);
        values.put("is_force_upload", processedData.isForceUploadRequest() ? 1 : 0);
        values.put("is_force_delete", processedData.isForceDelete() ? 1 : 0);
        values.put("last_sync_date", processedData.getLastSyncDate());
        values.put("version", processedData.getVersion());
        values.put("upload_id", processedData.getUploadId());
        values.put("file_path", processedData.getZipFile() != null ? processedData.getZipFile().getAbsolutePath() : "");
        // The current revert list is stored with the row. This is why sync() builds the request
        // before updating its row.
        if (mRevertEditStatusJson != null) {
          values.put("revert_edit_json", mRevertEditStatusJson.toString());
        }
        values.put("processed_json", processedData.getJson());
        values.put("request_id", processedData.getRequestId());
        if (!isUpdate) {
          processId = (int) dbHelper.getDB().insert("processed_data", "", values);
          InkLog.e(TAG, "Inserted process data to Table.PROCESSED_DATA @@ID : " + processId + " @DOCUMENT_ID : ");
        } else {
          dbHelper.getDB().update("processed_data", values, "id=?",
              new String[] { String.valueOf(processedData.getUniqueId()) });
          InkLog.e(TAG, "Updated process data to Table.PROCESSED_DATA @@ID : " + processedData.getUniqueId());
          processId = processedData.getUniqueId();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return processId;
  }

  /**
   * Loads every stored request, reading columns by position: 0 id, 1 document, 2 action, 3 page, 4
   * element, 5 sync type, 6 to 8 flags, 14 revert JSON, 16 request id. The table's column order
   * must match these indexes.
   */
  private ArrayList<ProcessedData> fetchProcessedDataListFromDB() {
    ArrayList<ProcessedData> processDataList = new ArrayList<ProcessedData>();
    try {
      Cursor processDataCursor = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDB()
          .query("processed_data", null, null, null, null, null, null);

      if (processDataCursor.moveToFirst()) {
        do {
          ProcessedData data = new ProcessedData();
          data.setUniqueId(processDataCursor.getInt(0));
          data.setDocumentId(processDataCursor.getInt(1));
          data.setAPIAction(ProcessedData.API_ACTION.values()[processDataCursor.getInt(2)]);
          data.setPageId(processDataCursor.getInt(3));
          data.setElementId(processDataCursor.getInt(4));
          data.setType(SYNC_TYPE.values()[processDataCursor.getInt(5)]);
          data.setRetryRequest((processDataCursor.getInt(6) == 1) ? true : false);
          data.setForceUploadRequest((processDataCursor.getInt(7) == 1) ? true : false);
          data.setForceDelete((processDataCursor.getInt(8) == 1) ? true : false);
          data.setRevertJson(processDataCursor.getString(14));
          // Every loaded row is treated as an interrupted request; date, version, upload id and
          // zip path are not read back.
          data.setInterrupted(true);
          data.setRequestId(processDataCursor.getString(16));
          InkLog.i(TAG, "Got processed data from DB : ProcessedData ID : " + data.getUniqueId());
          processDataList.add(data);
        } while (processDataCursor.moveToNext());
      }

      InkSpaceDBHelper.closeCursor(processDataCursor);
    } catch (CloudError e) {
      InkLog.printStackTrace(e);
    }
    return processDataList;
  }

  /**
   * Same column mapping as fetchProcessedDataListFromDB, for the first row with the given request
   * id. Returns null when no row matches or a CloudError is thrown.
   */
  private ProcessedData getProcessDataFromRequestId(String requestId) {
    ProcessedData processedData = null;
    try {
      Cursor processDataCursor = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDB()
          .query("processed_data", null, "request_id = ?", new String[] { requestId }, null, null, null);

      if (processDataCursor.moveToFirst()) {

        ProcessedData data = new ProcessedData();
        data.setUniqueId(processDataCursor.getInt(0));
        data.setDocumentId(processDataCursor.getInt(1));
        data.setAPIAction(ProcessedData.API_ACTION.values()[processDataCursor.getInt(2)]);
        data.setPageId(processDataCursor.getInt(3));
        data.setElementId(processDataCursor.getInt(4));
        data.setType(SYNC_TYPE.values()[processDataCursor.getInt(5)]);
        data.setRetryRequest((processDataCursor.getInt(6) == 1) ? true : false);
        data.setForceUploadRequest((processDataCursor.getInt(7) == 1) ? true : false);
        data.setForceDelete((processDataCursor.getInt(8) == 1) ? true : false);
        data.setRevertJson(processDataCursor.getString(14));
        data.setInterrupted(true);
        data.setRequestId(processDataCursor.getString(16));
        InkLog.i(TAG, "Got processed data from DB : ProcessedData ID : " + data.getUniqueId());
        processedData = data;
      }

      InkSpaceDBHelper.closeCursor(processDataCursor);
    } catch (CloudError e) {
      InkLog.printStackTrace(e);
    }
    return processedData;
  }

  /**
   * Clears every stored request.
   */
  public void deleteProcessedDataEntriesFromDB(InkSpaceDBHelper dbHelper) {
    try {
      dbHelper.getDB().delete("processed_data", null, null);
      InkLog.e(TAG, "Deleted all entries from Table.PROCESSED_DATA ");
    } catch (Exception ex) {
      InkLog.printStackTrace(ex);
    }
  }

  public void deleteProcessedDataEntryByID(InkSpaceDBHelper dbHelper, int processId) {
    try {
      dbHelper.getDB().delete("processed_data", "id = ?", new String[] { String.valueOf(processId) });
      InkLog.e(TAG, "Deleted entry from Table.PROCESSED_DATA @ID : " + processId);
    } catch (Exception ex) {
      InkLog.printStackTrace(ex);
    }
  }

  /**
   * With addToQueue false, sets the cleared flags of every stored request back to 1. With
   * addToQueue true, it re-queues each stored request as interrupted under its row id instead. The
   * row of the interrupted item in progress is skipped.
   */
  public void processAnyPendingUploads(boolean addToQueue) {
    try {
      InkLog.i(TAG, "Processing Pending uploads !!!");
      ArrayList<ProcessedData> interruptedDataList = new ArrayList<ProcessedData>(fetchProcessedDataListFromDB());

      if (interruptedDataList != null && interruptedDataList.size() > 0) {
        boolean isOnline = Utilities.isOnline();
        for (ProcessedData interruptedData : interruptedDataList) {
          // The stored row of the interrupted item now being processed is skipped, so its state is
          // not changed while the item is handled.
          if (currentSyncItem != null
              && currentSyncItem.interrupted
              && ((currentSyncItem.type == SYNC_TYPE.DOCUMENT && currentSyncItem.localId == interruptedData
                  .getDocumentId()) || (currentSyncItem.type == SYNC_TYPE.PAGE && currentSyncItem.localId == interruptedData
                  .getPageId()))) {
            continue;
          }

          if (!addToQueue && interruptedData.getRevertJson() != null && interruptedData.getRevertJson().length() > 0) {
            // Each row's saved revert list is applied. This also replaces mRevertEditStatusJson
            // with that list.
            mRevertEditStatusJson = new JSONArray(interruptedData.getRevertJson());
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
              throw CloudError.INTERNAL_ERROR;
            }
            try {
              ContentValues values = new ContentValues();
              JSONObject json;
              for (int index = 0; index < mRevertEditStatusJson.length(); index++) {
                json = mRevertEditStatusJson.optJSONObject(index);
                values.clear();
                if (json.optInt("table", -1) == 0) {
                  if (json.optBoolean("edit_status", false)) {
                    values.put("edit_status", (short) 1);
                  }

                  if (json.optBoolean("document_property_edit_status", false)) {
                    values.put("document_property_edit_status", (short) 1);
                  }

                  if (json.optBoolean("document_child_edit_status", false)) {
                    values.put("document_child_edit_status", (short) 1);
                  }

                  if (json.optBoolean("file_updated_status", false)) {
                    values.put("file_updated_status", (short) 1);
                  }

                  if (values.size() > 0) {
                    // Restored rows are marked not synced when online, or with an error status
                    // when offline.
                    values.put("sync_status",
                        isOnline ? SyncStatus.NOT_SYNCED.ordinal() : SyncStatus.ERROR.ordinal());
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(dbHelper,
                        json.optInt("localId", -1), values);
                  }
                } else if (json.optInt("table", -1) == 1) {
                  if (json.optBoolean("edit_status", false)) {
                    values.put("edit_status", (short) 1);
                  }

                  if (json.optBoolean("document_property_edit_status", false)) {
                    values.put("page_property_edit_status", (short) 1);
                  }

                  if (json.optBoolean("document_child_edit_status", false)) {
                    values.put("page_child_edit_status", (short) 1);
                  }

                  if (values.size() > 0) {
                    values.put("sync_status",
                        isOnline ? SyncStatus.NOT_SYNCED.ordinal() : SyncStatus.ERROR.ordinal());
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(dbHelper, values,
                        json.optInt("localId", -1));
                  }
                } else if (json.optInt("table", -1) == 2) {
                  if (json.optBoolean("edit_status", false)) {
                    values.put("edit_status", (short) 1);
                  }

                  if (json.optBoolean("file_updated_status", false)) {
                    values.put("file_updated_status", (short) 1);
                  }

                  if (values.size() > 0) {
                    values.put("sync_status",
                        isOnline ? SyncStatus.NOT_SYNCED.ordinal() : SyncStatus.ERROR.ordinal());
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(dbHelper, values,
                        json.optInt("localId", -1));
                  }
                }
              }

            } catch (CloudError e) {
              // A CloudError with code 4000 while restoring deletes that stored row, so it is not
              // applied again.
              if (e.getErrorCode() == 4000) {
                deleteProcessedDataEntryByID(dbHelper, interruptedData.getUniqueId());
              }
            }
          }

          // Requests are re-queued only when online with a valid session. Force upload or
          // save-as-new rebuilds isResolveConflict, and save-as-new also sets isCopy.
          if (isOnline && !isInvalidUserSession() && addToQueue) {
            boolean isResolveConflict = false;
            boolean isForceUpload = false;
            boolean isCopy = false;

            if (interruptedData.isForceUploadRequest()
                || interruptedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW) {
              isResolveConflict = true;
            }

            isForceUpload = interruptedData.isForceUploadRequest();

            if (interruptedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW) {
              isCopy = true;
            }

            // Each request is queued under its row id with interrupted true. When it reaches the
            // head, sync() first restores the flags of all stored rows through this method with
            // addToQueue false.
            switch (interruptedData.getType()) {
            case DOCUMENT:
              syncDocument(interruptedData.getUniqueId(), interruptedData.getDocumentId(), false, true,
                  isResolveConflict, isForceUpload, isCopy);
              break;
            case PAGE:
              syncPage(interruptedData.getUniqueId(), interruptedData.getPageId(), false, true, isResolveConflict,
                  isForceUpload, isCopy);
              break;
            case ELEMENT:
              syncElement(interruptedData.getUniqueId(), interruptedData.getElementId(), false, true,
                  isResolveConflict, isForceUpload, isCopy);
              break;
            }
          }
        }
      }
    } catch (Exception ex) {
      InkLog.printStackTrace(ex);
    }
  }

  @Override
  public void onLogoutComplete() {
    InkLog.i(TAG, "On Logout Completed");
    try {
      if (mUploaderThread != null) {
        InkLog.e(TAG, "Interrupting Upload Thread");
        mUploaderThread.interrupt();
      }
    } catch (Exception e) {
      InkLog.printStackTrace(e);
    }
    mSyncManager = null;
  }

  /**
   * The session is valid only when the user is authenticated and both the service and the plan
   * status read "1".
   */
  public boolean isInvalidUserSession() throws CloudError {
    boolean isServicePlanLive = false;
    boolean isServiceEnabled = false;
    boolean isAuthenticatedUser = false;
    boolean isInvalidUser = true;

    isServiceEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus()
        .equals(String.valueOf(1));

    isServicePlanLive = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus()
        .equals(String.valueOf(1));

    isAuthenticatedUser = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();

    isInvalidUser = !(isAuthenticatedUser && isServicePlanLive && isServiceEnabled);

    return isInvalidUser;
  }

  /**
   * Checked by startSync before each item.
   */
  public static boolean isVersionUpdateRequired() {
    return versionUpdateRequired;
  }

  public static synchronized void setVersionUpdateRequired(boolean isUpdateRequired) {
    versionUpdateRequired = isUpdateRequired;
  }

  public static synchronized void resetVersionUpdateRequired() {
    versionUpdateRequired = false;
  }

  /**
   * Sets the flags in the current request's revert list back to 1, working on a copy of the list.
   * Unlike processAnyPendingUploads, it does not change sync_status.
   */
  public void revertEditStatusOfDocument() {
    InkLog.i(TAG, "Reverting Edit Statuses : Because of some unexpected error");
    try {
      JSONArray revertEditStatusJson = new JSONArray(mRevertEditStatusJson.toString());
      InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
      ContentValues values = new ContentValues();
      JSONObject json;
      for (int index = 0; index < revertEditStatusJson.length(); index++) {
        json = revertEditStatusJson.optJSONObject(index);
        values.clear();
        // The table codes match SYNC_TYPE ordinals: 0 document, 1 page, 2 element.
        if (json.optInt("table", -1) == 0) {
          if (json.optBoolean("edit_status", false)) {
            values.put("edit_status", (short) 1);
          }

          if (json.optBoolean("document_property_edit_status", false)) {
            values.put("document_property_edit_status", (short) 1);
          }

          if (json.optBoolean("document_child_edit_status", false)) {
            values.put("document_child_edit_status", (short) 1);
          }

          if (json.optBoolean("file_updated_status", false)) {
            values.put("file_updated_status", (short) 1);
          }

          if (values.size() > 0) {
            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(dbHelper,
                json.optInt("localId", -1), values);
          }
        } else if (json.optInt("table", -1) == 1) {
          if (json.optBoolean("edit_status", false)) {
            values.put("edit_status", (short) 1);
          }

          // For pages, the document_* key names stored by addToRevertEditStatusList map to the
          // page_* columns.
          if (json.optBoolean("document_property_edit_status", false)) {
            values.put("page_property_edit_status", (short) 1);
          }

          if (json.optBoolean("document_child_edit_status", false)) {
            values.put("page_child_edit_status", (short) 1);
          }

          if (values.size() > 0) {
            PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(dbHelper, values,
                json.optInt("localId", -1));
          }
        } else if (json.optInt("table", -1) == 2) {
          if (json.optBoolean("edit_status", false)) {
            values.put("edit_status", (short) 1);
          }

          if (json.optBoolean("file_updated_status", false)) {
            values.put("file_updated_status", (short) 1);
          }

          if (values.size() > 0) {
            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(dbHelper, values,
                json.optInt("localId", -1));
          }
        }

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    catch (CloudError e) {
      e.printStackTrace();
    }
  }
}
