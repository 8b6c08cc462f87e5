package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

/**
 * Data Access Object (DAO) for performing CRUD operations for Pages.
 *
 */

public class PageDao
{

	private Context context;

	/**
	 * To resolve the conflict on a page and mark both the page and its parent document as non-conflict.
	 *
	 * @param syncDBHelper
	 *            an instance of {@link InkSpaceSyncDBHelper}
	 * @param page
	 *            an instance of {@link PageEntity} for which the conflict is marked as resolved.
	 * @return false if the parent document's conflict was resolved as well, otherwise true
	 *
	 * @throws CloudError
	 */
	public boolean resolveConflictOnPage(InkSpaceSyncDBHelper syncDBHelper, PageEntity page) throws CloudError {
		// Stays true, meaning the parent document is still in conflict, unless every later check
		// passes and the document row is reset too.
		boolean conflict = true;
		ContentValues values = new ContentValues();
		// This same ContentValues is reused for the document_base update below, so that update
		// also writes conflict_status = 0 to the document row.
		values.put("conflict_status", 0);
		int result = syncDBHelper.getDB().update("page_base", values, "local_id = ?",
				new String[] { String.valueOf(page.getLocalId()) });
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_BASE table.");

		result = syncDBHelper.getDB().update("element_base", values,
				"page_id = ?", new String[] { String.valueOf(page.getLocalId()) });
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from ELEMENT_BASE table.");

		result = deleteConflictedPageReferences(syncDBHelper, page.getLocalId());
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_CONFLICT table.");

		// Counts the page_conflict rows still left for the parent document after this page's
		// references were removed. The sync variants count page_base rows with conflict_status = 1
		// instead.
		Cursor cursor = syncDBHelper.getDB().query("page_conflict", new String[] { "COUNT(*)" },
				"document_id = ?", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + count);
		}
		// True only when the COUNT row exists and is zero. For example, two other conflicted pages
		// give count = 2, so the document keeps its conflict and the method returns true.
		boolean isPageConflict = cursor.moveToFirst() & count == 0;
		InkSpaceDBHelper.closeCursor(cursor);

		// The document-level conflict is only looked at once no page of the document is left in
		// conflict.
		if (isPageConflict) {
			cursor = syncDBHelper.getDB().query("document_base", new String[] { "COUNT(*)" }, "local_id = ? AND "
					+ "document_conflict_status = 1", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			int documentLevelConflict = 0;
			if (cursor.moveToFirst()) {
				documentLevelConflict = cursor.getInt(0);
				InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentLevelConflict == 0) + "] #" + count);
			}
			boolean count2 = cursor.moveToFirst() & documentLevelConflict == 0;
			InkSpaceDBHelper.closeCursor(cursor);

			if (count2) {
				conflict = false;
				// Version and dates are taken from the conflicted copy of the document, so the
				// base row holds that copy's values once the conflict is cleared.
				DocumentEntity parentDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
				values.put("version", parentDocument.getVersion());
				values.put("last_sync_date", parentDocument.getLastSyncDate());
				values.put("last_modified_date", parentDocument.getModifiedDate());
				values.put("document_update_date", parentDocument.getDocumentUpdateDate());
				values.put("document_property_update_date", parentDocument.getDocumentPropertyUpdateDate());
				values.put("document_conflict_status", (short) 0);

				syncDBHelper.getDB().update("document_base", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });

