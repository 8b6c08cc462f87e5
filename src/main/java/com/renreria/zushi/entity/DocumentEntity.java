package com.renreria.zushi.entity;

import android.database.Cursor;

/**
 * A document row read from a cursor. Sync, edit, conflict and delete state are plain ints, and
 * dates are longs. Nothing is validated, so each field holds whatever the row or a setter
 * supplied.
 */
public class DocumentEntity {


    /**
     * The constructor writes -1 and "" as literals for NULL columns and does not read these
     * constants, so changing a value here does not change what the constructor stores.
     */
    public static final int DEFAULT_INT_VALUE = -1;
    public static final String DEFAULT_STRING_VALUE = "";

    private int localId;
    private long serverId;
    private String userId;
    private int version;
    private int documentType;
    private String documentName;
    private int editStatus;
    private int deleteStatus;
    private int syncStatus;
    private int conflictStatus;
    private int uploadStatus;
    private int previewImageStatus;
    private String previewImagePath;
    private double fileSize;
    private String filePath;
    private long lastSyncDate;
    private long createdDate;
    private long modifiedDate;
    private int fileUpdatedStatus;
    private int documentPropertyEditStatus;
    private int pageId;
    private int documentChildEditStatus;
    private long documentUpdateDate;
    private long documentPropertyUpdateDate;
    private int resolveConflict;
    private int forceDeleteStatus;
    private int documentConflictStatus;
    private long localEditDate;
    private long localPropertyEditDate;
    private long localChildEditDate;

    public DocumentEntity(Cursor cursor){
        // Reads the cursor's current row by position, columns 0 to 29. The query must select at
        // least 30 columns in exactly this order, and adding, removing or reordering a projected
        // column shifts every later field. The cursor must already be on a row.
        setLocalId(cursor.getInt(0));
        // -1 marks a NULL server id, so a row with no server id can be told apart from one that
        // has it. The other NULL-checked numeric columns below use the same -1.
        setServerId(cursor.isNull(1) ? -1 : cursor.getLong(1));
        // userId and documentName have no NULL check, so they can be null after construction.
        // previewImagePath and filePath are turned into "" instead.
        setUserId(cursor.getString(2));
        setVersion(cursor.isNull(3) ? -1 : cursor.getInt(3));
        setDocumentType(cursor.isNull(4) ? -1 : cursor.getInt(4));
        setDocumentName(cursor.getString(5));
        // The status columns have no NULL check, so a NULL reads as the cursor's default (0 on a
        // SQLite cursor) rather than -1.
        setEditStatus(cursor.getInt(6));
        setDeleteStatus(cursor.getInt(7));
        setSyncStatus(cursor.getInt(8));
        setConflictStatus(cursor.getInt(9));
        setUploadStatus(cursor.getInt(10));
        setPreviewImageStatus(cursor.getInt(11));
        setPreviewImagePath(cursor.isNull(12) ? "" : cursor.getString(12));
        // fileSize has no NULL check, so a missing size becomes the cursor's default (0.0 on a
        // SQLite cursor), not -1 as for the dates.
        setFileSize(cursor.getDouble(13));
        setFilePath(cursor.isNull(14) ? "" : cursor.getString(14));
        // Dates use -1 for NULL, so an absent date compares lower than any stored non-negative
        // date. Code ordering or comparing dates must allow for this.
        setLastSyncDate(cursor.isNull(15)  ? -1 : cursor.getLong(15));
        setCreatedDate(cursor.isNull(16)  ? -1 : cursor.getLong(16));
        setModifiedDate(cursor.isNull(17) ? -1 : cursor.getLong(17));
        setFileUpdatedStatus(cursor.getInt(18));
        setDocumentPropertyEditStatus(cursor.getInt(19));
        // A NULL page id also becomes -1, so -1 is never a real page id from this row.
        setPageId(cursor.isNull(20) ? -1 : cursor.getInt(20));
        setDocumentChildEditStatus(cursor.getInt(21));
        setDocumentUpdateDate(cursor.isNull(22) ? -1 : cursor.getLong(22));;
        setDocumentPropertyUpdateDate(cursor.isNull(23) ? -1 : cursor.getLong(23));
        setResolveConflict(cursor.getInt(24));
        setForceDeleteStatus(cursor.getInt(25));
        setDocumentConflictStatus(cursor.getInt(26));
        setLocalEditDate(cursor.isNull(27) ? -1 : cursor.getLong(27));
        setLocalPropertyEditDate(cursor.isNull(28) ? -1 : cursor.getLong(28));
        setLocalChildEditDate(cursor.isNull(29) ? -1 : cursor.getLong(29));
    }

    /**
     * @return the localId
     */
    public int getLocalId() {
        return localId;
    }

    /**
     * @param localId the localId to set
     */
    public void setLocalId(int localId) {
        this.localId = localId;
    }

    /**
     * @return the serverId
     */
    public long getServerId() {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the documentType
     */
    public int getDocumentType() {
        return documentType;
    }

    /**
     * @param documentType the documentType to set
     */
    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    /**
     * @return the documentName
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * @param documentName the documentName to set
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * @return the editStatus
     */
    public int getEditStatus() {
        return editStatus;
    }

    /**
     * @param editStatus the editStatus to set
     */
    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }

    /**
     * @return the deleteStatus
     */
    public int getDeleteStatus() {
        return deleteStatus;
    }

