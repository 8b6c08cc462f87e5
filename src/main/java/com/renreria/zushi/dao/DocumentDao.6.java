package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;

public class DocumentDao {

    private static DocumentDao documentDao = null;

    private Context context;

    /**
     * Copies the main-table state of one synced document into the base tables, then its pages and
     * elements that are not marked deleted. Each level's property rows are replaced with the sync
     * response's map. Rows that are unedited and have sync status 2 are then deleted from the main
     * tables, and missing server-id to local-id mappings are recorded. CloudError propagates
     * unchanged; any other exception becomes INTERNAL_ERROR.
     */
    public void copyValuesFromMainToBaseTable(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, InkSpaceSyncDBHelper syncDBHelper, boolean canUpdateVersion) throws CloudError {
        try {
            DocumentEntity documentEntity;
            try {
                documentEntity = getDocumentEdited(documentEntitySync.localId);
            } catch (CloudError e) {
                // Only this error code ends the method quietly with nothing written. Every other
                // lookup failure propagates.
                if (e.getErrorCode() == 4000) {
                    // Document no longer exists.
                    return;
                } else {
                    throw e;
                }
            }

            // Add document to the base table.
            ContentValues values = new ContentValues();
            // When false, the server version and dates are left out. An update then keeps the base
            // row's existing values, and an insert leaves those columns at their defaults.
            if (canUpdateVersion) {
                values.put("version", documentEntitySync.version);
                values.put("created_date", documentEntitySync.createDate);
                values.put("last_modified_date", documentEntitySync.updateDate);
                values.put("document_update_date", documentEntitySync.documentUpdateDate);
                values.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            }
            values.put("local_id", documentEntity.getLocalId());
            values.put("server_id", documentEntitySync.serverId);
            values.put("user_id", documentEntity.getUserId());
            values.put("document_type", documentEntity.getDocumentType());
            // A null or empty name is left out, so an update keeps the base name rather than
            // blanking it.
            if (documentEntitySync.name != null && documentEntitySync.name.length() > 0) {
                values.put("name", documentEntitySync.name);
            }
            // The base edit_status collapses four flags into one. It is 0 only when the edit,
            // property-edit and child-edit flags are all 0 and the row is SYNCED; otherwise it is
            // 1.
            if ((documentEntity.getEditStatus() == 0) && (documentEntity.getDocumentPropertyEditStatus() == 0) && (documentEntity.getDocumentChildEditStatus() == 0) && (documentEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())) {
                values.put("edit_status", (short) 0);
            } else {
                values.put("edit_status", (short) 1);
            }
            values.put("delete_status", documentEntity.getDeleteStatus());
            values.put("sync_status", documentEntity.getSyncStatus());
            values.put("upload_status", documentEntity.getUploadStatus());

            // A null or empty preview status is left out, so an update keeps the stored status.
            if (documentEntitySync.previewImageStatus != null && documentEntitySync.previewImageStatus.length() > 0) {
                values.put("preview_image_status", documentEntitySync.previewImageStatus);
            }
            values.put("preview_image_path", documentEntity.getPreviewImagePath());

            values.put("file_size", documentEntity.getFileSize());
            values.put("file_path", documentEntity.getFilePath());
            values.put("last_sync_date", documentEntity.getLastSyncDate());
            values.put("file_updated_status", documentEntity.getFileUpdatedStatus());
            values.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());
            values.put("page_id", documentEntity.getPageId());
            values.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());

