package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;

/**
 * Page access across three table sets: the main "page" tables through InkSpaceDBHelper, and the
 * "_base" and "_conflict" tables through InkSpaceSyncDBHelper.
 */
public class PageDao {

	private static PageDao pageDao;
	private Context context;

	/**
	 * Adds the locally edited elements of the page to the notification page,
	 * marking each as deleted (2), created (5) or modified (1).
	 * @param notificationPage
	 * @param documentId
	 * @param pageId
	 * @throws CloudError
	 */
	public void prepareLocalEditedNotificationData(NotificationData.Page notificationPage, int documentId, int pageId) throws CloudError
	{
		ArrayList<ElementEntity> locallyEditedElements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsEdited(documentId, pageId);
		for(ElementEntity editedElement : locallyEditedElements)
		{
			NotificationData.Element notificationElement = new NotificationData.Element();
			notificationElement.setElementId(editedElement.getLocalId());
			// An element with server id -1 was never uploaded, so it gets action 5 even when its
			// delete status is 1. Action 2 applies only to deleted elements that already have a
			// server id.
			if(editedElement.getServerId() != -1L && editedElement.getDeleteStatus() == 1){
				notificationElement.setAction((byte) 2);
			}
			else if(editedElement.getServerId() == -1L){
				notificationElement.setAction((byte) 5);
			}
			else{
				notificationElement.setAction((byte) 1);
			}
			notificationPage.addOrUpdateElement(notificationElement);
		}
	}
	/**
	 * checks whether the page has any local changes.
	 * @param pageId
	 * @param afterDate
	 * @return true if the page has local changes.
	 * @throws CloudError
	 */
	private boolean isPageHaveLocalEdits(int pageId, long afterDate) throws CloudError
	{
		
		boolean isPageHaveLocalEdits = false;
		InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		// The query needs an open database, so a failed init throws INTERNAL_ERROR before anything
		// is read.
		if(!dBHelper.initDB()){
			InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		Cursor localEditsCursor = dBHelper.getDB().query("page", 
				new String[]{"edit_status", "page_property_edit_status", "local_edit_date", "local_property_edit_date"},
				"local_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		
		boolean hasRecords = localEditsCursor.moveToFirst();
		if(hasRecords){
			int editStatus = localEditsCursor.getInt(0);
			int documentPropertyEditStatus = localEditsCursor.getInt(1);
			long localEditDate = localEditsCursor.getLong(2);
			long localPropertyEditDate = localEditsCursor.getLong(3);
			// A page counts as unedited only when neither status is 1 and both edit dates are at
			// or before afterDate. A missing page row also returns false.
			if(editStatus != 1
			   && documentPropertyEditStatus != 1
			   && (localEditDate <= afterDate && localPropertyEditDate <= afterDate)){
				isPageHaveLocalEdits = false;
			}
			else{
				isPageHaveLocalEdits = true;
			}
		}
		InkSpaceDBHelper.closeCursor(localEditsCursor);
		return isPageHaveLocalEdits;
	}
	
	
	/**
	 * Edited elements are cleared first, then every page property and page row in the main tables.
	 * Only the number of page rows deleted is returned.
	 */
	public int clearEditPages(InkSpaceDBHelper dbHelper) throws CloudError
	{
		ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearEditedElements(dbHelper);
		dbHelper.getDB().delete("page_property", null, null);
		return dbHelper.getDB().delete("page", null, null);
	}
	/**
	 * Clears the base element, page property and page tables. Only the number of page_base rows
	 * deleted is returned.
	 */
	public int clearBasePages(InkSpaceSyncDBHelper dbHelper) throws CloudError
	{
		ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearBaseElements(dbHelper);
		dbHelper.getDB().delete("page_property_base", null, null);
		return dbHelper.getDB().delete("page_base", null, null);
	}
	
	/**
	 * Clears the conflict element, page property and page tables. Only the number of page_conflict
	 * rows deleted is returned.
	 */
	public int clearConflictPages(InkSpaceSyncDBHelper dbHelper) throws CloudError
	{
		ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearConflictElements(dbHelper);
		dbHelper.getDB().delete("page_property_conflict", null, null);
		return dbHelper.getDB().delete("page_conflict", null, null);
	}
	
	/**
	 * Deletes the local references of modified page or deleted page or created page in main page table.
	 * @param inkSpaceDBHelper
	 * @param pageId
	 * @return number of deleted page rows
	 * @throws CloudError
	 */
	public int deleteEditedPageReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper, int pageId) throws CloudError{
		// Unlike deleteEditedPageReferences, this removes the element references, the preview
		// file, the properties and the page row whatever the page's edit statuses are.
		Cursor childElementsIdCursor = inkSpaceDBHelper.getDB().query("element", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){	
			do{
				int i = 0;
				// A null element id becomes 0 and is still passed on for deletion.
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedElementReferencesForceFully(inkSpaceDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		Cursor filePathCursor = inkSpaceDBHelper.getDB().query("page",new String[]{ "preview_image_path"},
				"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
		// The file list holds at most one path, and stays empty when preview_image_path is null.
		if(filePathCursor.moveToFirst()){
			ArrayList<String> filesToDelete = new ArrayList<String>();
			if (!filePathCursor.isNull(0)) {
				filesToDelete.add(filePathCursor.getString(0));
			}
			CacheFile.deleteFiles(filesToDelete);
		}
		InkSpaceDBHelper.closeCursor(filePathCursor);	
		// With the main row gone, the base row is reset to edit_status 0 so it no longer reads as
		// locally edited.
		InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		ContentValues revertEditStatusValues = new ContentValues();
		revertEditStatusValues.put("edit_status", (short) 0);
		inkSpaceSyncDBHelper.getDB().update("page_base", revertEditStatusValues, 
				"local_id = ?", new String[]{String.valueOf(pageId)});
		inkSpaceDBHelper.getDB().delete("page_property", "page_id = ?",
				new String[]{String.valueOf(pageId)});
		int affectedCount = inkSpaceDBHelper.getDB().delete("page", "local_id = ?", 
				new String[]{String.valueOf(pageId)});
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;	
	}
	
	/**
	 * Deletes the local references of modified page or deleted page or created page in main page table.
	 * @param inkSpaceDBHelper
	 * @param pageId
	 * @return number of deleted rows
	 * @throws CloudError
	 */
	public int  deleteEditedPageReferences(InkSpaceDBHelper inkSpaceDBHelper, int pageId) throws CloudError{
		int affectedCount = 0;
		PageEntity pageEntity = null;
		try {
			// getPageEdited failing with 4001 leaves pageEntity null. In that case only the child
			// element references are removed, and the page row, its preview file and its base
			// status are left alone.
			pageEntity = getPageEdited(pageId);
		} catch (CloudError e) {
			// a missing page (4001) is not an error here
			if(e.getErrorCode() != 4001)
			{
				throw e;
			}
			
		}
		Cursor childElementsIdCursor = inkSpaceDBHelper.getDB().query("element", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){
			do{
				int i = 0;
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				// Each loop pass overwrites affectedCount with one element's result. Unless the
				// page row is deleted below, the method returns the count from the last element.
				affectedCount = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedElementReferences(inkSpaceDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		if(pageEntity != null ){
			// The preview file is deleted whenever the page's own edit status is 0. This happens
			// even if property or child edits keep the page row from being deleted below.
			if(pageEntity.getEditStatus() == 0){
				Cursor filePathCursor = inkSpaceDBHelper.getDB().query("page",new String[]{ "preview_image_path"},
						"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
				if(filePathCursor.moveToFirst()){
					ArrayList<String> filesToDelete = new ArrayList<String>();
					if (!filePathCursor.isNull(0)) {
						filesToDelete.add(filePathCursor.getString(0));
					}
					CacheFile.deleteFiles(filesToDelete);
				}
				InkSpaceDBHelper.closeCursor(filePathCursor);
			}
			
		}

		// pageEntity was read before the element references were deleted, so its child edit status
		// reflects the state before that loop.
		if(pageEntity != null ){
			/*check whether the page's all properties and edits are reverted. if so then revert the edit status in base table and delete the records
			  from page table. */
			if((pageEntity.getEditStatus() == 0) 
					&& (pageEntity.getPagePropertyEditStatus() == 0)
					&& (pageEntity.getPageChildEditStatus() == 0)){
				InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
				ContentValues revertEditStatusValues = new ContentValues();
				revertEditStatusValues.put("edit_status", (short) 0);
				inkSpaceSyncDBHelper.getDB().update("page_base", revertEditStatusValues, 
						"local_id = ?", new String[]{String.valueOf(pageId)});
				inkSpaceDBHelper.getDB().delete("page_property", "page_id = ?",
						new String[]{String.valueOf(pageId)});
				affectedCount = inkSpaceDBHelper.getDB().delete("page", "local_id = ?", 
						new String[]{String.valueOf(pageId)});
			}		
		}
		
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;
	}

	/**
	 * Deletes the page references in base table.
	 * @param inkSpaceSyncDBHelper
	 * @param pageId
	 * @return number of deleted page rows
	 * @throws CloudError
	 */
	public int deleteBasePageReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId) throws CloudError{
		// Child element_base rows are removed through ElementDao first, then the preview file,
		// then the base properties and finally the page_base row.
		Cursor childElementsIdCursor = inkSpaceSyncDBHelper.getDB().query("element_base", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){
			do{
				int i = 0;
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteBaseElementReferences(inkSpaceSyncDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query("page_base",new String[]{ "preview_image_path"},
				"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
		if(filePathCursor.moveToFirst()){
			ArrayList<String> filesToDelete = new ArrayList<String>();
			if (!filePathCursor.isNull(0)) {
				filesToDelete.add(filePathCursor.getString(0));
			}
			CacheFile.deleteFiles(filesToDelete);
		}
		InkSpaceDBHelper.closeCursor(filePathCursor);
		
		inkSpaceSyncDBHelper.getDB().delete("page_property_base", "page_id = ?",
				new String[]{String.valueOf(pageId)});
		int affectedCount = inkSpaceSyncDBHelper.getDB().delete("page_base", "local_id = ?", 
				new String[]{String.valueOf(pageId)});
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE_BASE " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page_base#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;
	}
	/**
	 * Deletes the page references in conflict table.
	 * @param inkSpaceSyncDBHelper
	 * @param pageId
	 * @return number of deleted page rows
	 * @throws CloudError
	 */
	public int deleteConflictedPageReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId) throws CloudError{
		// Same order as the base deletion, applied to the conflict tables.
		Cursor childElementsIdCursor = inkSpaceSyncDBHelper.getDB().query("element_conflict", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){
			do{
				int i = 0;
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedElementReferences(inkSpaceSyncDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query("page_conflict",new String[]{ "preview_image_path"},
				"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
		if(filePathCursor.moveToFirst()){
			ArrayList<String> filesToDelete = new ArrayList<String>();
			if (!filePathCursor.isNull(0)) {
				filesToDelete.add(filePathCursor.getString(0));
			}
			CacheFile.deleteFiles(filesToDelete);
		}
		InkSpaceDBHelper.closeCursor(filePathCursor);
		
		inkSpaceSyncDBHelper.getDB().delete("page_property_conflict", "page_id = ?",
				new String[]{String.valueOf(pageId)});
		int affectedCount = inkSpaceSyncDBHelper.getDB().delete("page_conflict", "local_id = ?", 
				new String[]{String.valueOf(pageId)});
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE_CONFLICT " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page_conflict#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;
	}
	/**
	 * Copies the page, its properties and its non-deleted elements from the main tables to the base tables.
	 * @param pageEntitySync
	 * @param syncDBHelper
	 * @throws CloudError 
	 */
	public void copyPageFromMainToBaseTable(ParseUploadSyncResponse.PageEntitySync pageEntitySync, InkSpaceSyncDBHelper syncDBHelper) throws CloudError 
	{
		PageEntity pageEntity;
		try
		{
			pageEntity = getPageEdited(pageEntitySync.localId);
			ContentValues values = new ContentValues();
			values.put("local_id", pageEntity.getLocalId());
			values.put("server_id", pageEntity.getServerId());
			values.put("document_id", pageEntity.getDocumentId());
			values.put("page_index", pageEntity.getPageIndex());
			values.put("version", pageEntity.getVersion());		
			values.put("preview_image_path", pageEntity.getPreviewImagePath());
			
			// The base row's edit_status is 0 only when the page, its properties and its children
			// all have edit status 0 and the sync status equals SYNCED's ordinal. In every other
			// case it is 1.
			if(pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 && pageEntity.getPageChildEditStatus()==0 && 
					pageEntity.getSyncStatus()==InkSpaceFileManager.SyncStatus.SYNCED.ordinal()){
				values.put("edit_status", (short) 0);
			}
			else{
				values.put("edit_status", (short) 1);
			}
			values.put("delete_status", pageEntity.getDeleteStatus());
			values.put("sync_status", pageEntity.getSyncStatus());
			values.put("conflict_status", pageEntity.getConflictStatus());
			values.put("upload_status", pageEntity.getUploadStatus());
			
			values.put("last_sync_date", pageEntity.getLastSyncDate());
			values.put("created_date", pageEntity.getCreatedDate());
			values.put("last_modified_date", pageEntity.getLastModifiedDate());
			
			values.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());	
			values.put("page_child_edit_status", pageEntity.getPageChildEditStatus());	
			values.put("page_update_date", pageEntity.getPagePropertyUpdateDate());
			values.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());
			// Each local edit date is copied only when its matching status is not 1. A pending
			// edit therefore leaves the existing base date untouched on update, and leaves the
			// column unset on insert.
			if( pageEntity.getEditStatus() != 1 ){
				values.put("local_edit_date", pageEntity.getLocalEditDate());
			}
			if( pageEntity.getPagePropertyEditStatus() != 1 ){
				values.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
			}	
			if( pageEntity.getPageChildEditStatus() != 1 ){
				values.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
			}			
			/**
			 * Update the page in the page_base table
			 * if the page is not in base table, create a new record for that page
			 */

			String pageTableSelection = "local_id = ? ";
			String[] pageTableSelectionValues = new String[]{String.valueOf(pageEntitySync.localId)};
			
			// Any update count other than 1 falls through to an insert. insert returns -1 on
			// failure, and any id that is not above 0 throws INTERNAL_ERROR.
			int pageAffectedRows = syncDBHelper.getDB().update("page_base", values, pageTableSelection,pageTableSelectionValues);
			if(pageAffectedRows == 1){
				InkLog.i("InkSpace-PageDao","Successfully updated a base page with values from a main table, pageID#" + pageEntity.getLocalId() + " : of document#" + pageEntity.getDocumentId() + ")");
			}
			else{
				int id = (int) syncDBHelper.getDB().insert("page_base", "", values);
				if(id > 0)
				{
					InkLog.i("InkSpace-PageDao","Successfully inserted a page into base table from main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");
				}
				else
				{
					InkLog.e("InkSpace-PageDao","Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}
			}	
			// size() is never negative, so only null skips this block. A non-null but empty map
			// still clears every base property of the page and inserts nothing.
			if(pageEntitySync.properties != null && pageEntitySync.properties.size()>=0){
				
				long delcount = syncDBHelper.getDB().delete("page_property_base", "page_id =? ",
						new String[]{String.valueOf(pageEntitySync.localId)});
				InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = "
						+ pageEntitySync.localId + ")" + " deleted Count : " + delcount);
				
				
				for(String dbKey: pageEntitySync.properties.keySet())
				{
					ContentValues keyValue = new ContentValues();
					keyValue.put("page_id", pageEntitySync.localId);
					keyValue.put("property", dbKey);
					keyValue.put("value", pageEntitySync.properties.get(dbKey));
					long status = syncDBHelper.getDB().insert("page_property_base", "", keyValue);
					// The first failed insert throws. Properties already deleted or inserted above
					// are not restored here.
					if(status < 0)
					{
						InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + pageEntitySync.localId + " [" + keyValue.toString() + "]");
						throw CloudError.INTERNAL_ERROR;
					}
				}
			}		

			for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) 
			{
				// Elements flagged as deleted are not copied into the base tables.
				if(!elementEntitySync.isDeleted)
				{
					ElementDao.getInstance(context).copyElementFromMainToBaseTable(elementEntitySync, syncDBHelper);
				}			
			}
			
			// The main-table page goes to deletePage only after the base page, its properties and
			// its elements have been written. This check compares sync status with 2 rather than
			// with SYNCED's ordinal.
			if(pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 && pageEntity.getPageChildEditStatus() == 0 
					&& pageEntity.getSyncStatus() == 2)
			{
				deletePage(pageEntity.getLocalId());
			}
			
			// -1 means no unique-id row exists yet for this server id. A new one is then stored
			// with the local id, server id and current user id.
			int count = pageDao.getUniquePageId(syncDBHelper, pageEntitySync.serverId);
			if(count == -1)
			{
				ContentValues updatePageValues = new ContentValues();
				updatePageValues.put("id", pageEntity.getLocalId());
				updatePageValues.put("server_id", pageEntitySync.serverId);
				updatePageValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
				pageDao.insertUniquePageId(syncDBHelper, updatePageValues);
			}
		}
		catch(CloudError error)
		{
			// A CloudError is rethrown as is so its code survives. Any other exception is logged
			// and turned into INTERNAL_ERROR.
			throw error;
		}
		catch (Exception exp) {
			InkLog.printStackTrace(exp);
			throw CloudError.INTERNAL_ERROR;
		}	
	}

}
