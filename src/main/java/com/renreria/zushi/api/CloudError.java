/*
 * Defines the SDK's error values: a checked exception that carries an integer code and a message,
 * a fixed set of prebuilt instances pairing each code with text from a private message table, and
 * a second table of the same codes as short constants for comparison. Callers throw or report one
 * of the shared instances and read it back through getErrorCode and getMessage. Because the class
 * is Parcelable, an error can cross Android process or component boundaries. Only the code and the
 * message are written and read back, in that order, so the copy on the other side keeps those two
 * fields and nothing else.
 */
package com.renreria.zushi.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extends Exception so it can be thrown, declared and caught like any checked error, and
 * implements Parcelable so the same object can be put into a Parcel or Bundle.
 */
public class CloudError extends Exception implements Parcelable {
    /**
     * The prebuilt instances below are created once, when the class is initialized, and then
     * shared by every caller that throws them, so there is one object per error rather than one
     * per failure. The stack trace Throwable records at construction therefore points at class
     * setup, not at the throwing site. These fields are public and not final, and each instance
     * has setters, so reassigning one or calling setErrorCode or setMessage on it changes what
     * every later user of that constant reports.
     */
    public static CloudError SDK_NOT_INITIALIZED_YET = new CloudError(110, ErrorMessages.SDK_NOT_INITIALIZED_YET);
    /**
     * Code 12345 is the largest number in this set, and it still fits the short constants in
     * InkSpaceErrorCodes, whose range ends at 32767.
     */
    public static CloudError INVALID_APP_KEY = new CloudError(12345, ErrorMessages.INVALID_APP_KEY);
    public static CloudError INVALID_DOCUMENT_TYPE = new CloudError(94, ErrorMessages.INVALID_DOCUMENT_TYPE);
    public static CloudError INVALID_CONTEXT = new CloudError(111, ErrorMessages.INVALID_CONTEXT);
    public static CloudError INVALID_ACTIVITY_PARAMETER = new CloudError(112, ErrorMessages.INVALID_ACTIVITY_PARAMETER);
    public static CloudError UN_AUTHORIZED_ACCESS = new CloudError(5001, ErrorMessages.UN_AUTHORIZED_ACCESS);
    public static CloudError DOCUMENT_NOT_FOUND = new CloudError(4000, ErrorMessages.DOCUMENT_NOT_FOUND);
    public static CloudError INVALID_DOCUMENT_ID = new CloudError(56, ErrorMessages.INVALID_DOCUMENT_ID);
    public static CloudError INVALID_COUNT = new CloudError(96, ErrorMessages.INVALID_COUNT);
    public static CloudError INVALID_SYNC_INTERVAL = new CloudError(75, ErrorMessages.INVALID_SYNC_INTERVAL);
    public static CloudError INVALID_CACHE_LIMIT = new CloudError(74, ErrorMessages.INVALID_CACHE_LIMIT);
    public static CloudError INVALID_KEY_FOR_METADATA = new CloudError(98, ErrorMessages.INVALID_KEY_FOR_METADATA);
    public static CloudError PAGE_NOT_FOUND = new CloudError(4001, ErrorMessages.PAGE_NOT_FOUND);
    public static CloudError INVALID_PAGE_ID = new CloudError(95, ErrorMessages.INVALID_PAGE_ID);
    public static CloudError INVALID_DATA = new CloudError(97, ErrorMessages.INVALID_DATA);
    public static CloudError INVALID_ELEMENT_ID = new CloudError(4008, ErrorMessages.INVALID_ELEMENT_ID);
    public static CloudError INTERNAL_ERROR = new CloudError(504, ErrorMessages.INTERNAL_ERROR);
    public static CloudError DOCUMENT_UPLOAD_ERROR = new CloudError(68, ErrorMessages.DOCUMENT_UPLOAD_ERROR);
    public static CloudError NO_NETWORK_ERROR = new CloudError(601, ErrorMessages.NO_NETWORK_ERROR);
    public static CloudError DOCUMENT_NAME_REQUIRED = new CloudError(90, ErrorMessages.DOCUMENT_NAME_REQUIRED);
    public static CloudError PAGE_REQUIRED = new CloudError(60, ErrorMessages.PAGE_REQUIRED);
    public static CloudError ELEMENT_REQUIRED = new CloudError(61, ErrorMessages.ELEMENT_REQUIRED);
    public static CloudError DATA_REQUIRED = new CloudError(62, ErrorMessages.DATA_REQUIRED);
    public static CloudError INVALID_DATE_AND_TIME = new CloudError(603, ErrorMessages.INVALID_DATE_AND_TIME);
    public static CloudError VALIDATION_ERROR = new CloudError(73, ErrorMessages.VALIDATION_ERROR);
    public static CloudError CONFLICTED = new CloudError(4110, ErrorMessages.CONFLICTED);
    public static CloudError DOCUMENT_DELETE_CONFLICTED = new CloudError(4111, ErrorMessages.DOCUMENT_DELETE_CONFLICTED);
    public static CloudError DOCUMENT_NAME_EMPTY = new CloudError(91, ErrorMessages.DOCUMENT_NAME_EMPTY);
    public static CloudError DOCUMENT_NAME_INVALID = new CloudError(93, ErrorMessages.DOCUMENT_NAME_INVALID);
    public static CloudError DOCUMENT_NAME_EXCEEDS_LIMIT = new CloudError(92, ErrorMessages.DOCUMENT_NAME_EXCEEDS_LIMIT);
    public static CloudError SERVICE_DISABLED = new CloudError(2000, ErrorMessages.SERVICE_DISABLED);
    public static CloudError USER_SERVICE_DISABLED = new CloudError(2003, ErrorMessages.USER_SERVICE_DISABLED);
    public static CloudError USER_QUOTA_EXCEEDS = new CloudError(67, ErrorMessages.USER_QUOTA_EXCEEDS);
    public static CloudError FILE_SIZE_EXCEEDS_LIMIT = new CloudError(71, ErrorMessages.FILE_SIZE_EXCEEDS_LIMIT);
    public static CloudError ELEMENT_NOT_FOUND = new CloudError(4002, ErrorMessages.ELEMENT_NOT_FOUND);
    public static CloudError APPLICATION_BLOCKED = new CloudError(69, ErrorMessages.APPLICATION_BLOCKED);
    public static CloudError DOCUMENT_CONFLICTED = new CloudError(4102, ErrorMessages.DOCUMENT_CONFLICTED);
    public static CloudError PAGE_CONFLICTED = new CloudError(4103, ErrorMessages.PAGE_CONFLICTED);
    public static CloudError UNEXPECTED_ERROR = new CloudError(604, ErrorMessages.UNEXPECTED_ERROR);
    public static CloudError NOT_CONFLICTED = new CloudError(4100, ErrorMessages.NOT_CONFLICTED);
    public static CloudError DOCUMENT_NOT_SYNCED = new CloudError(64, ErrorMessages.DOCUMENT_NOT_SYNCED);
    public static CloudError INVALID_RESOLVE_OPTION = new CloudError(4104, ErrorMessages.INVALID_RESOLVE_OPTION);
    public static CloudError VERSION_OUTDATED =  new CloudError(4025, ErrorMessages.VERSION_OUTDATED);
    public static CloudError DATA_IS_NULL =  new CloudError(4009, ErrorMessages.DATA_IS_NULL);
    public static CloudError CONNECTION_TIMEOUT =  new CloudError(503, ErrorMessages.CONNECTION_TIMEOUT);
    public static CloudError INVALID_DOWNLOAD =  new CloudError(99, ErrorMessages.INVALID_DOWNLOAD);
    public static CloudError PAGE_RESOLVING_CONFLICT = new CloudError(4106, ErrorMessages.PAGE_RESOLVING_CONFLICT);
    public static CloudError DOCUMENT_RESOLVING_CONFLICT = new CloudError(4105,ErrorMessages.DOCUMENT_RESOLVING_CONFLICT);
    public static CloudError UNSUPPORTED_METHOD = new CloudError(400,ErrorMessages.UNSUPPORTED_METHOD);
    public static CloudError REQUEST_ID_FAILED = new CloudError(4090, ErrorMessages.REQUEST_ID_FAILED);
    public static CloudError REQUEST_ID_NOT_FOUND = new CloudError(4094, ErrorMessages.REQUEST_ID_NOT_FOUND);
    public static CloudError INVALID_NOTIFICATION_ID = new CloudError(4107, ErrorMessages.INVALID_NOTIFICATION_ID);
    public static CloudError UPDATES_PENDING = new CloudError(4108, ErrorMessages.UPDATES_PENDING);
    public static CloudError USER_LOGGED_OUT = new CloudError(150, ErrorMessages.USER_LOGGED_OUT);
    public static CloudError INVALID_WINDOW_SIZE = new CloudError(77, ErrorMessages.INVALID_WINDOW_SIZE);
    public static CloudError WIFI_NOT_AVAILABLE = new CloudError(78, ErrorMessages.WIFI_NOT_AVAILABLE);
    /**
     * RequestManager.getData throws this instance when UploadSyncManager flags a required version
     * update, before any request is sent.
     */
    public static CloudError VERSION_UPDATE_REQUIRED = new CloudError(79, ErrorMessages.VERSION_UPDATE_REQUIRED);

