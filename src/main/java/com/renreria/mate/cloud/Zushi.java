package com.renreria.mate.cloud;

import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.classes.RenreriaUser;
import com.renreria.zushi.helpers.CloudResponseHandler;

/**
 * Shared constants and callback types for the InkSpace cloud layer. Fields in an interface are
 * implicitly public, static and final, so every implementer and caller reads the same values.
 */
public interface Zushi {

    /**
     * The unique identifier of inkspace application
     */
    public static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Preferences key for the e-mail of the user.
     */
    public static final String PREFS_USER_KEY = "user.email";

    /**
     * Preferences key for the last update transaction of the synchronisation.
     */
    public static final String PREFS_LAST_UPDATE_TRANSACTION = "sync.last.transaction";

    /**
     * Preferences key to indicate whether synchronisation over cellular networks is enabled
     */
    public static final String PREFS_CELLULAR_SYNC_ENABLED = "sync.cellular.enabled";

    /**
     * Preferences key for the last successful transaction of the synchronisation.
     */
    public static final String PREFS_LAST_SUCCESSFUL_UPDATE_TRANSACTION = "sync.last.successful.transaction";

    /**
     * Preferences key to indicate whether synchronisation is enabled
     */
    public static final String PREFS_SYNC_ENABLED = "sync.enabled";

    /**
     * Preferences key to indicate that the SDK version is outdated
     */
    public static final String PREFS_SDK_VERSION_OUTDATED = "sdk.version.outdated";

    /**
     * Status indicating that the current operation is not completely successful
     */
    public static final int STATUS_NOT_OK = 0;

    /**
     * Status indicating that the current operation is successful
     */
    public static final int STATUS_OK = 1;

    /**
     * The interval of the downward synchronisation of the local InkSpace.
     */
    public static final int DOWNWARD_SYNC_INTERVAL = 30;


    /**
     * Handler interface to be implemented by any class that needs to be notified when
     * an inkspace cloud service operation completes.
     */
    public interface LoginHandler extends CloudResponseHandler<RenreriaUser> {
    }

    /**
     * Handler interface to be implemented by any class that needs to be notified when
     * an inkspace cloud service operation completes.
     */
    public interface LogoutHandler extends CloudResponseHandler<String> {
    }

    /**
     * Keys of an update-details map. The writing side and the reading side must use these same
     * strings; changing one value stops lookups of entries written under the old key.
     */
    public static final String UPDATE_DETAILS_KEY_PAGES = "pages";
    public static final String UPDATE_DETAILS_KEY_ELEMENTS = "elements";
    public static final String UPDATE_DETAILS_KEY_ELEMENT = "element";
    public static final String UPDATE_DETAILS_KEY_ACTION = "action";
    public static final String UPDATE_DETAILS_KEY_DOCUMENT = "document";
    public static final String UPDATE_DETAILS_KEY_DOCUMENT_DETAILS_UPDATED = "documentDetailsUpdate";
    public static final String UPDATE_DETAILS_KEY_DOCUMENT_DETAILS_CONFLICT = "documentDetailsConflict";

    /**
     * Action codes for an update-details entry. They must stay distinct so that one action cannot
     * be read as another, and as bytes they can only range from -128 to 127.
     */
    public static final byte UPDATE_DETAILS_ACTION_UPDATED = 1;
    public static final byte UPDATE_DETAILS_ACTION_ADDED_REMOTELY = 2;
    public static final byte UPDATE_DETAILS_ACTION_ADDED_LOCALLY = 3;
    public static final byte UPDATE_DETAILS_ACTION_DELETED_REMOTELY = 4;
    public static final byte UPDATE_DETAILS_ACTION_DELETED_LOCALLY = 5;

    /**
     * Flag indicating some change has occurred
     */
    public static final byte UPDATE_DETAILS_FLAG_CHANGED = 1;

    /**
     * Error codes held as shorts, so any code added here must lie between -32768 and 32767. The
     * largest code in this interface, 5001, still fits. Codes are compared by value, so two names
     * must never share a number unless they mean the same error.
     */
    public static final short UNEXPECTED_ERROR = 604;
    public static final short USER_SERVICE_DISABLED = 2003;
    public static final short SERVICE_DISABLED = 2000;
    public static final short CONNECTION_TIMEOUT = 503;

    /**
     * The unique key for the document details stored in inkspace under item's metadata.
     */
    public static final String META_KEY_ORIENTATION = "orientation";
    /**
     * Further metadata keys stored next to the orientation key. The strings are the names under
     * which values are saved, so renaming one leaves earlier values unreachable under the new
     * name.
     */
    public static final String META_KEY_WIDTH = "width";
    public static final String META_KEY_HEIGHT = "height";
    public static final String META_KEY_SLICE_START = "sliceStart";
    public static final String META_KEY_SLICE_END = "sliceEnd";
    public static final String META_KEY_CREATION_DATE = "creationDate";
    public static final String META_KEY_FILE_VERSION = "fileVersion";
    public static final String META_KEY_APP_NAME = "applicationName";