            // A local edit date is copied only when its flag is not 1. On update, a row with a
            // pending edit keeps the date already in the base table.
            if (documentEntity.getEditStatus() != 1) {
                values.put("local_edit_date", documentEntity.getLocalEditDate());
            }
            if (documentEntity.getDocumentPropertyEditStatus() != 1) {
                values.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
            }
            if (documentEntity.getDocumentChildEditStatus() != 1) {
                values.put("local_child_edit_date", documentEntity.getLocalChildEditDate());
            }
            String selection = "local_id = ? ";
            String[] selectionArgs = {String.valueOf(documentEntitySync.localId)};
            // This acts as an upsert keyed by local_id. Only an update that touches exactly one
            // row counts as done; any other count falls through to an insert with the same values.
            if (syncDBHelper.getDB().update("document_base", values, selection, selectionArgs) == 1) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a main table, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
            } else {
                // insert returns -1 on error. The id is narrowed to int and anything at or below
                // zero is treated as failure.
                int insertId = (int) syncDBHelper.getDB().insert("document_base", "", values);
                if (insertId <= 0) {
                    InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from main table.");
                    throw CloudError.INTERNAL_ERROR;
                }
                InkLog.i("InkSpace-DocumentDao", "Successfully inserted a document into base table from main table with values, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
            }
            // The size check never excludes a map, so this runs whenever properties is non-null.
            // All base properties are deleted before reinserting, so an empty map clears them and
            // a null map leaves them untouched.
            if ((documentEntitySync.properties != null) && (documentEntitySync.properties.size() >= 0)) {
                selection = "document_id =? ";
                selectionArgs = new String[]{String.valueOf(documentEntitySync.localId)};
                long deleteCount = syncDBHelper.getDB().delete("document_property_base",
                        selection,
                        selectionArgs);
                InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document (document_id = " + documentEntitySync.localId + ")" + " deleted Count : " + deleteCount);
                for (String key : documentEntitySync.properties.keySet()) {
                    ContentValues documentPropertyValues = new ContentValues();
                    documentPropertyValues.put("document_id", documentEntitySync.localId);
                    documentPropertyValues.put("property", key);
                    documentPropertyValues.put("value", documentEntitySync.properties.get(key));
                    long insertCheck = syncDBHelper.getDB().insert("document_property_base", "", documentPropertyValues);
                    // Rows already deleted or inserted above stay that way when this throws;
                    // nothing in this method rolls them back.
                    if (insertCheck < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @" + documentEntitySync.localId + " [" + documentPropertyValues.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }
            // fill page info
            for (ParseUploadSyncResponse.PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {
                // A deleted page is skipped along with all of its elements, so none of them are
                // copied, deleted or mapped.
                if (!pageEntitySync.isDeleted) {
                    PageEntity pageEntity;
                    PageDao pageDao = PageDao.getInstance(context);
                    try{
                        pageEntity = pageDao.getPageEdited(pageEntitySync.localId);
                    }catch(CloudError e){
                        // A missing page skips only this page and its elements; the remaining
                        // pages are still processed.
                        if(e.getErrorCode() == 4001){
                            // Page no longer exists.
                            continue;
                        }else{
                            throw e;
                        }
                    }

                    ContentValues pageValues = new ContentValues();
                    pageValues.put("local_id", pageEntity.getLocalId());
                    pageValues.put("server_id", pageEntity.getServerId());
                    pageValues.put("document_id", pageEntity.getDocumentId());
                    pageValues.put("page_index", pageEntity.getPageIndex());
                    pageValues.put("version", pageEntity.getVersion());
                    pageValues.put("preview_image_path", pageEntity.getPreviewImagePath());
                    if ((pageEntity.getEditStatus() == 0) && (pageEntity.getPagePropertyEditStatus() == 0) && (pageEntity.getPageChildEditStatus() == 0) && (pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())) {
                        pageValues.put("edit_status", (short) 0);
                    } else {
                        pageValues.put("edit_status", (short) 1);
                    }
                    pageValues.put("delete_status", pageEntity.getDeleteStatus());
                    pageValues.put("sync_status", pageEntity.getSyncStatus());
                    pageValues.put("conflict_status", pageEntity.getConflictStatus());
                    pageValues.put("upload_status", pageEntity.getUploadStatus());
                    pageValues.put("last_sync_date", pageEntity.getLastSyncDate());
                    pageValues.put("created_date", pageEntity.getCreatedDate());
                    pageValues.put("last_modified_date", pageEntity.getLastModifiedDate());
                    pageValues.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());
                    pageValues.put("page_child_edit_status", pageEntity.getPageChildEditStatus());
                    pageValues.put("page_update_date", pageEntity.getPagePropertyUpdateDate());
                    pageValues.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());

                    if (pageEntity.getEditStatus() != 1) {
                        pageValues.put("local_edit_date", pageEntity.getLocalEditDate());
                    }
                    if (pageEntity.getPagePropertyEditStatus() != 1) {
                        pageValues.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
                    }
                    if (pageEntity.getPageChildEditStatus() != 1) {
                        pageValues.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
                    }

                    selection = "local_id = ? ";
                    selectionArgs = new String[]{String.valueOf(pageEntitySync.localId)};
                    // Keyed by the sync entry's local id, which is also the id the page entity was
                    // loaded by.
                    if (syncDBHelper.getDB().update("page_base", pageValues, selection, selectionArgs) == 1) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully updated a base page with values from a main table, pageID#" + pageEntity.getLocalId() + " : of document#" + pageEntity.getDocumentId() + ")");
                    } else {
                        int insertId = (int) syncDBHelper.getDB().insert("page_base", "", pageValues);
                        if (insertId <= 0) {
                            InkLog.e("InkSpace-DocumentDao", "Failed to insert page into base table from main table");
                            throw CloudError.INTERNAL_ERROR;
                        }
                        InkLog.i("InkSpace-DocumentDao", "Successfully inserted a page into base table from main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");
                    }
                    // As with documents, this runs whenever properties is non-null and replaces
                    // all of the page's base property rows.
                    if ((pageEntitySync.properties != null) && (pageEntitySync.properties.size() >= 0)) {
                        selection = "page_id =? ";
                        selectionArgs = new String[]{String.valueOf(pageEntitySync.localId)};

                        long deleteCount = syncDBHelper.getDB().delete("page_property_base",
                                selection,
                                selectionArgs);
                        InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base page (page_id = " + pageEntitySync.localId + ")" + " deleted Count : " + deleteCount);
                        for (String key : pageEntitySync.properties.keySet()) {
                            ContentValues pagePropertyValues = new ContentValues();
                            pagePropertyValues.put("page_id", pageEntitySync.localId);
                            pagePropertyValues.put("property", key);
                            pagePropertyValues.put("value", pageEntitySync.properties.get(key));
                            long insertCheck = syncDBHelper.getDB().insert("page_property_base", "", pagePropertyValues);
                            if (insertCheck < 0) {
                                InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base page @" + pageEntitySync.localId + " [" + pagePropertyValues.toString() + "]");
                                throw CloudError.INTERNAL_ERROR;
                            }
                        }
                    }

                    // fill element info
                    for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                        if (!elementEntitySync.isDeleted) {
                            ElementDao elementDao = ElementDao.getInstance(context);
                            ElementEntity elementEntity;
                            try{
                                elementEntity = elementDao.getElementEdited(elementEntitySync.localId);
                            } catch(CloudError e) {
                                // A missing element skips only that element.
                                if(e.getErrorCode() == 4002) {
                                    // Do nothing
                                    continue;
                                }else {
                                    throw e;
                                }
                            }

                            ContentValues elementValues = new ContentValues();
                            elementValues.put("local_id", elementEntity.getLocalId());
                            elementValues.put("server_id", elementEntity.getServerId());
                            elementValues.put("document_id", elementEntity.getDocumentId());
                            elementValues.put("page_id", elementEntity.getPageId());

                            // Enum ordinals are stored, so reordering ParentType or ContentType
                            // changes the meaning of rows already written.
                            elementValues.put("parent_type", elementEntity.getParentType().ordinal());
                            elementValues.put("version", elementEntity.getVersion());
                            elementValues.put("content_type", elementEntity.getContentType().ordinal());
                            elementValues.put("data_path", elementEntity.getDataPath());
                            // Unlike documents and pages, an element's base edit_status depends
                            // only on its own edit flag and sync status.
                            if ((elementEntity.getEditStatus() == 0) && (elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())) {
                                elementValues.put("edit_status", (short) 0);
                            } else {
                                elementValues.put("edit_status", (short) 1);
                            }

                            elementValues.put("delete_status", elementEntity.getDeleteStatus());
                            elementValues.put("sync_status", elementEntity.getSyncStatus());
                            elementValues.put("conflict_status", elementEntity.getConflictStatus());
                            elementValues.put("upload_status", elementEntity.getUploadStatus());
                            elementValues.put("last_sync_date", elementEntity.getLastSyncDate());
                            elementValues.put("created_date", elementEntity.getCreatedDate());
                            elementValues.put("last_modified_date", elementEntity.getLastModifiedDate());

                            elementValues.put("file_size", elementEntity.getFileSize());
                            elementValues.put("file_updated_status", elementEntity.getFileUpdatedStatus());

                            if (elementEntity.getEditStatus() != 1) {
                                elementValues.put("local_edit_date", elementEntity.getLocalEditDate());
                            }

                            selection = "local_id = ? ";
                            selectionArgs = new String[]{String.valueOf(elementEntitySync.localId)};

                            if (syncDBHelper.getDB().update("element_base", elementValues, selection, selectionArgs) == 1) {
                                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base element with values from a main table, pageID#" + elementEntity.getLocalId() + " : of document#" + elementEntity.getDocumentId() + ")");
                            } else {
                                int insertId = (int) syncDBHelper.getDB().insert("element_base", "", elementValues);
                                if (insertId <= 0) {
                                    InkLog.e("InkSpace-DocumentDao", "Failed to inserted a element into base table from main table.");
                                    throw CloudError.INTERNAL_ERROR;
                                }
                                InkLog.i("InkSpace-DocumentDao", "Successfully inserted a element into base table from main table with values, elementID#" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
                            }

                            // As with documents, this runs whenever properties is non-null and
                            // replaces all of the element's base property rows.
                            if ((elementEntitySync.properties != null) && (elementEntitySync.properties.size() >= 0)) {
                                selection = "element_id =? ";
                                selectionArgs = new String[]{String.valueOf(elementEntitySync.localId)};
                                long deleteCount = syncDBHelper.getDB().delete("element_property_base",
                                        selection,
                                        selectionArgs);
                                InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from element (element_id = " + elementEntitySync.localId + ")" + " deleted Count : " + deleteCount);
                                for (String key : elementEntitySync.properties.keySet()) {
                                    ContentValues elementPropertyValues = new ContentValues();
                                    elementPropertyValues.put("element_id", elementEntitySync.localId);
                                    elementPropertyValues.put("property", key);
                                    elementPropertyValues.put("value", elementEntitySync.properties.get(key));
                                    long insertCheck = syncDBHelper.getDB().insert("element_property_base", "", elementPropertyValues);
                                    if (insertCheck < 0) {
                                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for element @" + elementEntitySync.localId + " [" + elementPropertyValues.toString() + "]");
                                        throw CloudError.INTERNAL_ERROR;
                                    }
                                }
                            }

                            // Delete the element when it is unedited and its sync status is 2.
                            if (elementEntity.getEditStatus() == 0 && elementEntity.getSyncStatus() == 2) {
                                elementDao.deleteElement(elementEntity.getLocalId());
                            }

                            // -1 means no mapping exists for this server id yet; one is added so
                            // the server id resolves to this local id.
                            int elementId = elementDao.getUniqueElementId(syncDBHelper, elementEntitySync.serverId);
                            if (elementId == -1) {
                                ContentValues elementIdValue = new ContentValues();
                                elementIdValue.put("id", elementEntity.getLocalId());
                                elementIdValue.put("server_id", elementEntitySync.serverId);
                                // Element and page mappings take the user id from the parent
                                // document, not from their own rows.
                                elementIdValue.put("user_id", documentEntity.getUserId());
                                elementDao.insertUniqueElementId(syncDBHelper, elementIdValue);
                            }
                        }
                    }

                    // Delete the page when it and its properties are unedited and its sync status is 2.
                    if (pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0
                            && pageEntity.getSyncStatus() == 2) {
                        // This condition ignores the page child-edit flag, which the base
                        // edit_status rule above does consider.
                        pageDao.deletePage(pageEntity.getLocalId());
                    }

                    // The mapping is written even when the page row was just deleted, since it
                    // uses the entity already loaded.
                    int pageId = pageDao.getUniquePageId(syncDBHelper, pageEntitySync.serverId);
                    if (pageId == -1) {
                        ContentValues pageIdValue = new ContentValues();
                        pageIdValue.put("id", pageEntity.getLocalId());
                        pageIdValue.put("server_id", pageEntitySync.serverId);
                        pageIdValue.put("user_id", documentEntity.getUserId());
                        pageDao.insertUniquePageId(syncDBHelper, pageIdValue);
                    }

                } // end of if !pageEntitySync.isDeleted
            } // end of for pageEntitySync

            // Delete the document when it and its properties are unedited and its sync status is 2.
            if (documentEntity.getEditStatus() == 0 &&
                    documentEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentEntity.getSyncStatus() == 2) {
                // This runs after the page loop, so every child is copied and mapped before the
                // document row is deleted.
                deleteDocument(documentEntity.getLocalId());
            }

            // The document mapping is added only if none exists for this server id; an existing
            // mapping is never overwritten.
            int documentId = getUniqueDocumentId(syncDBHelper, documentEntitySync.serverId);
            if (documentId == -1) {
                ContentValues documentIdValue = new ContentValues();
                documentIdValue.put("id", documentEntity.getLocalId());
                documentIdValue.put("server_id", documentEntitySync.serverId);
                documentIdValue.put("user_id", documentEntity.getUserId());
                documentDao.insertUniqueDocumentId(syncDBHelper, documentIdValue);
            }
        }catch(CloudError e){
            throw e;
        }catch(Exception e){
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

}
