/*
 * Represents a generic file document in a sync conflict, carrying its file size on top of the
 * shared conflicted-document fields. getContentData fetches the document's bytes on a new thread.
 * It tries the local file path first, then falls back to downloading by server id and version, and
 * reports the outcome only through the handler. Parcel support appends the size after the base
 * fields.
 */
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
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import org.json.JSONObject;

public class ConflictedGenericDocument extends ConflictedInkSpaceDocument implements Parcelable {
    private double size;

    public ConflictedGenericDocument(DocumentEntity conflictedDocument) {
        super(conflictedDocument);
        size = conflictedDocument.getFileSize();
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    /**
     * Returns at once, and the handler is called on the worker thread rather than the caller's, so
     * callers that touch views must post back to the main thread. The conflicted row is reread
     * from DocumentDao inside the thread; this object's fields are not used.
     */
    public void getContentData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    DocumentEntity documentEntity = documentDao.getConflictedDocument(getId());
                    // An empty or missing file path, or a local read that yields no bytes, falls
                    // through to the server path below.
                    if (documentEntity.getFilePath() != null && documentEntity.getFilePath().length() > 0) {
                        byte[] documentData = documentDao.fetchData(documentEntity.getFilePath(), false);
                        if (documentData != null && documentData.length > 0) {
                            zushiHandler.onSuccess(documentData);
                            return;
                        }
                    }
                    // A server id of -1 skips the download entirely, so a document with no server
                    // copy and no local bytes ends in DATA_IS_NULL.
                    if (documentEntity.getServerId() != -1) {
                        AsyncResult asyncResult = RequestManager.getDocument(documentEntity.getServerId(), documentEntity.getVersion());
                        if (asyncResult.getResponseCode() == 200) {
                            // On a 200 response the body's "result" object is parsed and its
                            // contentUrl is fetched. An empty download also falls through to
                            // DATA_IS_NULL.
                            ParseUploadSyncResponse.DocumentEntitySync documentResultEntity = new ParseUploadSyncResponse.DocumentEntitySync(new JSONObject(asyncResult.getData()).optJSONObject("result"));
                            String filePath = documentResultEntity.contentUrl;
                            byte[] documentData = RequestManager.getData(filePath);

                            if (documentData != null && documentData.length > 0) {
                                zushiHandler.onSuccess(documentData);
                                return;
                            }
                        } else {
                            // A non-200 response becomes a CloudError, with code 4110 replaced by
                            // VERSION_OUTDATED. That error is thrown here and caught by the
                            // CloudError handler below, which passes it to onFailure.
                            CloudError error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                            if (error.getErrorCode() == 4110) { // server reports an outdated version
                                error = CloudError.VERSION_OUTDATED;
                            }
                            throw error;
                        }
                    }

                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                } catch (CloudError e) {
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(e);
                    }
                } catch (Exception e) {
                    // Any other failure, including a JSON parsing error, is reported as
                    // INTERNAL_ERROR.
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-CGDGetContentData").start();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Size is written after the base fields to match the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeDouble(size);
    }

    private ConflictedGenericDocument(Parcel in) {
        super(in);
        size = in.readDouble();
    }

    public static final Creator<ConflictedGenericDocument> CREATOR = new Creator<ConflictedGenericDocument>() {
        @Override
        public ConflictedGenericDocument createFromParcel(Parcel in) {
            return new ConflictedGenericDocument(in);
        }

        @Override
        public ConflictedGenericDocument[] newArray(int size) {
            return new ConflictedGenericDocument[size];
        }
    };

}