				/* Remove the document from document conflict edit table */
				result = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(syncDBHelper, page.getDocumentId());
				InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from DOCUMENT_CONFLICT edit table.");
			}
		}
		// isPageConflict is passed on as isDocumentConflict. When it is true, the edit table's
		// document row also gets conflict_status reset.
		deleteEditTableValuesOfPage(syncDBHelper, page, isPageConflict);
		return conflict;
	}

	/**
	 * Marks the page with the given local id and, if possible, its parent document's conflict as resolved during sync,
	 * and clears the related pending notifications.
	 *
	 * @param syncDBHelper
	 *            an instance of {@link InkSpaceSyncDBHelper}
	 * @param pageLocalId
	 *            local id of the page for which the conflict is marked as resolved.
	 *
	 * @throws CloudError
	 */
	public void resolveConflictOnPageSync(InkSpaceSyncDBHelper syncDBHelper, int pageLocalId) throws CloudError {
		// CloudError is rethrown unchanged. Any other exception, including one from a missing
		// page, is logged and turned into INTERNAL_ERROR.
		try {
			PageEntity page = getPage(pageLocalId);
			boolean conflict = true;
			ContentValues values = new ContentValues();
			values.put("conflict_status", 0);
			syncDBHelper.getDB().update("page_base", values, "local_id = ?",
					new String[] { String.valueOf(page.getLocalId()) });

			syncDBHelper.getDB().update("element_base", values,
					"page_id = ?", new String[] { String.valueOf(page.getLocalId()) });

			int result = deleteConflictedPageReferences(syncDBHelper, page.getLocalId());
			InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_CONFLICT table.");

			// Unlike resolveConflictOnPage, remaining conflicts are counted from page_base rows
			// still flagged, not from page_conflict rows.
			Cursor cursor = syncDBHelper.getDB().query("page_base", new String[] { "COUNT(*)" },
					"document_id = ? AND conflict_status = 1",
					new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
				InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + count);
			}
			boolean isPageConflict = cursor.moveToFirst() & count == 0;
			InkSpaceDBHelper.closeCursor(cursor);

			if (isPageConflict) {
				cursor = syncDBHelper.getDB().query("document_base", new String[] { "COUNT(*)" }, "local_id = ? AND "
						+ "document_conflict_status = 1", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
				int documentLevelConflict = 0;
				if (cursor.moveToFirst()) {
					documentLevelConflict = cursor.getInt(0);
					InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentLevelConflict == 0) + "] #" + count);
				}
				boolean count2 = cursor.moveToFirst() & documentLevelConflict == 0;
				InkSpaceDBHelper.closeCursor(cursor);

				if (count2) {
					conflict = false;
					cursor = syncDBHelper.getDB().query("page_conflict", new String[] { "COUNT(*)" },
							"document_id = ?", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
					int count1 = 0;
					if (cursor.moveToFirst()) {
						count1 = cursor.getInt(0);
					}
					InkSpaceDBHelper.closeCursor(cursor);
					// If page_conflict still holds rows for this document, the document row is
					// copied over from the conflict table. Otherwise it is rebuilt from the
					// conflicted document's fields.
					if (count1 > 0) {
						DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(syncDBHelper, page.getDocumentId());
					} else {
						DocumentEntity parentDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
						values.put("version", parentDocument.getVersion());
						values.put("last_sync_date", parentDocument.getLastSyncDate());
						values.put("last_modified_date", parentDocument.getModifiedDate());
						values.put("document_update_date", parentDocument.getDocumentUpdateDate());
						values.put("document_property_update_date", parentDocument.getDocumentPropertyUpdateDate());
						values.put("document_conflict_status", (short) 0);

						syncDBHelper.getDB().update("document_base", values, "local_id = ?",
								new String[] { String.valueOf(page.getDocumentId()) });

						/* Remove the document from document conflict edit table */
						result = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(syncDBHelper, page.getDocumentId());
						InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from DOCUMENT_CONFLICT edit table.");
					}
				}
			}
			// Passes forcefully = false, so deleteEditedPageReferences is used here rather than
			// the forceful delete used by the other resolve methods.
			deleteEditTableValuesOfPage(syncDBHelper, page, isPageConflict, false);

			/* Clean up the notifications of the resolved page */
			NotificationDao notificationDao = NotificationDao.getInstance(context);
			// Pending notifications for this page are dropped whether or not the parent document
			// was resolved.
			notificationDao.deletePendingPageNotifications(syncDBHelper, page.getLocalId());
			if (!conflict) {
				// The document's conflict notification is moved to an update only when the
				// document-level conflict was cleared as well.
				notificationDao.moveDocumentConflictNotificationToUpdate(syncDBHelper, page.getDocumentId());
			}
		} catch (CloudError e) {
			throw e;
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Marks the page and its parent document's conflict as resolved during sync.
	 *
	 * @param syncDBHelper
	 *            an instance of {@link InkSpaceSyncDBHelper}
	 * @param page
	 *            an instance of {@link PageEntity} for which the conflict is marked as resolved.
	 *
	 * @return false if the parent document's conflict was resolved as well, otherwise true
	 *
	 * @throws CloudError
	 */
	public boolean resolveConflictOnPageSync(InkSpaceSyncDBHelper syncDBHelper, PageEntity page) throws CloudError {
		boolean conflict = true;
		ContentValues values = new ContentValues();
		values.put("conflict_status", 0);
		syncDBHelper.getDB().update("page_base", values, "local_id = ?",
				new String[] { String.valueOf(page.getLocalId()) });

		syncDBHelper.getDB().update("element_base", values,
				"page_id = ?", new String[] { String.valueOf(page.getLocalId()) });

		int result = deleteConflictedPageReferences(syncDBHelper, page.getLocalId());
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_CONFLICT table.");

		Cursor cursor = syncDBHelper.getDB().query("page_base", new String[] { "COUNT(*)" },
				"document_id = ? AND conflict_status = 1",
				new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + count);
		}
		boolean isPageConflict = cursor.moveToFirst() & count == 0;
		InkSpaceDBHelper.closeCursor(cursor);

		if (isPageConflict) {
			cursor = syncDBHelper.getDB().query("document_base", new String[] { "COUNT(*)" }, "local_id = ? AND "
					+ "document_conflict_status = 1", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			int documentLevelConflict = 0;
			if (cursor.moveToFirst()) {
				documentLevelConflict = cursor.getInt(0);
				InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentLevelConflict == 0) + "] #" + count);
			}
			boolean count2 = cursor.moveToFirst() & documentLevelConflict == 0;
			InkSpaceDBHelper.closeCursor(cursor);

			if (count2) {
				conflict = false;
				cursor = syncDBHelper.getDB().query("page_conflict", new String[] { "COUNT(*)" },
						"document_id = ?", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
				int count1 = 0;
				if (cursor.moveToFirst()) {
					count1 = cursor.getInt(0);
				}
				InkSpaceDBHelper.closeCursor(cursor);
				if (count1 > 0) {
					DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(syncDBHelper, page.getDocumentId());
				} else {
					DocumentEntity parentDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
					values.put("version", parentDocument.getVersion());
					values.put("last_sync_date", parentDocument.getLastSyncDate());
					values.put("last_modified_date", parentDocument.getModifiedDate());
					values.put("document_update_date", parentDocument.getDocumentUpdateDate());
					values.put("document_property_update_date", parentDocument.getDocumentPropertyUpdateDate());
					values.put("document_conflict_status", (short) 0);

					syncDBHelper.getDB().update("document_base", values, "local_id = ?",
							new String[] { String.valueOf(page.getDocumentId()) });

					/* Remove the document from document conflict edit table */
					result = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(syncDBHelper, page.getDocumentId());
					InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from DOCUMENT_CONFLICT edit table.");
				}
			}
		}
		deleteEditTableValuesOfPage(syncDBHelper, page, isPageConflict);
		return conflict;
	}

	/**
	 * Shorthand for the four-argument version that always deletes the page's edit references
	 * forcefully.
	 */
	public void deleteEditTableValuesOfPage(InkSpaceSyncDBHelper syncDBHelper, PageEntity page, boolean isDocumentConflict) throws CloudError {
		deleteEditTableValuesOfPage(syncDBHelper, page, isDocumentConflict, true);
	}

	/**
	 * Removes the page's rows from the edit database, then clears the parent document's
	 * child-edit, edit and conflict flags where nothing pending remains. If initDB fails, nothing
	 * is done and no error is thrown.
	 */
	public void deleteEditTableValuesOfPage(InkSpaceSyncDBHelper syncDBHelper, PageEntity page, boolean isDocumentConflict, boolean forcefully) throws CloudError {
		ContentValues values = new ContentValues();
		InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if (dbHelper.initDB()) {
			int result;
			if (forcefully) {
				result = deleteEditedPageReferencesForceFully(dbHelper, page.getLocalId());
			} else {
				result = deleteEditedPageReferences(dbHelper, page.getLocalId());
			}
			InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE edit table.");

			/*
			 * Check and reset the 'document_child_edit_status' to 0 if there are no pending updates on pages of the parent document of deleted Page.
			 */
			Cursor cursor = dbHelper.getDB().query("page", new String[] { "COUNT(*)" }, "document_id = ?",
					new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			// Zero edit-table pages left for the document means no child edits are pending. A
			// missing COUNT row leaves the flag set.
			boolean isDocumentStateEditable = cursor.moveToFirst() && cursor.getInt(0) == 0;

			InkSpaceDBHelper.closeCursor(cursor);

			if (isDocumentStateEditable) {
				values.clear();
				values.put("document_child_edit_status", (short) 0);
				values.put("local_child_edit_date", System.currentTimeMillis());

				syncDBHelper.getDB().update("document_base", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });
			}

			/*
			 * If there are no pending updates on the parent document of the deleted Page, mark it as synced.
			 */
			cursor = dbHelper.getDB().query("document", new String[] { "edit_status",
					"document_property_edit_status" }, "local_id = ?", new String[] { String.valueOf(page.getDocumentId()) },
					null, null, null);
			// The document is marked synced only if its edit row exists and neither edit_status
			// nor document_property_edit_status equals 1. With no edit row, moveToFirst fails and
			// the base row is left as it is.
			boolean isDocumentEditable = cursor.moveToFirst() && cursor.getInt(0) != 1 && cursor.getInt(1) != 1;
			InkSpaceDBHelper.closeCursor(cursor);

			if (isDocumentEditable) {
				values.clear();
				// The enum ordinal is stored, so reordering SyncStatus changes the meaning of rows
				// already saved.
				values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
				values.put("edit_status", (short) 0);
				values.put("local_edit_date", System.currentTimeMillis());

				/*
				 * Mark parent document as synced.
				 */
				syncDBHelper.getDB().update("document_base", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });

				/* Remove the document from edit table if there are no more edited pages in the document. */
				if (isDocumentStateEditable) {
					// The document leaves the edit table only when it has no pending edits of its
					// own and no edited pages remain.
					DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedDocumentReferencesForceFully(dbHelper, page.getDocumentId());
				}
			}

			// This resets the edit database's document row; the base row's conflict_status was
			// already reset by the resolve methods.
			if (isDocumentConflict) {
				values.clear();
				values.put("conflict_status", 0);
				dbHelper.getDB().update("document", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });
			}
		}
	}

	public void manageConflictWithLocalVersion(int pageLocalId) throws CloudError {
		InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if (editDBHelper.initDB()) {
			ContentValues values = new ContentValues();
			values.put("resolve_conflict", (short) 1);

			// The flag is set on the page's edit-table row. If the page has no such row, result is
			// 0 and no sync starts.
			int result = editDBHelper.getDB().update("page", values, "local_id = ?", new String[] { String.valueOf(pageLocalId) });
			/* Initiate sync */
			if (result > 0) {
				UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(pageLocalId, false, true, false);
			}
		} else {
			InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
			// Unlike deleteEditTableValuesOfPage, a failed database init here is reported to the
			// caller as INTERNAL_ERROR.
			throw CloudError.INTERNAL_ERROR;
		}
	}

}
