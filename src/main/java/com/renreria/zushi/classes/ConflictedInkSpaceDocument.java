/*
 * Holds the shared state of a document in a sync conflict: its ids, name, version, timestamps,
 * delete flag and page id, copied from a DocumentEntity or read back from a Parcel. Subclasses add
 * their own fields after these in the parcel, so the write order and the read order here must stay
 * aligned. Lookups go through DocumentDao on each call. getBaseVersion builds the matching base
 * document, and the metadata methods read the conflicted metadata rows for this document's local
 * id.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ConflictedInkSpaceDocument implements Parcelable {
    private int id;
    private String name;
    private int version;
    private long createdDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private boolean deleteStatus;
    private int pageId;

    /**
     * id takes the entity's local id, not its server id, and that local id is what every DAO
     * lookup in this class uses.
     */
    public ConflictedInkSpaceDocument(DocumentEntity conflictedDocument) {
        this.id = conflictedDocument.getLocalId();
        this.name = conflictedDocument.getDocumentName();
        this.version = conflictedDocument.getVersion();
        this.createdDate = conflictedDocument.getCreatedDate();
        this.lastModifiedDate = conflictedDocument.getModifiedDate();
        this.lastSyncDate = conflictedDocument.getLastSyncDate();
        // A delete status of 1 means deleted; any other value reads as not deleted.
        this.deleteStatus = conflictedDocument.getDeleteStatus() == 1;
        this.pageId = conflictedDocument.getPageId();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public long getLastSyncDate() {
        return lastSyncDate;
    }

    public boolean isDeleted() {
        return deleteStatus;
    }

    /**
     * Loads the base row for this local id and wraps it by type code; a code outside 0 to 2 throws
     * DOCUMENT_NOT_FOUND. Unlike the metadata methods, this method has no catch, so DAO exceptions
     * reach the caller unchanged.
     */
    public BaseInkSpaceDocument getBaseVersion() throws  CloudError {
        DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        DocumentEntity baseDocumentEntity = documentDao.getBaseDocument(id, syncDBHelper);

        // 0 = page, 1 = canvas, 2 = generic document
        BaseInkSpaceDocument baseInkSpaceDocument = null;
        switch (baseDocumentEntity.getDocumentType()) {
            case 0:
                baseInkSpaceDocument = new BasePageDocument(baseDocumentEntity);
                break;
            case 1:
                baseInkSpaceDocument = new BaseCanvasDocument(baseDocumentEntity);
                break;
            case 2:
                baseInkSpaceDocument = new BaseGenericDocument(baseDocumentEntity);
                break;
            default:
                throw CloudError.DOCUMENT_NOT_FOUND;
        }

        return baseInkSpaceDocument;
    }

    /**
     * Get metadata by key for this document.
     *
     * @param key associated with metadata.
     * @return the metadata value.
     */
    public String getMetaData(String key) throws CloudError {
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            MetaDataEntity metaDataEntity = documentDao.getConflictedMetaData(getId(), key);
            // A key with no row yields null rather than an error.
            return metaDataEntity != null ? metaDataEntity.getValue() : null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get all metadata.
     *
     * @return map of all metadata.
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The DAO result is copied into a new ArrayList and converted to a key-to-value map;
            // any exception becomes INTERNAL_ERROR.
            ArrayList<MetaDataEntity> metaDataEntity = new ArrayList<MetaDataEntity>(documentDao.getMetaDataListConflicted(getId()));
            return MetaDataEntity.convertAsMap(metaDataEntity);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Protected so subclasses can scope element queries to this page, as the canvas subclass does.
     */
    protected int getPageId() {
        return pageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. The Parcel constructor reads the same eight
        // values in the same order, and subclasses append their fields after them.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(version);
        dest.writeLong(createdDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);
        dest.writeInt(deleteStatus ? 1 : 0);
        dest.writeInt(pageId);
    }

    public ConflictedInkSpaceDocument(Parcel in) {
        id = in.readInt();
        name = in.readString();
        version = in.readInt();
        createdDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
        // Mirrors the 1-or-0 encoding used when writing.
        deleteStatus = in.readInt() == 1;
        pageId = in.readInt();
    }
}
