package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import org.json.JSONObject;

/** @hide */
public class BaseGenericDocument extends BaseInkSpaceDocument {

    // Base-document entity fields
    private double size;

    /**
     * The size comes from the entity's file size.
     */
    public BaseGenericDocument(DocumentEntity documentEntity) {
        super(documentEntity);
        size = documentEntity.getFileSize();
    }

    /**
     * This method returns the size of original content data.
     * @return document size 
     * @category Getters
     */
    public double getSize() {
        return size;
    }

    /**
     * This method sets the size of original content data.
     * @param size document size
     * @category Setters
     */
    public void setSize(double size) {
        this.size = size;
    }

    /**
     * This method retrieves document data from local storage if present, otherwise it will try to
     * retrieve from online.
     * @param zushiHandler {@link CloudResponseHandler} instance which receives the response. 
     * @throws CloudError
     */
    public void getContentData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // Create thread to read content from local storage or server
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on its own worker thread, so the handler is called on that thread and
                // the method returns before any result exists. Each run ends in either onSuccess
                // or onFailure.
                try {
                    // Initialise database and read data.
                    InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    DocumentEntity documentEntity = documentDao.getBaseDocument(getId(), dbHelper);

                    // Check if document data is present locally.
                    if (documentEntity.getFilePath() != null && documentEntity.getFilePath().length() > 0) {
                        // Read content data from local storage.
                        byte[] documentData = documentDao.fetchData(documentEntity.getFilePath(), false);
                        // The local copy is used only if it is non-empty. An empty or missing file
                        // falls through to the server.
                        if (documentData != null && documentData.length > 0) {
                            // Handle success.
                            zushiHandler.onSuccess(documentData);
                            return;
                        }
                    }

                    // Read data from server instead of local storage
                    if (documentEntity.getServerId() != -1) {
                        // Get document details from server and extract content-url.
                        AsyncResult asyncResult = RequestManager.getDocument(documentEntity.getServerId(), (int) documentEntity.getVersion());
                        // A server id of -1 skips this network block and ends in DATA_IS_NULL.
                        // Only HTTP 200 is parsed, and the content URL is taken from the "result"
                        // object.
                        if (asyncResult.getResponseCode() == 200) {
                            ParseUploadSyncResponse.DocumentEntitySync documentEntitySync = new ParseUploadSyncResponse.DocumentEntitySync(
                                    new JSONObject(asyncResult.getData()).optJSONObject("result"));
                            String contentUrl = documentEntitySync.contentUrl;

                            // Get document data from content-url.
                            byte[] documentData = RequestManager.getData(contentUrl);

                            // Handle success.
                            if (documentData != null && documentData.length > 0) {
                                zushiHandler.onSuccess(documentData);
                                return;
                            }
                        } else {
                            CloudError cloudError = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                            // check for 4110 error to return version outdated error.
                            cloudError = (cloudError.getErrorCode() == 4110) ? CloudError.VERSION_OUTDATED : cloudError;
                            // The error is thrown rather than reported here, so the CloudError
                            // catch below sends it through onFailure.
                            throw cloudError;
                        }
                    }

                    // Handle error.
                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                } catch (CloudError cloudError) {
                    InkLog.printStackTrace(cloudError);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(cloudError);
                    }
                } catch (Exception exp) {
                    // Any other exception, such as malformed JSON, is reported as INTERNAL_ERROR.
                    InkLog.printStackTrace(exp);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }

                }
            }
        }, "Cloud-BGDGetContentData");
        // Start thread
        thread.start();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass fields first and then size. The Parcel constructor reads them back in
     * that order.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeDouble(size);
    }

    public static final Parcelable.Creator<BaseGenericDocument> CREATOR = new Parcelable.Creator<BaseGenericDocument>() {
        public BaseGenericDocument createFromParcel(Parcel in) {
            return new BaseGenericDocument(in);
        }

        public BaseGenericDocument[] newArray(int size) {
            return new BaseGenericDocument[size];
        }
    };

    private BaseGenericDocument(Parcel in) {
        super(in);
        // Must stay last to match the order written in writeToParcel.
        size = in.readDouble();
    }
}
