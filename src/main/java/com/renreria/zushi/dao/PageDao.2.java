package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads pages from the sync database (page_base, page_conflict) and the main database (page), and
 * merges them by local_id into one list per document.
 */
public class PageDao {

    private Context context;

    private InkSpaceDBHelper dbHelper;

	/**
	 * Returns the conflict copy of a page when page_conflict has one, otherwise the page_base
	 * copy; throws PAGE_NOT_FOUND when neither table has a row for localPageId.
	 */
	public PageEntity getConflictedPage(InkSpaceSyncDBHelper syncDBHelper, int localPageId)
			throws CloudError {
		// This query only feeds the count in the log below; nothing is logged when page_conflict
		// is empty.
		Cursor cursor = syncDBHelper.getDB().query("page_conflict", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			InkLog.e("InkSpace-PageDao", "No of conflicted pages : " + cursor.getCount());
		}
		cursor = syncDBHelper.getDB().query("page_conflict", null,
				"local_id = ?", new String[] { String.valueOf(localPageId) },
				null, null, null);
		if (cursor.moveToFirst()) {
			PageEntity pageEntity = new PageEntity(cursor);
			InkSpaceDBHelper.closeCursor(cursor);
			return pageEntity;
		} else {
			InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
			// Fallback: a page with no conflict row is returned as its base version.
			cursor = syncDBHelper.getDB().query("page_base",
					null, "local_id = ?",
					new String[] { String.valueOf(localPageId) }, null,
					null, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity = new PageEntity(cursor);
				InkSpaceDBHelper.closeCursor(cursor);
				return pageEntity;
			}
		}
		InkSpaceDBHelper.closeCursor(cursor);
		InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
		throw CloudError.PAGE_NOT_FOUND;
	}

	/**
	 * Retrieves the list of pages for a given document id.
	 *
	 * @param documentId documentId
	 * @return list of pages associated with the document id
	 */
	public ArrayList<PageEntity> getPageList(int documentId) throws CloudError {
		return getPageList(documentId, -1, -1);
	}

	/**
	 * A lastLoadedId of 0 or less turns paging off, and a count of -1 gives "limit -1", which
	 * SQLite treats as no limit; the one-argument overload relies on both.
	 */
	public ArrayList<PageEntity> getPageList(int documentId, int lastLoadedId, int count) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();
		final boolean isAsc = true;
		boolean isPaginate = lastLoadedId > 0;
		final String whereClauseDocId = " where document_id = " + documentId;
		final String whereClauseDeleteStatus = " and delete_status = 0";
		// Paging filters on local_id but sorts on page_index, so the next page starts after the
		// last local_id, not after the last position.
		final String whereClausePag = isPaginate ? (" and local_id" + (isAsc ? " > " : " < ") + lastLoadedId) : "";
		final String orderBy = " order by page_index" + (isAsc ? " ASC " : " DESC ");
		final String limit = " limit " + count;

