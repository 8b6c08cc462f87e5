package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Moves page rows, page metadata and page elements between the base and conflict tables of the
 * sync database, and records page ids in page_ids.
 */
public class PageDao {

	private Context context;
	/**
	 * To be used to copy page from page table to page conflict , if it doesnt exist.
	 * @param syncDBHelper
	 * @param pageId
	 * @return
	 * @throws CloudError
	 */
	public boolean copyPageFromBaseToConflictTable(InkSpaceSyncDBHelper syncDBHelper,
			int pageId) throws CloudError {
		try {
			boolean isPagePresentInConflictTable = false;
			
			Cursor cursor = syncDBHelper.getDB().query(
					"page_conflict", new String[] {"COUNT (*)"},
					"local_id = ?", new String[]{
							String.valueOf(pageId) },null, null, null);
			
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) != 0) {
					isPagePresentInConflictTable = true;
				}
			}
			InkSpaceDBHelper.closeCursor(cursor);
			InkLog.i("InkSpace-PageDao", "Is Document Present In Conflict Table : " + isPagePresentInConflictTable);
			
			// if page is not yet present in page_conflict then copy it there from page_base
			if(!isPagePresentInConflictTable ){
				PageEntity pageEntity = getBasePage(pageId, syncDBHelper);
				
				// copy document from base to conflict
				DocumentDao documentDao = DocumentDao
						.getInstance(context );
				
				// The owning document is copied into the conflict tables before the page row, and
				// a false result stops the copy before any page row is written.
				if (!documentDao.copyDocumentFromBaseToConflict(syncDBHelper,
						pageEntity.getDocumentId())) {
					throw CloudError.INTERNAL_ERROR;
				}

				ContentValues contentValues = new ContentValues();
				contentValues.put("local_id", pageEntity.getLocalId());
				contentValues.put("server_id", pageEntity.getServerId());
				contentValues.put("document_id", pageEntity.getDocumentId());
				contentValues.put("page_index", pageEntity.getPageIndex());
				contentValues.put("version", pageEntity.getVersion());
				contentValues.put("preview_image_path", pageEntity.getPreviewImagePath());
				// The conflict row keeps only one edit flag. It is 0 only when the page, property
				// and child edit statuses are all 0 and the sync status equals the SYNCED ordinal.
				// Any pending local change gives 1.
				if (pageEntity.getEditStatus() == 0
						&& pageEntity.getPagePropertyEditStatus() ==  0
						&& pageEntity.getPageChildEditStatus() ==  0
						&& pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal() ) {
					contentValues.put("edit_status",
							(short) 0);
				} else {
					contentValues.put("edit_status",
							(short) 1);
				}
				contentValues.put("delete_status", pageEntity.getDeleteStatus());
				contentValues.put("sync_status", pageEntity.getSyncStatus());
				contentValues.put("conflict_status", pageEntity.getConflictStatus());
				contentValues.put("upload_status", pageEntity.getUploadStatus());
				contentValues.put("last_sync_date", pageEntity.getLastSyncDate());
				contentValues.put("created_date", pageEntity.getCreatedDate());
				contentValues.put("last_modified_date", pageEntity.getLastModifiedDate());

				contentValues.put("page_property_edit_status",
						pageEntity.getPagePropertyEditStatus());
				contentValues.put("page_child_edit_status",
						pageEntity.getPageChildEditStatus());
				contentValues.put("page_property_update_date",
						pageEntity.getPagePropertyUpdateDate());
				contentValues.put("page_update_date",
						pageEntity.getPagePropertyUpdateDate());
				contentValues.put("local_edit_date",
						pageEntity.getLocalEditDate());
				contentValues.put("local_property_edit_date",
						pageEntity.getLocalPropertyEditDate());
				contentValues.put("local_child_edit_date",
						pageEntity.getLocalChildEditDate());

                // SQLiteDatabase.insert returns -1 on failure. Any result that is not positive is
                // treated as a failed copy.
                int result = (int) syncDBHelper.getDB().insert("page_conflict", "",
                                                               contentValues);
				
				if(result > 0) {
					InkLog.i("InkSpace-PageDao",
							"Successfully inserted a page into base table from main table with values, pageID#"+pageEntity.getLocalId()+" : document#"+pageEntity.getDocumentId()+")");
				}else {
					InkLog.e("InkSpace-PageDao",
							"Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}

                // Metadata rows are keyed by the same pageId as the page row, so they are written
                // only after that row was inserted.
                List<MetaDataEntity> metaDataEntities =  getMetaDataListBase(pageId, syncDBHelper);
                if (metaDataEntities!=null && metaDataEntities.size() >= 0) {
                    for (MetaDataEntity metaDataEntity : metaDataEntities) {
                        ContentValues elementMetaDataContent = new ContentValues();
                        elementMetaDataContent.put("page_id", pageId);
                        elementMetaDataContent.put("property", metaDataEntity.getProperty());
                        elementMetaDataContent.put("value", metaDataEntity.getValue());

                        long insertProperty = syncDBHelper.getDB().insert(
                                "page_property_conflict", "", elementMetaDataContent);

                        if (insertProperty < 0) {
                            InkLog.i("InkSpace-PageDao", "Failed to add metadata for element @"+ pageId +" ["+elementMetaDataContent.toString()+"]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
                
			}
		} catch (CloudError e) {
			// CloudError is rethrown as is, so the catch below does not turn it into
			// INTERNAL_ERROR.
			throw e;
       } catch (Exception e) {
		    // Any other exception is logged and reported as INTERNAL_ERROR.
		    InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		} 
		// The method returns true whether the page was already in page_conflict or has just been
		// copied. Failures throw instead of returning false.
		return true;
	}
	
	/**
	 * To be used to move page, its metadata and its elements from page base table to page conflict.
	 * @param syncDBHelper
	 * @param pageId
	 * @throws CloudError
	 */
	public void movePageFromBaseToConflictTable(InkSpaceSyncDBHelper syncDBHelper,
			int pageId) throws CloudError {
		try {
			
			// Unlike the copy method, this one does not check page_conflict first. It always
			// inserts the page and its metadata, moves its elements, and then removes the base
			// page.
			PageEntity pageEntity = getBasePage(pageId, syncDBHelper);
			
			// copy document from base to conflict
			DocumentDao documentDao = DocumentDao
					.getInstance(context);
			
			if (!documentDao.copyDocumentFromBaseToConflict(syncDBHelper,
					pageEntity.getDocumentId())) {
				throw CloudError.INTERNAL_ERROR;
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put("local_id", pageEntity.getLocalId());
			contentValues.put("server_id", pageEntity.getServerId());
			contentValues.put("document_id", pageEntity.getDocumentId());
			contentValues.put("page_index", pageEntity.getPageIndex());
			contentValues.put("version", pageEntity.getVersion());
			contentValues.put("preview_image_path", pageEntity.getPreviewImagePath());
			if (pageEntity.getEditStatus() == 0
					&& pageEntity.getPagePropertyEditStatus() ==  0
					&& pageEntity.getPageChildEditStatus() ==  0
					&& pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal() ) {
				contentValues.put("edit_status",
						(short) 0);
			} else {
				contentValues.put("edit_status",
						(short) 1);
			}
			contentValues.put("delete_status", pageEntity.getDeleteStatus());
			contentValues.put("sync_status", pageEntity.getSyncStatus());
			contentValues.put("conflict_status", pageEntity.getConflictStatus());
			contentValues.put("upload_status", pageEntity.getUploadStatus());
			contentValues.put("last_sync_date", pageEntity.getLastSyncDate());
			contentValues.put("created_date", pageEntity.getCreatedDate());
			contentValues.put("last_modified_date", pageEntity.getLastModifiedDate());

			contentValues.put("page_property_edit_status",
					pageEntity.getPagePropertyEditStatus());
			contentValues.put("page_child_edit_status",
					pageEntity.getPageChildEditStatus());
			contentValues.put("page_property_update_date",
					pageEntity.getPagePropertyUpdateDate());
			contentValues.put("page_update_date",
					pageEntity.getPagePropertyUpdateDate());
			contentValues.put("local_edit_date",
					pageEntity.getLocalEditDate());
			contentValues.put("local_property_edit_date",
					pageEntity.getLocalPropertyEditDate());
			contentValues.put("local_child_edit_date",
					pageEntity.getLocalChildEditDate());

            int result = (int) syncDBHelper.getDB().insert("page_conflict", "",
                                                           contentValues);
			
			if(result > 0) {
				InkLog.i("InkSpace-PageDao",
						"Successfully inserted a page into base table from main table with values, pageID#"+pageEntity.getLocalId()+" : document#"+pageEntity.getDocumentId()+")");
			}else {
				InkLog.e("InkSpace-PageDao",
						"Failed to insert page into base table from main table");
				throw CloudError.INTERNAL_ERROR;
			}

            List<MetaDataEntity> metaDataEntities =  getMetaDataListBase(pageId, syncDBHelper);
            if (metaDataEntities!=null && metaDataEntities.size() >= 0) {
                for (MetaDataEntity metaDataEntity : metaDataEntities) {
                    ContentValues elementMetaDataContent = new ContentValues();
                    elementMetaDataContent.put("page_id", pageId);
                    elementMetaDataContent.put("property", metaDataEntity.getProperty());
                    elementMetaDataContent.put("value", metaDataEntity.getValue());

                    long insertProperty = syncDBHelper.getDB().insert(
                            "page_property_conflict", "", elementMetaDataContent);

                    if (insertProperty < 0) {
                        InkLog.i("InkSpace-PageDao", "Failed to add metadata for element @"+ pageId +" ["+elementMetaDataContent.toString()+"]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }

			// Elements are moved only after the page and its metadata exist in the conflict
			// tables.
			ElementDao elementDao = ElementDao.getInstance(context);
			
			ArrayList<ElementEntity> elementEntities = elementDao.getBaseElementList(pageEntity.getDocumentId(),
					pageId);
			
			for (ElementEntity elementEntity : elementEntities) {
				ElementDao.getInstance( context).moveElementFromBaseToConflictTable(syncDBHelper, elementEntity.getLocalId());
			}
            
			// delete this page now
            deletePageBase(pageEntity.getLocalId());

        } catch (CloudError e) {
            // error code 4001 is ignored here
            if (e.getErrorCode() != 4001) {
                // Every CloudError except code 4001 propagates. With 4001 the method returns
                // normally, and the steps after the throwing call are skipped.
                throw e;
            }
		} catch (Exception e) {
		    InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		} 

	}
	
	/**
	 * To be used when we want to move all the data from conflict page table
	 * to base page table.
	 *
	 * @param syncDBHelper
	 * @param pageID
	 * @throws CloudError
	 */
	public void copyPageFromConflictToBaseTable(
			InkSpaceSyncDBHelper syncDBHelper, int pageID) throws CloudError {
		
		// The delete status of the conflicted row decides the outcome. A deleted page is removed
		// from both tables and the page indexes of its document are shifted. Otherwise the base
		// page is overwritten from the conflict data.
		PageEntity pageEntity = getConflictedPage(syncDBHelper, pageID);
		//Delete the references of the page from the conflict and base tables if the conflicted page is deleted.
		if (pageEntity.getDeleteStatus() == 1) {
			int rowsDeleted = deleteConflictedPageReferences(syncDBHelper, pageEntity.getLocalId());
			
			InkLog.i("InkSpace-PageDao", "Deleted #"+rowsDeleted+" records from PAGE_CONFLICTED table.");
			
			rowsDeleted = deleteBasePageReferences(syncDBHelper, pageEntity.getLocalId());
			
			InkLog.i("InkSpace-PageDao", "Deleted #"+rowsDeleted+" records from PAGE_BASE table.");
		
			//Updating page_index in page_base table on page delete in page_conflicted table
			updatePageIndexOnDelete(syncDBHelper, pageEntity.getDocumentId(), pageEntity.getPageIndex());
		}
		else{
			// The base row is written as resolved. Edit, property edit, child edit, conflict and
			// upload statuses are set to 0, and the sync status is set to SYNCED.
			ContentValues contentValues = new ContentValues();
		contentValues.put("local_id", pageEntity.getLocalId());
		contentValues.put("server_id", pageEntity.getServerId());
		contentValues.put("document_id", pageEntity.getDocumentId());
		//generating page index for server version, avoiding duplicate page index in a document
			contentValues.put("page_index", generatePageIndexForServerVersion(syncDBHelper, pageEntity.getDocumentId(),
				pageEntity.getPageIndex()));
		contentValues.put("version", pageEntity.getVersion());
		contentValues.put("preview_image_path", pageEntity.getPreviewImagePath());
		contentValues.put("edit_status", (short) 0);
		contentValues.put("delete_status", pageEntity.getDeleteStatus());
		contentValues.put("sync_status",
				InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
		contentValues.put("conflict_status",
				(short) 0);
		contentValues.put("upload_status",
				(short) 0);

		contentValues.put("last_sync_date", pageEntity.getLastSyncDate());
		contentValues.put("created_date", pageEntity.getCreatedDate());
		contentValues.put("last_modified_date",
				pageEntity.getLastModifiedDate());

		contentValues.put("page_property_edit_status",
				(short) 0);
		contentValues.put("page_child_edit_status",
				(short) 0);
		contentValues.put("page_update_date",
				pageEntity.getPageUpdateDate());
			contentValues.put("page_property_update_date",
				pageEntity.getPagePropertyUpdateDate());
		contentValues.put("resolve_conflict", pageEntity.getResolveConflict());
		contentValues.put("local_edit_date",
				pageEntity.getLocalEditDate());
		contentValues.put("local_property_edit_date",
				pageEntity.getLocalPropertyEditDate());
		contentValues.put("local_child_edit_date",
				pageEntity.getLocalChildEditDate());

		String whereClause = "local_id = ? ";
		String[] whereArgs = new String[] { String.valueOf(pageEntity
				.getLocalId()) };
        // The update is tried first. Only exactly one changed row counts as success; otherwise the
        // row is inserted, so a page that exists only in page_conflict is created in page_base.
        int result = syncDBHelper.getDB().update("page_base", contentValues, whereClause,
                                                 whereArgs);
		
		if(result == 1) {
			InkLog.i("InkSpace-PageDao",
					"Successfully updated a base page with values from a conflict table (doc#"+pageEntity.getDocumentId()+" : page#"+pageEntity.getLocalId()+")");
		}else {
            result = (int) syncDBHelper.getDB().insert("page_base", "", contentValues);
			
			if(result > 0) {
				InkLog.i("InkSpace-PageDao",
						"Successfully updated a base page with values from a conflict table (doc#"+pageEntity.getDocumentId()+" : page#"+pageEntity.getLocalId()+")");
			}else {
				InkLog.e("InkSpace-PageDao",
						"Failed to  inserted a page into base table from conflict table.");
				throw CloudError.INTERNAL_ERROR;
			}

		}

			List<MetaDataEntity> metaDataList = getMetaDataListConflicted(
					syncDBHelper, pageEntity.getLocalId());
			String whereClauseProperty = "page_id =? ";
			String[] whereArgsProperty = { String.valueOf(pageEntity
					.getLocalId()) };
            // All base metadata of the page is deleted before the conflict metadata is inserted,
            // so the base ends with exactly the conflict set. An empty conflict list leaves the
            // page without base metadata.
            long deleteProperty = syncDBHelper.getDB().delete("page_property_base",
                                                              whereClauseProperty, whereArgsProperty);
			
			InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = "+pageEntity.getLocalId()+")" + " deleted Count : " + deleteProperty );

			// inserting new value
			for (MetaDataEntity metaDataEntity : metaDataList) {
				ContentValues docPropertyValue = new ContentValues();
				docPropertyValue.put("page_id",
						pageEntity.getLocalId());
				docPropertyValue.put("property",
						metaDataEntity.getProperty());
				docPropertyValue.put("value",
						metaDataEntity.getValue());

                long insertProperty = syncDBHelper.getDB().insert("page_property_base",
                                                                  "",
						docPropertyValue);

				// A failed insert aborts with INTERNAL_ERROR. Rows inserted before it stay in
				// page_property_base.
				if (insertProperty < 0) {
					InkLog.i("InkSpace-PageDao",
							"Failed to add metadata for base page @" + pageEntity.getLocalId() + " ["
									+ docPropertyValue.toString() + "]");
					throw CloudError.INTERNAL_ERROR;
				}
			}
			
			// Only elements present in the conflict table for this page are copied back to base.
			ArrayList<ElementEntity> elementEntities =  ElementDao.getInstance(
					CloudInkSpace
							.getCloudInkSpaceContext()).getConflictedElementListOnly(syncDBHelper,
									pageEntity.getDocumentId(), pageEntity.getLocalId());

			// The conflict references of the page are deleted after the page, its metadata and its
			// elements have been copied to base.
			for (ElementEntity elementEntity : elementEntities) {
				ElementDao.getInstance(
						CloudInkSpace.getCloudInkSpaceContext()).copyElementFromConflictToBaseTable(syncDBHelper, elementEntity.getLocalId());
			}
			//Delete the conflicted references of the page
			deleteConflictedPageReferences(syncDBHelper, pageEntity.getLocalId());
		
		}
	}
	
	/**
	 * To be used to insert the unique page id for each page from 
	 * different table.
	 * @param syncDBHelper
	 * @param pageIdValues
	 * @throws CloudError
	 */
	public void insertUniquePageId(InkSpaceSyncDBHelper syncDBHelper,
			ContentValues pageIdValues) throws CloudError {
        // Same as the SQLiteDatabase overload, using the helper's database.
        insertUniquePageId(syncDBHelper.getDB(), pageIdValues);
	}
	
	/**
	 * To be used to insert the unique page id for each page from
	 * different table.
	 * @param syncDB
	 * @param pageIdValues
	 * @throws CloudError
	 */
    public void insertUniquePageId(SQLiteDatabase syncDB, ContentValues pageIdValues)
		throws CloudError {

        // insert returns -1 on failure. A result that is not positive throws INTERNAL_ERROR.
        long result = syncDB.insert("page_ids", "", pageIdValues);
		
		if (result <= 0) {
			InkLog.e("InkSpace-PageDao",
					"Failed to insert page id to Table.PAGE_IDS");
			throw CloudError.INTERNAL_ERROR;
		}
	}
	
	/**
	 * To be used to find the unique page id from the page_ids table
	 * using a server id. Returns -1 if none is found.
	 * @param syncDBHelper
	 * @param pageServerId
	 * @return
	 * @throws CloudError
	 */
	
	public int getUniquePageId(InkSpaceSyncDBHelper syncDBHelper, long pageServerId) throws CloudError{
		
		// -1 is returned when no page_ids row has this server id.
		int pageUniqueId = -1;

		// The server id is put into the SQL as a number. If several rows match, the id of the
		// first row returned is used.
		String query = "select id from page_ids where server_id = "+pageServerId;
		Cursor cursor = syncDBHelper.getDB().rawQuery(query, null);
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			pageUniqueId = cursor.getInt(0);
			syncDBHelper.closeCursor(cursor);
		}
		
		return pageUniqueId;
		
	}
	
	/**
	 * Returns the pages of a document from the base table, followed by
	 * the conflicted pages that are not in the base table.
	 * @param documentId
	 * @param syncDB 
	 * @return
	 * @throws CloudError
	 */
    public ArrayList<PageEntity> getAllSyncedPages(int documentId, SQLiteDatabase syncDB)
		throws CloudError {

		Cursor cursor = null;
		// key with page local id, value with page entity
		LinkedHashMap<Integer, PageEntity> pagesList = new LinkedHashMap<Integer, PageEntity>();

		// documentId is an int, so it is concatenated into the query as a plain number.
		String where = " where document_id = " + documentId;
		// fetching existing base pages
        cursor = syncDB.rawQuery("select * from page_base" + where, null);

		// Base pages are added first. LinkedHashMap keeps insertion order, so they lead the result
		// and conflict-only pages follow in query order.
		if (cursor.moveToFirst()) {
			do {
				PageEntity pageEntity = new PageEntity(cursor);
				pagesList.put(pageEntity.getLocalId(), pageEntity);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// fetching existing conflicted pages
        cursor = syncDB.rawQuery("select * from page_conflict" + where,
                                 null);

		if (cursor.moveToFirst()) {
			do {
				PageEntity pageEntity = new PageEntity(cursor);

				// if it is already fetched from base then skip it
				if (!pagesList.containsKey(pageEntity.getLocalId())) {
					pagesList.put(pageEntity.getLocalId(), pageEntity);
				}

            } while (cursor.moveToNext());
		}
		cursor.close();

		// Example: base pages 3 and 5 and conflict pages 5 and 7 give [3, 5, 7], where 5 is the
		// base entity.
		return new ArrayList<PageEntity>(pagesList.values());
	}
	
	/**
	 * To be used to copy page Ids of a document to Table.PAGE_IDS
	 * @param documentId
	 * @param syncDB
	 * @throws CloudError
	 */
    public void copyPageIds(int documentId, SQLiteDatabase syncDB) throws CloudError {
       // Each local id appears once in this list, so a page present in both tables gets a single
       // page_ids row.
       ArrayList<PageEntity> pageEntityList = getAllSyncedPages(documentId, syncDB);
		
		for (PageEntity pageEntity : pageEntityList) {
			// adding page ids
			ContentValues contentValues = new ContentValues();
			contentValues.put("id", pageEntity.getLocalId());
			contentValues.put("server_id", pageEntity.getServerId());
			// assigning user id to the page
			contentValues.put("user_id", UserDao.getInstance(
					CloudInkSpace.getCloudInkSpaceContext()).getUserId());
            // A failed insert throws and stops the loop. Pages handled earlier keep their page_ids
            // and element id rows.
            insertUniquePageId(syncDB, contentValues);

            // Element ids are copied per page, after the page id row exists.
            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyElementIds(
					documentId, pageEntity.getLocalId(), syncDB);
		}
	}

}