    /**
     * The width of the preview image.
     */
    public static final int PREVIEW_IMAGE_WIDTH = 592;

    /**
     * The height of the preview image.
     */
    public static final int PREVIEW_IMAGE_HEIGHT = 840;


    /**
     * The broadcast action for the initialisation of the SDK.
     */
    public static final String BROADCAST_ACTION_SDK_INIT = "renreria.zushi.intent.action.INKSPACE_INIT";

    /**
     * The broadcast action for the update of a document.
     */
    public static final String BROADCAST_ACTION_DOCUMENT_UPDATED = "renreria.zushi.intent.action.DOCUMENT_UPDATED";

    /**
     * The broadcast action for the delete of a document.
     */
    public static final String BROADCAST_ACTION_DOCUMENT_DELETED = "renreria.zushi.intent.action.DOCUMENT_DELETED";

    /**
     * The broadcast action for the restore of a document.
     */
    public static final String BROADCAST_ACTION_DOCUMENT_RESTORED = "renreria.zushi.intent.action.DOCUMENT_RESTORED";

    /**
     * The broadcast action for the upload of a document.
     */
    public static final String BROADCAST_ACTION_DOCUMENT_UPLOADED = "renreria.zushi.intent.action.DOCUMENT_UPLOADED";

    /**
     * The broadcast action for the upload failure of a document.
     */
    public static final String BROADCAST_ACTION_DOCUMENT_UPLOAD_ERROR = "renreria.zushi.intent.action.DOCUMENT_UPLOAD_ERROR";

    /**
     * The broadcast action for the start of the upload of a document.
     */
    public static final String BROADCAST_ACTION_DOCUMENT_UPLOAD_STARTED = "renreria.zushi.intent.action.DOCUMENT_UPLOAD_STARTED";

    /**
     * The broadcast action for the start of sync.
     */
    public static final String BROADCAST_ACTION_SYNC_STARTED = "renreria.zushi.intent.action.DOWNLOAD_SYNC_STARTED";

    /**
     * The broadcast action for the failure of sync.
     */
    public static final String BROADCAST_ACTION_SYNC_FAILED = "renreria.zushi.intent.action.DOWNLOAD_SYNC_FAILED";

    /**
     * The broadcast intent extra key for the documents added.
     */
    public static final String INTENT_EXTRA_ADDED_DOCUMENTS = "ADDED_DOCUMENTS";
    /**
     * The broadcast intent extra key for the documents updated.
     */
    public static final String INTENT_EXTRA_UPDATED_DOCUMENTS = "UPDATED_DOCUMENTS";
    /**
     * The broadcast intent extra key for the conflicted documents.
     */
    public static final String INTENT_EXTRA_CONFLICTED_DOCUMENTS = "CONFLICTED_DOCUMENTS";
    /**
     * The broadcast intent extra key for the documents deleted.
     */
    public static final String INTENT_EXTRA_DELETED_DOCUMENTS = "DELETED_DOCUMENTS";

    /**
     * The broadcast intent extra key for the notification id of a recently uploaded document.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * The broadcast intent extra key for the error code of an uploading operation.
     */
    public static final String INTENT_EXTRA_ERROR_CODE = "ERROR_CODE";
    /**
     * The broadcast intent extra key for the id of a recently uploaded document by inkspace.
     */
    public static final String INTENT_EXTRA_DOCUMENT_ID = "DOCUMENT_ID";
    /**
     * The broadcast intent extra key for the InkSpace service status.
     */
    public static final String INTENT_EXTRA_SERVICE_STATUS = "SERVICE_STATUS";

    /**
     * Error code for not available user quota.
     */
    public static final short USER_QUOTA_EXCEEDS = 67;

    /**
     * Error code for a file size exceeding the limit.
     */
    public static final short FILE_SIZE_EXCEEDS_LIMIT = 71;

    /**
     * Error code for SDK outdated
     */
    public static final short SDK_VERSION_OUTDATED = 79;

    /**
     * Error code for a blocked application.
     */
    public static final short APPLICATION_BLOCKED = 69;

    /**
     * Error code for unauthorized access.
     */
    public static final short UN_AUTHORIZED_ACCESS = 5001;

    /**
     * Error code for no network
     */
    public static final short NO_NETWORK_ERROR = 601;

    /**
     * Error code for not valid time
     */
    public static final short INVALID_DATE_AND_TIME = 603;

    /**
     * An <code>interface</code> to be implemented by any class which
     * cleans up the files of an inkspace file manager.
     */
    public interface ZushiCleaner {
        /**
         * Receives the file manager whose files the implementation cleans up.
         */
        public void cleanUp(InkSpaceFileManager mgr);
    }
}
