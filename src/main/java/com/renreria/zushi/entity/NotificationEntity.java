/*
 * Builds notification records from database cursor rows and folds a flat list of them into a tree
 * of documents, pages and elements. Each row is read by one of two readers, which differ only in
 * whether the two conflict status columns are present. Null columns become -1.
 * convertToNotificationDocument walks the rows in list order, keyed by document id, and merges
 * repeated ids through getAction, which can cancel an entry and drop it from the tree. Page and
 * element ids of -1 mean the row stops at the level above.
 */
package com.renreria.zushi.entity;

import android.database.Cursor;

import com.renreria.zushi.helpers.NotificationData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a Notification database entity
 *
 */
public class NotificationEntity {

    private int notificationId;
    private long notificationTime;

    private int documentId;
    private byte documentAction;
    private byte documentDetailsUpdateStatus;
    /**
     * Starts at -1 and only the conflict reader assigns it. An entity filled by the update reader
     * keeps -1 here and in the page conflict status below.
     */
    private byte documentDetailsConflictStatus = -1;

    private int pageId;
    private byte pageAction;
    private byte pageDetailsUpdateStatus;
    private byte pageDetailsConflictStatus = -1;

    private int elementId;
    private byte elementAction;

    /**
     * Default values
     */
    public static final int DEFAULT_INT_VALUE = -1;

    /**
     * Fills the fields from a cursor row that has no conflict columns. Column 0 is skipped,
     * columns 1 and 2 are read as given, and columns 3 to 9 fall back to -1 when null, so the
     * query must select them in exactly this order. Action and status values are narrowed to a
     * byte.
     */
    public void createUpdateNotificationEntity(Cursor cursor) {
        this.notificationId = cursor.getInt(1);
        this.documentId = cursor.getInt(2);
        this.documentAction = (byte) (cursor.isNull(3) ? DEFAULT_INT_VALUE : cursor.getInt(3));
        this.documentDetailsUpdateStatus = (byte) (cursor.isNull(4) ? DEFAULT_INT_VALUE : cursor.getInt(4));
        // A null page id becomes -1, which the converter reads as a row without a page; the
        // element id below works the same way.
        this.pageId = cursor.isNull(5) ? DEFAULT_INT_VALUE : cursor.getInt(5);
        this.pageAction = (byte) (cursor.isNull(6) ? DEFAULT_INT_VALUE : cursor.getInt(6));
        this.pageDetailsUpdateStatus = (byte) (cursor.isNull(7) ? DEFAULT_INT_VALUE : cursor.getInt(7));
        this.elementId = cursor.isNull(8) ? DEFAULT_INT_VALUE : cursor.getInt(8);
        this.elementAction = (byte) (cursor.isNull(9) ? DEFAULT_INT_VALUE : cursor.getInt(9));
    }

