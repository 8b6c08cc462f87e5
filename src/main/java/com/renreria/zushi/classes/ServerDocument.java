package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The type Server document.
 */
public class ServerDocument implements Parcelable {

    /**
     * Android unmarshals a ServerDocument through this public static CREATOR.
     */
    public static final Parcelable.Creator<ServerDocument> CREATOR = new Parcelable.Creator<ServerDocument>() {
        @Override
        public ServerDocument createFromParcel(Parcel source) {
            return new ServerDocument(source);
        }

        @Override
        public ServerDocument[] newArray(int size) {
            return new ServerDocument[size];
        }
    };
    /**
     * Holds the public type: 1 page, 2 element, 3 opaque. It stays 0 when the stored type is not
     * 0, 1 or 2.
     */
    private int documentType;
    private int documentId;
    private String documentName;
    /**
     * Stays -1 unless this is an element document.
     */
    private int pageId = -1;
    private int version;
    private long lastSyncDate;
    private long createdDate;
    private long lastModifiedDate;
    /**
     * These lists and the metadata map are rebuilt by their getters on each call and are never
     * parcelled. After unparcelling they stay null until a getter runs.
     */
    private ArrayList<ServerPage> serverPages;
    private ArrayList<ServerElement> serverElements;
    private boolean previewImageStatus;
    private HashMap<String, String> metaData;

    /**
     * Field order must match writeToParcel exactly, with the boolean stored as one byte.
     */
    private ServerDocument(Parcel in) {
        this.documentType = in.readInt();
        this.documentId = in.readInt();
        this.pageId = in.readInt();
        this.documentName = in.readString();
        this.version = in.readInt();
        this.createdDate = in.readLong();
        this.lastModifiedDate = in.readLong();
        this.lastSyncDate = in.readLong();
        this.previewImageStatus = in.readByte() != 0;
    }

    /**
     * Instantiates a new Server document.
     *
     * @param document the document
     */
    public ServerDocument(DocumentEntity document) {
        // map the stored document type to the public document type
        switch (document.getDocumentType()) {
            // Stored types 0, 1 and 2 map to public types 1, 2 and 3. An unknown stored type
            // leaves documentType at 0, so every type-gated getter throws UNSUPPORTED_METHOD.
            case 0:
                this.documentType = 1;
                break;
            case 1:
                this.documentType = 2;
                // Only element documents keep a page id, which getServerElements uses to pick the
                // conflicted elements.
                this.pageId = document.getPageId();
                break;
            case 2:
                this.documentType = 3;
                break;
            default:
                break;
        }

        this.documentId = document.getLocalId();
        this.documentName = document.getDocumentName();
        this.version = document.getVersion();
        this.createdDate = document.getCreatedDate();
        this.lastModifiedDate = document.getModifiedDate();
        this.lastSyncDate = document.getLastSyncDate();
        // Only a stored status of exactly 1 counts as true.
        this.previewImageStatus = document.getPreviewImageStatus() == 1;
    }