		Cursor cursor;

		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			// Base rows are read first, so the LinkedHashMap keeps their page_index order; pages
			// found only in the main table are appended after them.
			final String query = "select * from page_base" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					// A repeated local_id keeps the first row; every branch here leaves the map
					// unchanged.
					if(pageEntityMap.containsKey(pageEntity.getLocalId())){
						PageEntity pageEntity2 = pageEntityMap.get(pageEntity.getLocalId());
						if(pageEntity2.getEditStatus() == 1 || pageEntity2.getPagePropertyEditStatus() == 1){
							continue;
						}else{
							if(pageEntity2.getPageChildEditStatus() == 1){
								continue;
							}
						}
					}else{
						pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
					}
				} while (cursor.moveToNext());
			}
			syncDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}

		// Local edits in the main database decide the edit flags of the pages read from the base table
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			final String query = "select * from page" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = dbHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					// The map key is local_id, so a main row is matched only against a base row
					// for the same page.
					if(pageEntityMap.containsKey(pageEntity.getLocalId())){
						PageEntity pageEntity2 = pageEntityMap.get(pageEntity.getLocalId());
						// Each flag is 1 only when the main copy is strictly newer, e.g. main
						// local_edit_date 2000 against base 1500 gives 1, and equal dates give 0.
						if(pageEntity.getLocalEditDate()>pageEntity2.getLocalEditDate()){
							pageEntity2.setPreviewImagePath(pageEntity.getPreviewImagePath());
							// Main rows come from the delete_status = 0 query, so the value copied
							// here is 0.
							pageEntity2.setDeleteStatus(pageEntity.getDeleteStatus());
							pageEntity2.setEditStatus(1);
						}else{
							pageEntity2.setEditStatus(0);
						}
						if(pageEntity.getLocalPropertyEditDate()>pageEntity2.getLocalPropertyEditDate()){
							pageEntity2.setPagePropertyEditStatus(1);
						}else{
							pageEntity2.setPagePropertyEditStatus(0);
						}
						if(pageEntity.getLocalChildEditDate()>pageEntity2.getLocalChildEditDate()){
							pageEntity2.setPageChildEditStatus(1);
						}else{
							pageEntity2.setPageChildEditStatus(0);
						}
						// The resolve-conflict value always comes from the main copy, whatever the
						// dates.
						pageEntity2.setResolveConflict(pageEntity.getResolveConflict());
					}else{
						pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
					}
				} while (cursor.moveToNext());
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		return new ArrayList<>(pageEntityMap.values());
	}

	/**
	 * No delete, paging or limit filter. A main row replaces the base entry with the same local_id
	 * as a whole, and it keeps the base entry's position because re-putting an existing key does
	 * not change LinkedHashMap order.
	 */
	public ArrayList<PageEntity> getAllPageList(int documentId) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();
		final String whereClauseDocId = " where document_id = " + documentId;

		Cursor cursor;

		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			final String query = "select * from page_base" + whereClauseDocId;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			syncDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}

		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			final String query = "select * from page" + whereClauseDocId;
			cursor = dbHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		return new ArrayList<>(pageEntityMap.values());
	}

	public ArrayList<PageEntity> getConflictedPageList(int documentId) throws CloudError {
		return getConflictedPageList(documentId, -1, -1);
	}

	/**
	 * The limit applies to each table separately, so the result can hold up to twice count
	 * entries.
	 */
	public ArrayList<PageEntity> getConflictedPageList(int documentId, int lastLoadedId, int count) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();

		final boolean isAsc = true;
		boolean isPaginate = lastLoadedId > 0;
		final String whereClauseDocId = " where document_id = " + documentId;
		final String whereClauseDeleteStatus = " and delete_status = 0";
		final String whereClausePag = isPaginate ? (" and local_id" + (isAsc ? " > " : " < ") + lastLoadedId) : "";
		final String orderBy = " order by page_index" + (isAsc ? " ASC " : " DESC ");
		final String limit = " limit " + count;

		Cursor cursor;

		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			String query = "select * from page_base" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			// Conflict rows are not filtered on delete_status and overwrite the base row with the
			// same local_id, keeping its position.
			query = "select * from page_conflict" + whereClauseDocId + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		syncDBHelper.closeCursor(cursor);
		return new ArrayList<>(pageEntityMap.values());
	}

	/**
	 * Opens the sync database first; the two-argument overload assumes an open helper.
	 */
	public ArrayList<PageEntity> getConflictedPagesOnly(int documentId) throws CloudError {
		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper
				.getInstance(context);
		if (!syncDBHelper.initDB()) {
			throw CloudError.INTERNAL_ERROR;
		}
		return getConflictedPagesOnly(documentId, syncDBHelper);
	}

	/**
	 * Returns only page_conflict rows, ordered by server_id. Any exception, including one from the
	 * entity constructor, is reported as INTERNAL_ERROR.
	 */
	public ArrayList<PageEntity> getConflictedPagesOnly(int documentId,
			InkSpaceSyncDBHelper syncDBHelper) throws CloudError {

        try {
            ArrayList<PageEntity> pageList = new ArrayList<>();
            Cursor cursor = syncDBHelper.getDB().query("page_conflict", null,
                    "document_id = ?", new String[]{String.valueOf(documentId)}, null, null, "server_id");
            if (cursor.moveToFirst()) {
                PageEntity pageEntity;
                do {
                    pageEntity = new PageEntity(cursor);
                    pageList.add(pageEntity);
                } while (cursor.moveToNext());
            }

            syncDBHelper.closeCursor(cursor);
            return pageList;
        }catch (Exception e){
            throw CloudError.INTERNAL_ERROR;
        }
	}

	public ArrayList<PageEntity> getBasePageList(int documentId) throws CloudError {
		return getBasePageList(documentId, -1, -1);
	}

	/**
	 * Base pages only, with no merge against local edits; paging and limit work as in getPageList.
	 */
	public ArrayList<PageEntity> getBasePageList(int documentId, int lastLoadedId, int count) throws CloudError {
		ArrayList<PageEntity> pageList = new ArrayList<PageEntity>();
		final boolean isAsc = true;
		boolean isPaginate = lastLoadedId > 0;
        final String whereClauseDocId = " where document_id = " + documentId;
        final String whereClauseDeleteStatus = " and delete_status = 0";
        final String whereClausePag = isPaginate ? (" and local_id" + (isAsc ? " > " : " < ") + lastLoadedId) : "";
        final String orderBy = " order by page_index" + (isAsc ? " ASC " : " DESC ");
        final String limit = " limit " + count;

        Cursor cursor;
		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			final String query = "select * from page_base" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageList.add(pageEntity);
				} while (cursor.moveToNext());
			}
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		syncDBHelper.closeCursor(cursor);
		return pageList;
	}

	/**
	 * Main table only: a page is returned if any one of its three edit flags is 1.
	 */
	public ArrayList<PageEntity> getPagesEdited(int documentId) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();
		final String whereClauseDocId = " where document_id = " + documentId;
		final String whereClauseStatus = " and (edit_status=1 or page_property_edit_status=1 or page_child_edit_status=1)";
		final String orderBy = " order by page_index ASC ";

		Cursor cursor;

		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			final String query = "select * from page" + whereClauseDocId + whereClauseStatus + orderBy;
			cursor = dbHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		return new ArrayList<>(pageEntityMap.values());
	}

    /**
     * Update local database status as deleted (delete status)
     *
     * @param localPageId   local id of the page whose status need to be updated as deleted
     */
    public int updateDeleteStatus(int localPageId, int documentId) throws Exception {
        // The page must exist in the main table for the update below; a false return aborts before
        // anything is written.
        boolean copyState = copyPageFromBaseToMain(documentId, localPageId);
        if (!copyState) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                // Statuses are read before the transaction starts. SYNCING is kept, and every
                // other status becomes NOT_SYNCED.
                InkSpaceFileManager.SyncStatus syncStatus = getPageSyncStatus(localPageId);
                syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.SYNCING : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                DocumentDao documentDao = DocumentDao.getInstance(context);
                InkSpaceFileManager.SyncStatus documentSyncStatus = documentDao.getDocumentSyncStatus(documentId);

                documentSyncStatus = (documentSyncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.SYNCING : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                dbHelper.getDB().beginTransactionNonExclusive();

                ContentValues pageContentValues = new ContentValues();
                pageContentValues.put("delete_status", 1);
                pageContentValues.put("edit_status", 1);
                // Stored as the enum ordinal, so reordering SyncStatus changes the meaning of
                // saved rows.
                pageContentValues.put("sync_status", syncStatus.ordinal());
                pageContentValues.put("local_edit_date", System.currentTimeMillis());
                int affectedRowCount = updatePage(dbHelper, pageContentValues, localPageId);
                // Zero rows throws, so the finally block ends the transaction without marking it
                // successful and the page update is rolled back.
                if(affectedRowCount <= 0){
                	InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                	throw new Exception("Error - Failed to delete page");
                }
                ContentValues docContentValues = new ContentValues();
                docContentValues.put("sync_status", documentSyncStatus.ordinal());
                docContentValues.put("document_child_edit_status", 1);
                docContentValues.put("local_child_edit_date", System.currentTimeMillis());

                // The document row is updated through the same helper, so it commits or rolls back
                // together with the page row.
                int docAffectedRowCount = documentDao.updateDocumentEditStatusWithValues(dbHelper, documentId, docContentValues);
                if(docAffectedRowCount <= 0){
                	InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                	throw new Exception("Error - Failed to delete page");
                }

                // This update runs on the sync database, outside the main transaction. Its row
                // count is only logged, and it is skipped if that database cannot open.
                InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if(syncDBHelper.initDB()){
                	ContentValues contentValues = new ContentValues();
                	contentValues.put("delete_status", 1);
                	int affectedRows = syncDBHelper.getDB().update("page_base", contentValues, "local_id = ?", new String[] { String.valueOf(localPageId)});
                    InkLog.i("InkSpace-PageDao", "Delete Page - No of rows affected @ page-base #" + affectedRows);
                }
                dbHelper.getDB().setTransactionSuccessful();
                return affectedRowCount;
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                if(e instanceof CloudError) {
                    throw (CloudError) e;
                }else {
                    throw e;
                }
            } finally {
                // Ending a transaction that was never marked successful rolls it back; the check
                // covers exceptions thrown before beginTransactionNonExclusive.
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        }
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw new Exception("Failed to initiate database connection");
    }

    /**
     * Takes the helper so that it can run inside a transaction the caller has opened. It is
     * synchronized on the DAO instance, and it returns 0 when no row matches.
     */
    public synchronized int updatePage(InkSpaceDBHelper dbHelper, ContentValues pageContentValues, int localPageId) throws CloudError {
        int affectedRows = dbHelper.getDB().update("page",
                pageContentValues, "local_id = ?",
                new String[] { String.valueOf(localPageId) });
        InkLog.i("InkSpace-PageDao", "No.of rows affected with update query @ page#" + localPageId + "= " + affectedRows + " Values : [" + pageContentValues.toString() + "]");
        return affectedRows;
    }

    /**
     * Returns 0 when no page_base row matches; throws INTERNAL_ERROR only when the sync database
     * cannot open.
     */
    public int updateBasePage(ContentValues pageContentValues,int localPageId,InkSpaceSyncDBHelper syncDBHelper) throws CloudError{
		int affectedRows = 0;
		if (syncDBHelper.initDB()) {
			affectedRows = syncDBHelper
					.getDB().update("page_base", pageContentValues,
					"local_id = ?",
					new String[] { String.valueOf(localPageId) });
			InkLog.i("InkSpace-PageDao", "No.of rows affected with update query @ page#"
					+ localPageId + "= " + affectedRows + " Values : ["
					+ pageContentValues.toString() + "]");

		} else {
			throw CloudError.INTERNAL_ERROR;
		}
		return affectedRows;
	}

}
