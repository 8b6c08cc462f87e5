package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.List;
import java.util.Set;

/**
 * Page access across the edit database ("page" table) and the sync database (page_base,
 * page_conflict and their property tables).
 */
public class PageDao {

    private InkSpaceDBHelper dbHelper;
    private Context context;

    private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer, int pageId, boolean insertToBaseTable)
            throws CloudError {

        if (pageEntitySyncFromServer.properties != null) {

            //Delete previous values if any in the property table for this page before inserting new values
            if (insertToBaseTable) {
                // Rows are cleared first so properties the server no longer sends do not survive
                // next to the new ones.
                syncDbHelper.getDB().delete("page_property_base", "page_id = ?", new String[]{String.valueOf(pageId)});
            } else {
                syncDbHelper.getDB().delete("page_property_conflict", "page_id = ?", new String[]{String.valueOf(pageId)});
            }

            // One ContentValues is reused for every row. page_id is set once, and property/value
            // are overwritten for each key, so each insert writes only the current pair.
            ContentValues propertyCV = new ContentValues();
            propertyCV.put("page_id", pageId);

            final Set<String> keySet = pageEntitySyncFromServer.properties.keySet();
            for (String key : keySet) {
                String value = pageEntitySyncFromServer.properties.get(key);
                // A key with a null value is skipped. Because the old rows were deleted above,
                // that property ends up removed for this page.
                if (value != null) {
                    propertyCV.put("property", key);
                    propertyCV.put("value", value);
                    syncDbHelper.getDB().insert(insertToBaseTable ? "page_property_base" : "page_property_conflict", "", propertyCV);
                }
            }
        } else if(!insertToBaseTable) {
            //Server sent no properties, so copy the base properties of the page to the conflict table
            List<MetaDataEntity> metaList = this.getMetaDataListBase(pageId, syncDbHelper);
            ContentValues propertyCV = new ContentValues();
            propertyCV.put("page_id", pageId);
            for (MetaDataEntity entity : metaList) {
                propertyCV.put("property", entity.getProperty());
                propertyCV.put("value", entity.getValue());
                syncDbHelper.getDB().insert("page_property_conflict", "", propertyCV);
            }
        }

        // Only the base path stamps the property update date. On the conflict path the base date
        // stays older, so the comparison against getPagePropertyUpdateDate keeps seeing the server
        // as newer.
        if (insertToBaseTable) {
            ContentValues pageCV = new ContentValues();
            pageCV.put("page_property_update_date", pageEntitySyncFromServer.propertyUpdateDate);
            syncDbHelper.getDB().update("page_base", pageCV, "server_id = ?", new String[]{String.valueOf(pageEntitySyncFromServer.serverId)});
        }

    }

    private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer,
                                                                                     PageEntity pageEntity, int elementEditType, NotificationData.Page pageNotification, boolean updatePageTree)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // The server page is written to the conflict table when local children are edited and the
        // server sent element changes, or whenever updatePageTree forces it. Only the first case
        // marks a conflict.
        if ((pageEntity.getPageChildEditStatus() == 1 && pageEntitySyncFromServer.elementEntitySyncList.size() > 0) || updatePageTree) {
            insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

            if (pageEntity.getPageChildEditStatus() == 1 && pageEntitySyncFromServer.elementEntitySyncList.size() > 0) {
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(false);
            }
        }

        for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySyncFromServer.elementEntitySyncList) {
            // -1 means no local element matches the server id.
            int elementId = -1;

            try {
                //Find the local element id for the server id
                elementId = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementLocalIdWithServerId(syncDbHelper, elementEntitySync.serverId);
            } catch (CloudError cloudError) {
                // Error code 4002 is treated as "no local element", which leaves elementId at -1
                // and falls through to insertion. Any other error aborts the whole page update.
                if (cloudError.getErrorCode() == 4002) {
                    // local id not found, so insert from server will happen
                } else {
                    // rethrow exception
                    throw cloudError;
                }
            }

            // The notification is attached to the page before its action is set. Later setters
            // change the same object, so the page entry reflects whatever action is chosen below.
            NotificationData.Element elementNotification = new NotificationData.Element();
            pageNotification.addElement(elementNotification);

            if (elementId == -1) {

                if (updatePageTree) {
                    //check if there is a server id in UniqueElementId
                    int uniqueLocalId = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUniqueElementId(syncDbHelper, elementEntitySync.serverId);

                    // An existing server-id to local-id mapping is reused, so the same server
                    // element keeps its local id across syncs. A new id and mapping row are
                    // created only when none exists.
                    if (uniqueLocalId == -1) {
                        uniqueLocalId = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementIdToInsert();
                        ContentValues cv = new ContentValues();
                        cv.put("id", uniqueLocalId);
                        cv.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                        cv.put("server_id", elementEntitySync.serverId);
                        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertUniqueElementId(syncDbHelper, cv);
                    }

                    elementId = uniqueLocalId;
                    elementNotification.setElementId(elementId);
                    elementNotification.setAction((byte) 2);
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServerToTable(syncDbHelper, elementEntitySync, elementId, pageEntity.getDocumentId(), pageEntity.getLocalId(), elementEditType, false);
                } else {
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServer(pageEntity.getDocumentId(), pageEntity.getLocalId(), syncDbHelper, elementEntitySync, elementEditType, elementNotification, true);
                }
            } else {
                elementNotification.setElementId(elementId);
                elementNotification.setAction((byte) 1);

                if (updatePageTree) {

                    if(elementEntitySync.isDeleted){
                        // On the tree path a server-deleted element is reported with action 4
                        // instead of 1, but it is still written with
                        // insertElementFromServerToTable.
                        elementNotification.setAction((byte) 4);
                    }

                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServerToTable(syncDbHelper, elementEntitySync, elementId, pageEntity.getDocumentId(), pageEntity.getLocalId(), elementEditType, false);
                } else {
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElementFromServer(syncDbHelper, elementEntitySync, elementId, elementNotification);
                }
            }
        }


        if (updatePageTree) {
            List<ElementEntity> editedElementList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllElementsList(pageEntity.getDocumentId(), pageEntity.getLocalId());

            for (ElementEntity element : editedElementList) {
                // These are else-if branches. An element that is both new (no server id) and
                // marked deleted is reported only with action 3.
                if (element.getEditStatus() == 1 && element.getServerId() == -1) {
                    //new element with no server id
                    NotificationData.Element elementNotification = new NotificationData.Element();
                    elementNotification.setElementId(element.getLocalId());
                    elementNotification.setAction((byte) 3);
                    pageNotification.addElement(elementNotification);
                } else if (element.getEditStatus() == 1 && element.getDeleteStatus() == 1) {
                    //set this element to delete
                    NotificationData.Element elementNotification = new NotificationData.Element();
                    elementNotification.setElementId(element.getLocalId());
                    elementNotification.setAction((byte) 5);
                    // This uses addOrUpdateElement rather than addElement: an element with a
                    // server id may already have an entry from the server loop above, and that
                    // entry is updated instead of added twice.
                    pageNotification.addOrUpdateElement(elementNotification);
                }
            }
        }

        return uploadResponse;
    }

    /**
     * Merges a server page into the local page in one of four cases, by delete status on each
     * side. Returns whether a conflict arose. Conflicted results always carry needToRetry false.
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedPageFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer,
                                                                                 PageEntity pageEntity, int elementEditType, NotificationData.Page pageNotification, boolean updatePageTree)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // If page is deleted on both server and local no need to update any property, element or page changes || delete all from local
        if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 1) {
            //Need to delete all page references
            this.deleteBasePageReferences(syncDbHelper, pageEntity.getLocalId());
            // The local edit copy is removed as well. If the edit database fails to open, those
            // references are left and no error is raised.
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(context);
            if (dbHelper.initDB()) {
                this.deleteEditedPageReferencesForceFully(dbHelper, pageEntity.getLocalId());
            }
            uploadResponse.setConflicted(false);
            uploadResponse.setNeedToRetry(false);

            pageNotification.setAction((byte) 4);
            pageNotification.setPageDetailsUpdate((byte) 0);

        } else if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 0) {
            //Page is deleted from server and local page is not deleted so store the server page and mark conflict if there are local changes
            insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

            if (pageEntity.getEditStatus() == 1
                    || pageEntity.getPagePropertyEditStatus() == 1
                    || pageEntity.getPageChildEditStatus() == 1) {
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(false);
            }

            pageNotification.setAction((byte) 4);
            pageNotification.setPageDetailsUpdate((byte) 0);

        } else if (pageEntity.getDeleteStatus() == 1) {
            //Server page is not deleted but local page is deleted so insert page from server
            insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

            // Here the conflict flag depends only on the page's own edit status below. The result
            // of the child update is not consulted.
            this.updateChildLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity, elementEditType, pageNotification, updatePageTree);

            pageNotification.setAction((byte) 5);
            pageNotification.setPageDetailsUpdate((byte) 0);

            if(pageEntity.getEditStatus() == 1) {
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(false);
            }

        } else {

            // page is not deleted on server nor on local end
            // so need to update all properties of page along with property and element changes

            boolean isConflictOnPreviousProperty = false;

            //Check page level changes
            if (pageEntitySyncFromServer.pageUpdateDate > pageEntity.getPageUpdateDate()) {
                // The return value of insertPageFromServerToTable is kept. When it is true, the
                // property branch below skips its own call, so the page copy is not written twice
                // in one pass.
                if (pageEntity.getEditStatus() == 1 || updatePageTree) {
                    isConflictOnPreviousProperty = insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);
                    if (pageEntity.getEditStatus() == 1) {
                        uploadResponse.setConflicted(true);
                        uploadResponse.setNeedToRetry(false);
                        pageNotification.setPageDetailsConflict((byte) 1);
                        pageNotification.setPageDetailsUpdate((byte) 0);
                    }
                    pageNotification.setAction((byte) 1);
                } else {
                    this.updatePageLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer);
                }
            }

            //Check page property level changes
            if (pageEntitySyncFromServer.propertyUpdateDate > pageEntity.getPagePropertyUpdateDate()) {

                if (pageEntity.getPagePropertyEditStatus() == 1 || updatePageTree) {

                    if(!isConflictOnPreviousProperty) {
                        insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

                        if (pageEntity.getPagePropertyEditStatus() == 1) {
                            uploadResponse.setConflicted(true);
                            uploadResponse.setNeedToRetry(false);

                            pageNotification.setPageDetailsConflict((byte) 1);
                            pageNotification.setPageDetailsUpdate((byte) 0);
                        }

                        pageNotification.setAction((byte) 1);
                    }

                    updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity.getLocalId(), false);
                } else {
                    updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity.getLocalId(), true);
                }

            }

            //Check Element and Pdf level changes
            ParseUploadSyncResponse.UploadResponse uploadResponse1 = this.updateChildLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity, elementEditType, pageNotification, updatePageTree);
            // Only a conflicted child result is copied over. A non-conflicted one never clears a
            // conflict already set by the page or property checks.
            if (uploadResponse1.isConflicted()) {
                uploadResponse.setConflicted(uploadResponse1.isConflicted());
                uploadResponse.setNeedToRetry(uploadResponse1.isNeedToRetry());
            }

            ContentValues cv = new ContentValues();

            //set version and sync update time into base or conflict table
            cv.put("version", pageEntitySyncFromServer.version);
            cv.put("last_modified_date", pageEntitySyncFromServer.updateDate);
            // The version and sync date go to page_conflict on the tree path, otherwise to
            // page_base. The row is matched by server id, not local id.
            syncDbHelper.getDB().update(updatePageTree ? "page_conflict" : "page_base", cv, "server_id = ?", new String[]{String.valueOf(pageEntitySyncFromServer.serverId)});
        }

        return uploadResponse;
    }

    /**
     * Same decision as updateConflictedPageFromServer but nothing is written. A page deleted on
     * both sides is not a conflict. Only the conflicted flag is set; needToRetry keeps its
     * default.
     */
    public ParseUploadSyncResponse.UploadResponse checkPageLevelConflicts(ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer, PageEntity pageEntity, int elementEditType) throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // If page is deleted on both server and local no need to check any property, element or page changes
        if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 1) {
            //Needed not to do changes in local
        } else if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 0) {
            //Page is deleted from server and local page is not deleted so there is conflict
            uploadResponse.setConflicted(true);
        } else if (pageEntity.getDeleteStatus() == 1) {
            //Server page is not deleted but local page is deleted so there is a conflict
            uploadResponse.setConflicted(true);

        } else {

            //Check page level changes
            if (pageEntitySyncFromServer.pageUpdateDate > pageEntity.getPageUpdateDate()) {
                if (pageEntity.getEditStatus() == 1) {
                    uploadResponse.setConflicted(true);
                }
            }

            //Check page property level changes
            if (pageEntitySyncFromServer.propertyUpdateDate > pageEntity.getPagePropertyUpdateDate()) {
                if (pageEntity.getPagePropertyEditStatus() == 1) {
                    uploadResponse.setConflicted(true);
                }
            }

            // Local child edits count as a conflict only if the server sent at least one element
            // change.
            if (pageEntity.getPageChildEditStatus() == 1 && pageEntitySyncFromServer.elementEntitySyncList.size() > 0) {
                uploadResponse.setConflicted(true);
            }

        }

        return uploadResponse;
    }

    /**
     * Reads conflict_status from page_base. Only the value 1 counts as conflicted. A missing base
     * row returns false after logging.
     */
    public boolean isPageConflicted(int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        boolean isConflicted = false;

        String selectQuery = "select conflict_status from page_base where local_id = " + pageId;
        Cursor resultCursor = syncDBHelper.getDB().rawQuery(selectQuery, null);
        if (resultCursor.moveToFirst()) {
            if (resultCursor.getInt(0) == 1) {
                isConflicted = true;
            } else {
                isConflicted = false;
            }
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        syncDBHelper.closeCursor(resultCursor);

        return isConflicted;
    }

    /**
     * Any non-zero resolve_conflict counts as in progress. A missing page row returns false.
     */
    public boolean isPageConflictResolvingInProgress(int pageId) throws CloudError {
        boolean isPageConflictResolvingInProgress = false;

        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(context);
        if (!dBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor resolveCursor = dBHelper.getDB().query("page",
                new String[] { "resolve_conflict" },
                "local_id = ?",
                new String[] { String.valueOf(pageId) },
                null, null, null);

        boolean hasRecords = resolveCursor.moveToFirst();
        if(hasRecords) {
            int resolveConflictStatus = resolveCursor.getInt(0);
            if(resolveConflictStatus != 0) {
                isPageConflictResolvingInProgress = true;
            } else {
                isPageConflictResolvingInProgress = false;
            }
        }

        InkSpaceDBHelper.closeCursor(resolveCursor);

        return isPageConflictResolvingInProgress;
    }

    public void resetResolveConflictFlag(int pageId) throws CloudError {

        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (!editDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        ContentValues cv = new ContentValues();
        cv.put("resolve_conflict", (short) 0);

        // Only rows whose flag is 1 are reset to 0. Per the log text, that is KEEP_LOCAL to
        // NOT_SET, and other values are left untouched.
        int rowCnt = editDBHelper.getDB().update("page", cv, "local_id = ? AND resolve_conflict = ?", new String[]{String.valueOf(pageId), String.valueOf(1)});

        if(rowCnt > 0) {
            InkLog.i("InkSpace-PageDao", "Reset page conflict flag from KEEP_LOCAL to NOT_SET @PAGE[" + pageId + "]");
        }
    }

    /**
     * Returns 0 both when the stored flag is 0 and when the page row does not exist.
     */
    public int getResolveConflictFlag(int pageId) throws CloudError {
        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        int resolveConflictFlag = 0;
        Cursor resolveConflictFlagCursor = dBHelper.getDB().query("page",
                new String[] { "resolve_conflict" },
                "local_id = ?",
                new String[] { String.valueOf(pageId) },
                null, null, null);

        boolean hasRecords = resolveConflictFlagCursor.moveToFirst();
        if(hasRecords) {
            resolveConflictFlag = resolveConflictFlagCursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(resolveConflictFlagCursor);

        return resolveConflictFlag;
    }

    /**
     * Returns -1 when page_base has no row for the page.
     */
    public long getLastSyncDateOfPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        long lastUpdatedDate = -1;

        String selectQuery = "select last_modified_date from page_base where local_id = " + pageId;
        Cursor resultCursor = syncDBHelper.getDB().rawQuery(selectQuery, null);
        if (resultCursor.moveToFirst()) {
            lastUpdatedDate = resultCursor.getLong(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        syncDBHelper.closeCursor(resultCursor);

        return lastUpdatedDate;
    }

    /**
     * Prefers the version in page_base. If that row is missing, or its stored version is -1, the
     * version in the edit table "page" is used instead. Returns -1 if neither holds the page.
     */
    public int getBaseVersionOfPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        int version = -1;

        String selectQuery = "select version from page_base where local_id = " + pageId;
        Cursor resultCursor = syncDBHelper.getDB().rawQuery(selectQuery, null);
        if (resultCursor.moveToFirst()) {
            version = resultCursor.getInt(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(resultCursor);


        // A page with no base row yet is looked up in the edit database.
        if(version == -1) {
            InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(context);
            if (!inkSpaceDBHelper.initDB()) {
                InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }

            selectQuery = "select version from page where local_id = " + pageId;
            resultCursor = inkSpaceDBHelper.getDB().rawQuery(selectQuery, null);
            if (resultCursor.moveToFirst()) {
                version = resultCursor.getInt(0);
            } else {
                InkLog.d("InkSpace-PageDao", "Edit Page Not Found !!!");
            }
            InkSpaceDBHelper.closeCursor(resultCursor);
        }

        return version;
    }

}