    /**
     * @brief
     * This method is used to get the type of conflicted document.
     * <p>
     * The type is 1 for page documents, 2 for element documents and 3 for opaque documents.
     *
     * @return the document type
     * @throws CloudError a CloudError exception
     */
    public int getDocumentType() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return documentType;
    }

    /**
     * @brief
     * This method is used to get the id of conflicted document.
     *
     * @return the document id
     * @throws CloudError a CloudError exception
     */
    public int getDocumentId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return documentId;
    }

    /**
     * @brief
     * This method is used to get the name of conflicted document.
     *
     * @return the document name
     * @throws CloudError a CloudError exception
     */
    public String getDocumentName() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return documentName;
    }

    /**
     * @brief
     * This method is used to get the version of conflicted document.
     *
     * @return the version
     * @throws CloudError a CloudError exception
     */
    public int getVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return version;
    }

    /**
     * @brief
     * This method is used to get the created date of conflicted document.
     *
     * @return the created date
     * @throws CloudError a CloudError exception
     */
    public long getCreatedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return createdDate;
    }

    /**
     * @brief
     * This method is used to get the modified date of conflicted document.
     *
     * @return the modified date
     * @throws CloudError a CloudError exception
     */
    public long getLastModifiedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastModifiedDate;
    }

    /**
     * @brief
     * This method is used to get the last sync date of conflicted document.
     *
     * @return the last sync date
     * @throws CloudError a CloudError exception
     */
    public long getLastSyncDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return lastSyncDate;
    }

    /**
     * @brief
     * This method is used to get the entire list of conflicted pages.
     *
     * @return the pages
     * @throws CloudError a CloudError exception
     */
    public ArrayList<ServerPage> getServerPages() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        // Only page documents have conflicted pages.
        if (documentType != 1) {
            throw CloudError.UNSUPPORTED_METHOD;
        }
        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // Reads from storage each time and returns a new list, so earlier results are not updated
        // by later calls.
        ArrayList<PageEntity> pageEntities = pageDao.getConflictedPagesOnly(documentId);
        serverPages = new ArrayList<>();
        for (PageEntity pageEntity : pageEntities) {
            serverPages.add(new ServerPage(pageEntity));
        }
        return serverPages;
    }

    /**
     * @brief
     * This method is used to get the entire list of conflicted elements.
     *
     * @return the elements
     * @throws CloudError a CloudError exception
     */
    public ArrayList<ServerElement> getServerElements() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        // Only element documents have conflicted elements. They are looked up by this document's
        // id and the page id captured at construction.
        if (documentType != 2) {
            throw CloudError.UNSUPPORTED_METHOD;
        }

        ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        ArrayList<ElementEntity> elementEntities =
                elementDao.getConflictedElementListOnly(documentId, pageId);
        serverElements = new ArrayList<>();
        for (ElementEntity elementEntity : elementEntities) {
            serverElements.add(new ServerElement(elementEntity));
        }
        return serverElements;
    }

    /**
     * Get content data.
     *
     * @param handler a {@link CloudResponseHandler} object called when process completed
     */
    public void getContentData(final CloudResponseHandler<byte[]> handler) {
        // Precondition failures are reported on the caller's thread before any thread starts. A
        // null handler is allowed here and receives nothing.
        try {
            Utilities.throwErrorOnServiceDisabled(true);
            if (documentType != 3) {
                throw CloudError.UNSUPPORTED_METHOD;
            }
        } catch (CloudError e) {
            if (handler != null) {
                handler.onFailure(e);
            }
            return;
        }

        // The lookup and download run on a new thread named "Cloud-SDGetContentData", so handler
        // callbacks arrive on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    DocumentEntity document = documentDao.getConflictedDocumentOnly(documentId);
                    byte[] content;
                    // first try to fetch data from local storage
                    if (document.getFilePath() != null && document.getFilePath().length() > 0) {
                        content = documentDao.fetchData(document.getFilePath(), false);
                        if (content != null && content.length > 0) {
                            handler.onSuccess(content);
                            return;
                        }
                    }

                    // if this document is not cached, download it from the server
                    if (document.getServerId() != -1L) {
                        // Requests the document at the version stored locally for the conflicted
                        // copy.
                        AsyncResult getDocumentAsyncResult = RequestManager.getDocument(document.getServerId(), document.getVersion());
                        if (getDocumentAsyncResult.getResponseCode() != 200) {
                            CloudError error = Utilities.generateCloudError(getDocumentAsyncResult.getResponseCode(),
                                    getDocumentAsyncResult.getData());
                            // Server error code 4110 is reported as VERSION_OUTDATED. Any other
                            // code keeps the generated error.
                            if (error.getErrorCode() == 4110) {
                                error = CloudError.VERSION_OUTDATED;
                            }
                            throw error;
                        }

                        JSONObject getNode = new JSONObject(getDocumentAsyncResult.getData());
                        ParseUploadSyncResponse.DocumentEntitySync resultDocument =
                                new ParseUploadSyncResponse.DocumentEntitySync(getNode.optJSONObject("result"));

                        // download the document content
                        String url = resultDocument.contentUrl;
                        content = RequestManager.getData(url);
                        if (content != null && content.length > 0) {
                            handler.onSuccess(content);
                            return;
                        }
                    }
                    // Reached when there is no local data and either there is no server copy or
                    // the download came back empty.
                    handler.onFailure(CloudError.DATA_IS_NULL);
                } catch (CloudError e) {
                    InkLog.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }

                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-SDGetContentData").start();
    }




    /**
     * Returns whether a preview image is required for the conflicted document.
     *
     * @return the preview image status
     * @throws CloudError a CloudError exception
     */
    public boolean isPreviewImageStatus() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return previewImageStatus;
    }

    /**
     * Returns the metadata of the conflicted document.
     *
     * @return list of metaData as a hashmap
     * @throws CloudError a CloudError exception
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Rebuilt from storage on each call. A CloudError is rethrown as is, and anything else
            // becomes INTERNAL_ERROR.
            ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<>(documentDao.getMetaDataListConflicted(documentId));
            metaData = new HashMap<>();
            metaData = MetaDataEntity.convertAsMap(metaDataEntityList);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        }
        return metaData;
    }


    /**
     * Describe contents int.
     *
     * @return the int
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Write to parcel.
     *
     * @param dest  the dest
     * @param flags the flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor. The lists and metadata are not written.
        dest.writeInt(this.documentType);
        dest.writeInt(this.documentId);
        dest.writeInt(this.pageId);
        dest.writeString(this.documentName);
        dest.writeInt(this.version);
        dest.writeLong(this.createdDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        // The boolean goes out as one byte, 1 or 0. The constructor reads any nonzero byte as
        // true.
        dest.writeByte(this.previewImageStatus ? (byte) 1 : (byte) 0);
    }
}
