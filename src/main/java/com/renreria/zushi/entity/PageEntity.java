/*
 * Holds one page row read from a database cursor, with identifiers, status flags and dates. The
 * constructor reads 22 columns by position and stores each one through its setter. After that the
 * object is a plain mutable holder with a getter and setter per field. Nullable columns fall back
 * to an empty string or -1.
 */
package com.renreria.zushi.entity;

import android.database.Cursor;

/**
 * Represents a Page database entity
 *
 */
public class PageEntity {

    /**
     * Holds an empty string, not null, when the column is null.
     */
    private String previewImagePath;
    private int documentId;
    private int version;

    private long localEditDate;
    private long localChildEditDate;
    private long localPropertyEditDate;
    private long pagePropertyUpdateDate;
    private long lastModifiedDate;

    private int editStatus;
    private int pageIndex;
    private int localId;
    private int syncStatus;
    private int conflictStatus;
    private int uploadStatus;
    private int pagePropertyEditStatus;
    private int pageChildEditStatus;
    private int resolveConflict;
    private int deleteStatus;
    private long serverId;
    private long createdDate;
    private long lastSyncDate;
    private long pageUpdateDate;

    /**
     * Default values
     */
    public static final String DEFAULT_STRING_VALUE = "";
    /**
     * Also used for the long id and date fields, where it widens to -1L.
     */
    public static final int DEFAULT_INT_VALUE = -1;

    /**
     * Creates a page entity from the current row of a database cursor
     */
    public PageEntity(Cursor cursor) {
        // Expects the cursor to be positioned on a row whose columns follow exactly this order.
        // Nothing here checks column names, so a query that selects the columns differently fills
        // the wrong fields without any error.
        setLocalId(cursor.getInt(0));
        // The server id is read as a long and becomes -1 when the column is null.
        setServerId(cursor.isNull(1) ? DEFAULT_INT_VALUE : cursor.getLong(1));
        setDocumentId(cursor.getInt(2));
        setPageIndex(cursor.getInt(3));
        setVersion(cursor.getInt(4));
        setPreviewImagePath(cursor.isNull(5) ? DEFAULT_STRING_VALUE : cursor.getString(5));
        // Integer columns 0, 2 to 4, 6 to 10, 14, 15 and 18 have no null fallback and take
        // whatever the cursor returns for a null value.
        setEditStatus(cursor.getInt(6));
        setDeleteStatus(cursor.getInt(7));
        setSyncStatus(cursor.getInt(8));

        setConflictStatus(cursor.getInt(9));
        setUploadStatus(cursor.getInt(10));
        // Each of the eight date columns (11 to 13, 16, 17 and 19 to 21) becomes -1 when null, so
        // callers can tell a null date by that value.
        setLastSyncDate(cursor.isNull(11) ? DEFAULT_INT_VALUE : cursor.getLong(11));
        setCreatedDate(cursor.isNull(12) ? DEFAULT_INT_VALUE : cursor.getLong(12));
        setLastModifiedDate(cursor.isNull(13) ? DEFAULT_INT_VALUE : cursor.getLong(13));

        setPagePropertyEditStatus(cursor.getInt(14));
        setPageChildEditStatus(cursor.getInt(15));
        setPageUpdateDate(cursor.isNull(16) ? DEFAULT_INT_VALUE : cursor.getLong(16));
        setPagePropertyUpdateDate(cursor.isNull(17) ? DEFAULT_INT_VALUE : cursor.getLong(17));
        setResolveConflict(cursor.getInt(18));
        setLocalEditDate(cursor.isNull(19) ? DEFAULT_INT_VALUE : cursor.getLong(19));
        setLocalPropertyEditDate(cursor.isNull(20) ? DEFAULT_INT_VALUE : cursor.getLong(20));
        setLocalChildEditDate(cursor.isNull(21) ? DEFAULT_INT_VALUE : cursor.getLong(21));
    }

    public int getLocalId() {
        return localId;
    }

    /**
     * The setters store values as given, with no range check, and the constructor relies on them
     * to fill every field.
     */
    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public int getEditStatus() {
        return editStatus;
    }

    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getConflictStatus() {
        return conflictStatus;
    }

    public void setConflictStatus(int conflictStatus) {
        this.conflictStatus = conflictStatus;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public long getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public int getPagePropertyEditStatus() {
        return pagePropertyEditStatus;
    }

    public void setPagePropertyEditStatus(int pagePropertyEditStatus) {
        this.pagePropertyEditStatus = pagePropertyEditStatus;
    }

    public int getPageChildEditStatus() {
        return pageChildEditStatus;
    }

    public void setPageChildEditStatus(int pageChildEditStatus) {
        this.pageChildEditStatus = pageChildEditStatus;
    }

    public long getPageUpdateDate() {
        return pageUpdateDate;
    }

    public void setPageUpdateDate(long pageUpdateDate) {
        this.pageUpdateDate = pageUpdateDate;
    }

    public long getPagePropertyUpdateDate() {
        return pagePropertyUpdateDate;
    }

    public void setPagePropertyUpdateDate(long pagePropertyUpdateDate) {
        this.pagePropertyUpdateDate = pagePropertyUpdateDate;
    }

    public int getResolveConflict() {
        return resolveConflict;
    }

    public void setResolveConflict(int resolveConflict) {
        this.resolveConflict = resolveConflict;
    }

    public long getLocalEditDate() {
        return localEditDate;
    }

    public void setLocalEditDate(long localEditDate) {
        this.localEditDate = localEditDate;
    }

    public long getLocalPropertyEditDate() {
        return localPropertyEditDate;
    }

    public void setLocalPropertyEditDate(long localPropertyEditDate) {
        this.localPropertyEditDate = localPropertyEditDate;
    }

    public long getLocalChildEditDate() {
        return localChildEditDate;
    }

    public void setLocalChildEditDate(long localChildEditDate) {
        this.localChildEditDate = localChildEditDate;
    }
}