    /**
     * These are the class's own fields rather than Throwable's message. The constructors never
     * pass text to super, so the value lives only here and reaches callers through the overridden
     * getMessage.
     */
    private int errorCode;
    private String message;

    /**
     * Leaves errorCode at 0 and message null, so getMessage returns null until setMessage is
     * called; 0 matches none of the named codes.
     */
    public CloudError() {
    }

    /**
     * Stores the pair as given, without checking it; every static constant above is built through
     * this constructor with its ErrorMessages text.
     */
    public CloudError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Changes the code in place; on one of the shared constants this affects every holder of that
     * instance.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Overrides Throwable.getMessage to return this class's own field, so Throwable.toString and
     * getLocalizedMessage, which go through getMessage, show this text too. For an error built
     * with the no-argument constructor the result is null.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns 0 because the parcel holds only an int and a string, with no file descriptors to
     * flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the code first and then the message; the Parcel constructor reads them back in
     * exactly this order, so the two must change together or the read values will not line up. The
     * flags argument is not used, and the stack trace and any cause are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.errorCode);
        dest.writeString(this.message);
    }

    /**
     * Rebuilds an error from a parcel produced by writeToParcel, reading the int first and then
     * the string to match the write order. The result is a new object even when the sender held
     * one of the static constants, so an identity comparison with a constant fails after a round
     * trip; compare getErrorCode instead.
     */
    protected CloudError(Parcel in) {
        this.errorCode = in.readInt();
        this.message = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR to unmarshal the class; renaming
     * it or making it non-static breaks reading a CloudError from a Parcel or Bundle.
     */
    public static final Parcelable.Creator<CloudError> CREATOR = new Parcelable.Creator<CloudError>() {
        @Override
        public CloudError createFromParcel(Parcel source) {
            return new CloudError(source);
        }

        @Override
        public CloudError[] newArray(int size) {
            // Supplies typed arrays for Parcel methods that read arrays of this class; the slots
            // start as null.
            return new CloudError[size];
        }
    };

    /**
     * Private table of user-facing texts, which outside code sees only through the matching
     * CloudError instances. Each string is paired with its code where the constant is declared
     * above, not here, so adding an error means adding an entry here and a constant there.
     */
    private static class ErrorMessages {
        public static String SDK_NOT_INITIALIZED_YET = "SDK is not initialized yet";
        public static String INVALID_APP_KEY = "You passed an invalid app key";
        public static String INVALID_DOCUMENT_TYPE = "You passed an invalid document type";
        public static String INVALID_CONTEXT = "You passed an invalid context";
        public static String INVALID_ACTIVITY_PARAMETER = "You passed an invalid Activity context";
        public static String UN_AUTHORIZED_ACCESS = "You are un-authorized to access this data";
        public static String DOCUMENT_NOT_FOUND = "The specified document not found";
        public static String INVALID_DOCUMENT_ID = "You passed an invalid document id";
        public static String INVALID_COUNT = "You passed an invalid value as count";
        public static String INVALID_SYNC_INTERVAL = "Given value for sync-interval is invalid";
        public static String INVALID_CACHE_LIMIT = "Given value for cache limit is invalid";
        public static String INVALID_KEY_FOR_METADATA = "Given key is not valid as a meta-data name";
        public static String PAGE_NOT_FOUND = "Specified page is not found";
        public static String INVALID_PAGE_ID = "You passed an invalid page id";
        public static String INVALID_DATA = "The given data[] parameter is invalid";
        public static String INVALID_ELEMENT_ID = "You passed an invalid element id";
        public static String INTERNAL_ERROR = "An internal error occurred";
        public static String UNEXPECTED_ERROR = "An unexpected error has occurred. Please try again later.";
        public static String DOCUMENT_UPLOAD_ERROR = "An error occurred during document upload";
        public static String NO_NETWORK_ERROR = "No network connectivity";
        public static String DOCUMENT_NAME_REQUIRED = "Upload failed. Set document name before syncing";
        public static String PAGE_REQUIRED = "Upload failed.Create page before syncing Page Document";
        public static String ELEMENT_REQUIRED = "Upload failed.Create element before syncing Canvas Document";
        public static String DATA_REQUIRED = "Upload failed. Set data before syncing Generic Document";
        public static String INVALID_DATE_AND_TIME = "Please check the current date and time settings on this device.";
        public static String VALIDATION_ERROR = "Field Validation Error";
        public static String CONFLICTED = "Conflicted";
        public static String DOCUMENT_NAME_EMPTY = "Document Name can not be empty";
        public static String DOCUMENT_NAME_EXCEEDS_LIMIT = "Document Name can not exceed 99 characters";
        public static String DOCUMENT_NAME_INVALID = "The provided document name is not a valid one";
        public static String ELEMENT_NOT_FOUND = "The specified element not found";
        public static String APPLICATION_BLOCKED ="Application has been blocked.Please contact administrator.";
        public static String NOT_CONFLICTED = "Not conflicted";
        public static String DOCUMENT_NOT_SYNCED = "Document Not Synced";
        public static String INVALID_RESOLVE_OPTION = "Invalid conflict resolve option";
        public static String DOCUMENT_DELETE_CONFLICTED = "Document delete conflict";
        public static String DOCUMENT_CONFLICTED = "Document is in conflicted state";
        public static String PAGE_CONFLICTED = "Page is in conflicted state";
        public static String VERSION_OUTDATED = "The version you are using is outdated.";
        public static String DATA_IS_NULL = "There is no data set to this item.";
        public static String CONNECTION_TIMEOUT = "Connection timeout";
        public static String INVALID_DOWNLOAD = "Invalid download.";
        public static String PAGE_RESOLVING_CONFLICT = "Page conflict is being resolved. Please try after it get completed.";
        public static String DOCUMENT_RESOLVING_CONFLICT = "Document conflict is being resolved. Please try after it get completed.";
        public static String UNSUPPORTED_METHOD = "The requested method is not supported";
        public static String INVALID_NOTIFICATION_ID = "Invalid notification id";
        public static String UPDATES_PENDING = "Document have pending updates";

        /*Request status*/
        public static String REQUEST_ID_NOT_FOUND = "The specified requestId not found";
        public static String REQUEST_ID_FAILED = "The requestId status is failure";

        /*User service Errors*/
        public static String SERVICE_DISABLED = "Service is disabled";
        public static String USER_SERVICE_DISABLED = "User service is disabled";
        public static String USER_QUOTA_EXCEEDS = "User content exceeds storage quota";
        public static String FILE_SIZE_EXCEEDS_LIMIT = "File size exceeds the limit";
        public static String USER_LOGGED_OUT = "User logged out";
        public static String INVALID_WINDOW_SIZE = "You provided an invalid value for width/height";
        public static String WIFI_NOT_AVAILABLE = "Wifi not available";
        public static String VERSION_UPDATE_REQUIRED = "SDK version is outdated";

    }

    /**
     * Public copy of the codes as short constants, for comparing with getErrorCode; the short
     * widens to int, so getErrorCode() == InkSpaceErrorCodes.PAGE_NOT_FOUND is true for
     * CloudError.PAGE_NOT_FOUND, both 4001. Each code here that also has a CloudError instance
     * uses the same number (SDK_NOT_INITIALIZED and SDK_NOT_INITIALIZED_YET are both 110), so a
     * new or changed code must be edited in both places.
     */
    public static class InkSpaceErrorCodes {
        /**
         * SUCCESS and FAILURE have no CloudError instance; they appear only in this table.
         */
        public static final short SUCCESS = 200;
        public static final short FAILURE = 300;
        /**
         * Because these are shorts, a code must stay within -32768 to 32767; 12345 fits, but a
         * value such as 40000 would not compile here without a cast.
         */
        public static final short INVALID_APP_KEY = 12345;
        public static final short INVALID_DOCUMENT_TYPE = 94;
        public static final short SDK_NOT_INITIALIZED = 110;
        public static final short INVALID_CONTEXT = 111;
        public static final short INVALID_ACTIVITY_PARAMETER = 112;
        public static final short UN_AUTHORIZED_ACCESS = 5001;
        public static final short DOCUMENT_NOT_FOUND = 4000;
        public static final short INVALID_DOCUMENT_ID = 56;
        public static final short INVALID_COUNT = 96;
        public static final short INVALID_SYNC_INTERVAL = 75;
        public static final short INVALID_CACHE_LIMIT = 74;
        public static final short INVALID_KEY_FOR_METADATA = 98;
        public static final short PAGE_NOT_FOUND = 4001;
        public static final short INVALID_PAGE_ID = 95;
        public static final short INVALID_DATA = 97;
        public static final short INVALID_ELEMENT_ID = 4008;
        public static final short INTERNAL_ERROR = 504;
        public static final short DOCUMENT_UPLOAD_ERROR = 68;
        public static final short NO_NETWORK_ERROR = 601;
        public static final short DOCUMENT_NAME_REQUIRED = 90;
        public static final short PAGE_REQUIRED = 60;
        public static final short ELEMENT_REQUIRED = 61;
        public static final short DATA_REQUIRED = 62;
        public static final short INVALID_DATE_AND_TIME = 603;
        public static final short CONFLICTED = 4110;
        public static final short DOCUMENT_DELETE_CONFLICTED = 4111;
        public static final short DOCUMENT_NAME_EMPTY = 91;
        public static final short DOCUMENT_NAME_INVALID = 93;
        public static final short DOCUMENT_NAME_EXCEEDS_LIMIT = 92;
        public static final short SERVICE_DISABLED = 2000;
        public static final short USER_SERVICE_DISABLED = 2003;
        public static final short USER_QUOTA_EXCEEDS = 67;
        public static final short FILE_SIZE_EXCEEDS_LIMIT = 71;
        public static final short ELEMENT_NOT_FOUND = 4002;
        public static final short APPLICATION_BLOCKED = 69;
        public static final short DOCUMENT_CONFLICTED = 4102;
        public static final short PAGE_CONFLICTED = 4103;
        public static final short UNEXPECTED_ERROR = 604;
        public static final short VALIDATION_ERROR = 73;
        public static final short NOT_CONFLICTED = 4100;
        public static final short DOCUMENT_NOT_SYNCED = 64;
        public static final short INVALID_RESOLVE_OPTION = 4104;
        public static final short DATA_IS_NULL = 4009;
        public static final short VERSION_OUTDATED = 4025;
        public static final short CONNECTION_TIMEOUT = 503;
        public static final short INVALID_DOWNLOAD = 99;
        public static final short PAGE_RESOLVING_CONFLICT = 4106;
        public static final short DOCUMENT_RESOLVING_CONFLICT = 4105;
        public static final short UNSUPPORTED_METHOD = 400;
        public static final short INVALID_NOTIFICATION_ID = 4107;
        public static final short UPDATES_PENDING = 4108;

        /**
         * Request status codes, with the same numbers as REQUEST_ID_NOT_FOUND and
         * REQUEST_ID_FAILED above.
         */
        public static final short REQUEST_ID_NOT_FOUND = 4094;
        public static final short REQUEST_ID_FAILED = 4090;

        public static final short USER_LOGGED_OUT = 150;
        public static final short INVALID_WINDOW_SIZE = 77;
        public static final short WIFI_NOT_AVAILABLE = 78;
        public static final short VERSION_UPDATE_REQUIRED = 79;

    }
}