    /**
     * @param deleteStatus the deleteStatus to set
     */
    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    /**
     * @return the syncStatus
     */
    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * @param syncStatus the syncStatus to set
     */
    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * @return the conflictStatus
     */
    public int getConflictStatus() {
        return conflictStatus;
    }

    /**
     * @param conflictStatus the conflictStatus to set
     */
    public void setConflictStatus(int conflictStatus) {
        this.conflictStatus = conflictStatus;
    }

    /**
     * @return the uploadStatus
     */
    public int getUploadStatus() {
        return uploadStatus;
    }

    /**
     * @param uploadStatus the uploadStatus to set
     */
    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * @return the previewImageStatus
     */
    public int getPreviewImageStatus() {
        return previewImageStatus;
    }

    /**
     * @param previewImageStatus the previewImageStatus to set
     */
    public void setPreviewImageStatus(int previewImageStatus) {
        this.previewImageStatus = previewImageStatus;
    }

    /**
     * @return the previewImagePath
     */
    public String getPreviewImagePath() {
        return previewImagePath;
    }

    /**
     * @param previewImagePath the previewImagePath to set
     */
    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    /**
     * @return the fileSize
     */
    public double getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the lastSyncDate
     */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * @param lastSyncDate the lastSyncDate to set
     */
    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    /**
     * @return the createdDate
     */
    public long getCreatedDate() {
        return createdDate;
    }

    /**
     * @param createdDate the createdDate to set
     */
    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * @return the modifiedDate
     */
    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * @param modifiedDate the modifiedDate to set
     */
    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * @return the fileUpdatedStatus
     */
    public int getFileUpdatedStatus() {
        return fileUpdatedStatus;
    }

    /**
     * @param fileUpdatedStatus the fileUpdatedStatus to set
     */
    public void setFileUpdatedStatus(int fileUpdatedStatus) {
        this.fileUpdatedStatus = fileUpdatedStatus;
    }

    /**
     * @return the DocumentPropertyEditStatus
     */
    public int getDocumentPropertyEditStatus() {
        return documentPropertyEditStatus;
    }

    /**
     * @param documentPropertyEditStatus the documentPropertyEditStatus to set
     */
    public void setDocumentPropertyEditStatus(int documentPropertyEditStatus) {
        this.documentPropertyEditStatus = documentPropertyEditStatus;
    }

    /**
     * @return the pageId
     */
    public int getPageId() {
        return pageId;
    }

    /**
     * @param pageId the pageId to set
     */
    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * @return the documentChildEditStatus
     */
    public int getDocumentChildEditStatus() {
        return documentChildEditStatus;
    }

    /**
     * @param documentChildEditStatus the documentChildEditStatus to set
     */
    public void setDocumentChildEditStatus(int documentChildEditStatus) {
        this.documentChildEditStatus = documentChildEditStatus;
    }

    /**
     * @return the documentUpdateDate
     */
    public long getDocumentUpdateDate() {
        return documentUpdateDate;
    }

    /**
     * @param documentUpdateDate the documentUpdateDate to set
     */
    public void setDocumentUpdateDate(long documentUpdateDate) {
        this.documentUpdateDate = documentUpdateDate;
    }

    /**
     * @return the documentPropertyUpdateDate
     */
    public long getDocumentPropertyUpdateDate() {
        return documentPropertyUpdateDate;
    }

    /**
     * @param documentPropertyUpdateDate the documentPropertyUpdateDate to set
     */
    public void setDocumentPropertyUpdateDate(long documentPropertyUpdateDate) {
        this.documentPropertyUpdateDate = documentPropertyUpdateDate;
    }

    /**
     * @return the resolveConflict
     */
    public int getResolveConflict() {
        return resolveConflict;
    }

    /**
     * @param resolveConflict the resolveConflict to set
     */
    public void setResolveConflict(int resolveConflict) {
        this.resolveConflict = resolveConflict;
    }

    /**
     * @return the forceDeleteStatus
     */
    public int getForceDeleteStatus() {
        return forceDeleteStatus;
    }

    /**
     * @param forceDeleteStatus the forceDeleteStatus to set
     */
    public void setForceDeleteStatus(int forceDeleteStatus) {
        this.forceDeleteStatus = forceDeleteStatus;
    }

    /**
     * @return the documentConflictStatus
     */
    public int getDocumentConflictStatus() {
        return documentConflictStatus;
    }

    /**
     * @param documentConflictStatus the documentConflictStatus to set
     */
    public void setDocumentConflictStatus(int documentConflictStatus) {
        this.documentConflictStatus = documentConflictStatus;
    }

    /**
     * @return the localEditDate
     */
    public long getLocalEditDate() {
        return localEditDate;
    }

    /**
     * @param localEditDate the new localEditDate to set
     */
    public void setLocalEditDate(long localEditDate) {
        this.localEditDate = localEditDate;
    }

    /**
     * @return the localPropertyEditDate
     */
    public long getLocalPropertyEditDate() {
        return localPropertyEditDate;
    }

    /**
     * @param localPropertyEditDate the new localPropertyEditDate to set
     */
    public void setLocalPropertyEditDate(long localPropertyEditDate) {
        this.localPropertyEditDate = localPropertyEditDate;
    }

    /**
     * @return the localChildEditDate
     */
    public long getLocalChildEditDate() {
        return localChildEditDate;
    }

    /**
     * @param localChildEditDate the new localChildEditDate to set
     */
    public void setLocalChildEditDate(long localChildEditDate) {
        this.localChildEditDate = localChildEditDate;
    }
}
