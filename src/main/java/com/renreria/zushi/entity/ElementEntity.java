package com.renreria.zushi.entity;

import android.database.Cursor;

import com.renreria.zushi.classes.InkSpaceElement.CONTENT_TYPE;
import com.renreria.zushi.classes.InkSpaceElement.PARENT_TYPE;
import com.renreria.zushi.helpers.InkLog;

/**
 * An element row read from a cursor. parentType and contentType are kept as enum ordinals and are
 * converted back only in their getters.
 */
public class ElementEntity {

	private int localId;
	private long serverId;
	private int documentId;
	private int pageId;
	private int parentType;
	private int version;
	private int contentType;
	private String dataPath;
	private String imageType;
	private int imageWidth;
	private int imageHeight;
	private int editStatus;
	private int deleteStatus;
	private int syncStatus;
	private int conflictStatus;
	private int uploadStatus;
	private long lastSyncDate;
	private long createdDate;
	private long lastModifiedDate;
	private long fileSize;
	private int fileUpdatedStatus;
	private long localEditDate;

	
	
	/**
	 * @param cursor
	 */
	public ElementEntity(Cursor cursor) {
		// Reads the current row by position. Columns 21 and 22 are not read, and localEditDate
		// comes from column 23, so the query must select at least 24 columns in this layout.
		setLocalId(cursor.getInt(0));
		setServerId(cursor.isNull(1) ? -1 : cursor.getLong(1));
		setDocumentId(cursor.getInt(2));
		setPageId(cursor.isNull(3) ? -1 : cursor.getInt(3));
		// parentType and contentType are stored raw. An out-of-range number is only caught when
		// the getter maps it.
		setParentType(cursor.getInt(4));
		// version has no NULL check here, unlike in DocumentEntity, so a NULL reads as the
		// cursor's default rather than -1.
		setVersion(cursor.getInt(5));
		setContentType(cursor.getInt(6));
		setDataPath(cursor.isNull(7) ? "" : cursor.getString(7));
		setImageType(cursor.isNull(8) ? "" : cursor.getString(8));
		setImageWidth(cursor.isNull(9) ? -1 : cursor.getInt(9));
		setImageHeight(cursor.isNull(10) ? -1 : cursor.getInt(10));
		setEditStatus(cursor.getInt(11));
		setDeleteStatus(cursor.getInt(12));
		setSyncStatus(cursor.getInt(13));
		setConflictStatus(cursor.getInt(14));
		setUploadStatus(cursor.getInt(15));
		setLastSyncDate(cursor.isNull(16) ? -1 : cursor.getLong(16));
		setCreatedDate(cursor.isNull(17) ? -1 : cursor.getLong(17));
		setLastModifiedDate(cursor.isNull(18) ? -1 : cursor.getLong(18));
		// fileSize is a long here with -1 for NULL, where DocumentEntity reads a double with no
		// NULL check.
		setFileSize(cursor.isNull(19) ? -1 : cursor.getLong(19));
		setFileUpdatedStatus(cursor.getInt(20));
		setLocalEditDate(cursor.isNull(23) ? -1 : cursor.getLong(23));
		
	}

	/**
	 * @return the localId
	 */
	public int getLocalId() {
		return localId;
	}

	/**
	 * @param localId
	 *            the localId to set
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
	 * @param serverId
	 *            the serverId to set
	 */
	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	/**
	 * @return the documentId
	 */
	public int getDocumentId() {
		return documentId;
	}

	/**
	 * @param documentId
	 *            the documentId to set
	 */
	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	
	/**
	 * @return the pageId
	 */
	public int getPageId() {
		return pageId;
	}

	/**
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}
	
	
	/**
	 * @return the parentType
	 */
	public PARENT_TYPE getParentType() {
		
		// Any value outside the ordinal range, including -1, is logged and mapped to
		// CANVAS_DOCUMENT, so a bad row still yields a type. The column holds ordinals, so
		// reordering PARENT_TYPE constants changes the meaning of stored rows.
		if (parentType < 0 || parentType >= PARENT_TYPE.values().length) {
			InkLog.w("ElementEntity","Invalid Parent Type : "+parentType);
			return PARENT_TYPE.CANVAS_DOCUMENT;
		}
		
		return PARENT_TYPE.values()[parentType];
	}

	/**
	 * @param parentType the parentType to set
	 */
	public void setParentType(int parentType) {
		// No range check is done here; getParentType deals with out-of-range values.
		this.parentType = parentType;
	}

	/**
	 * @param parentType the parentType to set
	 */
	public void setParentType(PARENT_TYPE parentType) {
		// Stores the ordinal. A null argument throws NullPointerException.
		this.parentType = parentType.ordinal();
	}
	
	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the content Type
	 */
	public CONTENT_TYPE getContentType() {
		// Out-of-range values are logged and reported as GENERIC_CONTENT. As with parent types,
		// reordering CONTENT_TYPE constants changes the meaning of stored rows.
		if (contentType < 0 || contentType >= CONTENT_TYPE.values().length) {
			InkLog.w("ElementEntity","Invalid Content Type : "+contentType);
			return CONTENT_TYPE.GENERIC_CONTENT;
		}
		
		return CONTENT_TYPE.values()[contentType];
	}

	/**
	 * @param contentType
	 *            the content Type to set
	 */
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	
	
	/**
	 * @param contentType
	 *            the content Type to set
	 */
	public void setContentType(CONTENT_TYPE contentType) {
		// Stores the ordinal. A null argument throws NullPointerException.
		this.contentType = contentType.ordinal();
	}

	/**
	 * @return the dataPath
	 */
	public String getDataPath() {
		return dataPath;
	}

	/**
	 * @param dataPath
	 *            the dataPath to set
	 */
	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	/**
	 * @return the imageType
	 */
	public String getImageType() {
		return imageType;
	}

	/**
	 * @param imageType
	 *            the imageType to set
	 */
	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	/**
	 * @return the imageWidth
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * @param imageWidth
	 *            the imageWidth to set
	 */
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	/**
	 * @return the imageHeight
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * @param imageHeight
	 *            the imageHeight to set
	 */
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/**
	 * @return the editStatus
	 */
	public int getEditStatus() {
		return editStatus;
	}

	/**
	 * @param editStatus
	 *            the editStatus to set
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
	 * @param deleteStatus
	 *            the deleteStatus to set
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
	 * @param syncStatus
	 *            the syncStatus to set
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
	 * @param conflictStatus
	 *            the conflictStatus to set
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
	 * @param uploadStatus
	 *            the uploadStatus to set
	 */
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * @return the lastSyncDate
	 */
	public long getLastSyncDate() {
		return lastSyncDate;
	}

	/**
	 * @param lastSyncDate
	 *            the lastSyncDate to set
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
	 * @param createdDate
	 *            the createdDate to set
	 */
	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * @return the lastModifiedDate
	 */
	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @param lastModifiedDate
	 *            the lastModifiedDate to set
	 */
	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * @return the fileSize
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize
	 *            the fileSize to set
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the fileUpdatedStatus
	 */
	public int getFileUpdatedStatus() {
		return fileUpdatedStatus;
	}

	/**
	 * @param fileUpdatedStatus
	 *            the fileUpdatedStatus to set
	 */
	public void setFileUpdatedStatus(int fileUpdatedStatus) {
		this.fileUpdatedStatus = fileUpdatedStatus;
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

}