    /**
     * Works like the update reader, but document conflict status sits in column 5 and page
     * conflict status in column 9. The page and element columns therefore sit one and two places
     * later: page id in column 6 instead of 5, element id in column 10 instead of 8.
     */
    public void createConflictNotificationEntity(Cursor cursor) {
        this.notificationId = cursor.getInt(1);
        this.documentId = cursor.getInt(2);
        this.documentAction = (byte) (cursor.isNull(3) ? DEFAULT_INT_VALUE : cursor.getInt(3));
        this.documentDetailsUpdateStatus = (byte) (cursor.isNull(4) ? DEFAULT_INT_VALUE : cursor.getInt(4));
        this.documentDetailsConflictStatus = (byte) (cursor.isNull(5) ? DEFAULT_INT_VALUE : cursor.getInt(5));
        this.pageId = cursor.isNull(6) ? DEFAULT_INT_VALUE : cursor.getInt(6);
        this.pageAction = (byte) (cursor.isNull(7) ? DEFAULT_INT_VALUE : cursor.getInt(7));
        this.pageDetailsUpdateStatus = (byte) (cursor.isNull(8) ? DEFAULT_INT_VALUE : cursor.getInt(8));
        this.pageDetailsConflictStatus = (byte) (cursor.isNull(9) ? DEFAULT_INT_VALUE : cursor.getInt(9));
        this.elementId = cursor.isNull(10) ? DEFAULT_INT_VALUE : cursor.getInt(10);
        this.elementAction = (byte) (cursor.isNull(11) ? DEFAULT_INT_VALUE : cursor.getInt(11));
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getNotificationTime() {
        return notificationTime;
    }

    public int getDocumentId() {
        return documentId;
    }

    public byte getDocumentAction() {
        return documentAction;
    }

    public byte getDocumentDetailsUpdateStatus() {
        return documentDetailsUpdateStatus;
    }

    public byte getDocumentDetailsConflictStatus() {
        return documentDetailsConflictStatus;
    }

    public int getPageId() {
        return pageId;
    }

    public byte getPageAction() {
        return pageAction;
    }

    public byte getPageDetailsUpdateStatus() {
        return pageDetailsUpdateStatus;
    }

    public byte getPageDetailsConflictStatus() {
        return pageDetailsConflictStatus;
    }

    public int getElementId() {
        return elementId;
    }

    public byte getElementAction() {
        return elementAction;
    }

    /**
     * Groups rows by document id into Document objects, each holding Pages that hold Elements. The
     * first row for a document creates it with all of that row's values. Later rows for the same
     * id merge their actions with getAction and may add a page or element not yet present. Because
     * rows are processed in list order, the sequence of rows for one id decides the outcome. An
     * empty list gives an empty result.
     */
    public static ArrayList<NotificationData.Document> convertToNotificationDocument(ArrayList<NotificationEntity> list) {
        // Keyed by document id. Documents removed because an action cancelled out are absent from
        // the result, and the values come back in hash order, not list order.
        HashMap<Integer, NotificationData.Document> hashMap = new HashMap<>();

        for (NotificationEntity notificationEntity : list) {

            if (hashMap.containsKey(notificationEntity.getDocumentId())) {

                NotificationData.Document document = hashMap.get(notificationEntity.getDocumentId());
                document.setDocumentId(notificationEntity.getDocumentId());

                // For example, a stored 3 with an incoming 1 gives 2, and a stored 2 with an
                // incoming 5 gives -1. A stored 1 with an incoming 3 gives 3, since any other pair
                // takes the incoming value. An incoming -1 read from a null column also yields -1.
                byte documentAction = getAction(document.getAction(), notificationEntity.getDocumentAction());
                if (documentAction != DEFAULT_INT_VALUE) {
                    document.setAction(documentAction);

                    // A status is kept from the first row that set a non-zero value; a later row
                    // only fills it while it is still 0.
                    if (document.getDocumentDetailsUpdate() == 0) {
                        document.setDocumentDetailsUpdate(notificationEntity.getDocumentDetailsUpdateStatus());
                    }

                    if (document.getDocumentDetailsConflict() == 0) {
                        document.setDocumentDetailsConflict(notificationEntity.getDocumentDetailsConflictStatus());
                    }
                } else {
                    // A cancelled document leaves the map with all its pages, and the rest of this
                    // row is ignored. A later row with the same id starts a fresh document in the
                    // else branch.
                    hashMap.remove(notificationEntity.getDocumentId());
                    continue;
                }

                if (DEFAULT_INT_VALUE != notificationEntity.getPageId()) {

                    // Looks the page up inside the merged document; null means this page id has
                    // not been seen for this document yet.
                    NotificationData.Page page = document.getPage(notificationEntity.getPageId());

                    if (page != null) {
                        page.setPageId(notificationEntity.getPageId());

                        byte pageAction = getAction(page.getAction(), notificationEntity.getPageAction());
                        if (pageAction != DEFAULT_INT_VALUE) {
                            page.setAction(pageAction);

                            if (page.getPageDetailsUpdate() == 0) {
                                page.setPageDetailsUpdate(notificationEntity.getPageDetailsUpdateStatus());
                            }

                            if (page.getPageDetailsConflict() == 0) {
                                page.setPageDetailsConflict(notificationEntity.getPageDetailsConflictStatus());
                            }
                        } else {
                            // Removing the page also drops its elements and skips the element part
                            // of this row.
                            document.getPages().remove(page);
                            continue;
                        }

                        if (DEFAULT_INT_VALUE != notificationEntity.getElementId()) {

                            NotificationData.Element element = page.getElement(notificationEntity.getElementId());
                            if (element != null) {
                                element.setElementId(notificationEntity.getElementId());

                                byte elementAction = getAction(element.getAction(), notificationEntity.getElementAction());
                                if (elementAction != DEFAULT_INT_VALUE) {
                                    element.setAction(elementAction);
                                } else {
                                    // Only the element is dropped; the page and document keep the
                                    // actions just merged into them.
                                    page.getElements().remove(element);
                                    continue;
                                }
                            } else {
                                // An element first seen in a later row is added with its action as
                                // read, without merging.
                                element = new NotificationData.Element();
                                element.setElementId(notificationEntity.getElementId());
                                element.setAction(notificationEntity.getElementAction());
                                page.addElement(element);
                            }
                        }
                    } else {
                        // A page new to an existing document is built from this row alone, the
                        // same way the first-row branch builds one.
                        page = new NotificationData.Page();
                        page.setPageId(notificationEntity.getPageId());
                        page.setAction(notificationEntity.getPageAction());
                        page.setPageDetailsUpdate(notificationEntity.getPageDetailsUpdateStatus());
                        page.setPageDetailsConflict(notificationEntity.getPageDetailsConflictStatus());

                        if (DEFAULT_INT_VALUE != notificationEntity.getElementId()) {
                            NotificationData.Element element = new NotificationData.Element();
                            element.setElementId(notificationEntity.getElementId());
                            element.setAction(notificationEntity.getElementAction());
                            page.addElement(element);
                        }

                        document.addPage(page);
                    }
                }
            } else {
                NotificationData.Document document = new NotificationData.Document();

                // A row whose document id is -1 is skipped and adds nothing to the map.
                if (DEFAULT_INT_VALUE != notificationEntity.getDocumentId()) {
                    document.setDocumentId(notificationEntity.getDocumentId());
                    document.setAction(notificationEntity.getDocumentAction());
                    document.setDocumentDetailsUpdate(notificationEntity.getDocumentDetailsUpdateStatus());
                    document.setDocumentDetailsConflict(notificationEntity.getDocumentDetailsConflictStatus());

                    if (DEFAULT_INT_VALUE != notificationEntity.getPageId()) {
                        NotificationData.Page page = new NotificationData.Page();
                        page.setPageId(notificationEntity.getPageId());
                        page.setAction(notificationEntity.getPageAction());
                        page.setPageDetailsUpdate(notificationEntity.getPageDetailsUpdateStatus());
                        page.setPageDetailsConflict(notificationEntity.getPageDetailsConflictStatus());

                        if (DEFAULT_INT_VALUE != notificationEntity.getElementId()) {
                            NotificationData.Element element = new NotificationData.Element();
                            element.setElementId(notificationEntity.getElementId());
                            element.setAction(notificationEntity.getElementAction());
                            page.addElement(element);
                        }

                        document.addPage(page);
                    }

                    hashMap.put(document.getDocumentId(), document);
                }
            }
        }

        return new ArrayList<>(hashMap.values());
    }

    /**
     * Depending from the current and incoming action, method returns action
     *
     * @param currentAction
     * @param incomingAction
     * @return matched action or default integer value
     */
    private static byte getAction(byte currentAction, byte incomingAction) {
        // current 2 or 3 with incoming 1 collapses to 2; current 2 or 3 with incoming 4 or 5 cancels out
        return ((currentAction == 2 || currentAction == 3)
                && incomingAction == 1) ?
                2 : (((currentAction == 2 || currentAction == 3)
                && (incomingAction == 4 || incomingAction == 5)) ?
                DEFAULT_INT_VALUE : incomingAction);
    }
}
