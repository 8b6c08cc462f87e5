/*
 * Creates and holds the one SQLite database used for document sync. Its tables form three parallel
 * trees: documents, their pages, and elements under either, each with a key/value property table.
 * Base tables hold the working rows, and conflict tables repeat the same columns with foreign keys
 * that stay inside the conflict family, so a conflicted tree cascades on its own without touching
 * the base tree. Callers get the shared helper from getInstance, call initDB to open the writable
 * connection, then use getDB. Opening runs onConfigure every time and onCreate only for a new
 * file. Further tables hold notifications, a download cache and server id mappings.
 */
package com.renreria.zushi.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opening is lazy: the constructor does no disk work, and the file and its tables appear only when
 * initDB first asks for a writable database.
 */
public class InkSpaceSyncDBHelper extends SQLiteOpenHelper {


    private static final String TAG = "InkSpaceSyncDBHelper";

    /**
     * Created on the first getInstance call and never reset, so one helper and one file serve the
     * whole process.
     */
    private static InkSpaceSyncDBHelper dbHelper = null;

    /**
     * Schema version handed to SQLiteOpenHelper: a new file runs onCreate, a file stamped with a
     * lower number runs onUpgrade, and a file already at this number runs neither.
     */
    private static final int VERSION = 1;

    private static final String DATABASE_NAME = "inkspace_sync.db";

    /**
     * local_id uses AUTOINCREMENT, so the id of a deleted document is never handed out again.
     * server_id may stay NULL. The page_id column here has no foreign key, so SQLite does not
     * check it against page_base.
     */
    private static final String CREATE_TABLE_DOCUMENT_BASE = "CREATE TABLE IF NOT EXISTS document_base"
            + "(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "server_id INTEGER  NULL,"
            + "user_id TEXT NOT NULL,"
            + "version INTEGER DEFAULT 1 NOT NULL,"
            + "document_type TINYINT NOT NULL,"
            + "name VARCHAR(100),"
            + "edit_status TINYINT DEFAULT 0 NOT NULL,"
            + "delete_status TINYINT DEFAULT 0 NOT NULL,"
            + "sync_status TINYINT DEFAULT 0 NOT NULL," +
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +
            "upload_status TINYINT DEFAULT 0 NOT NULL," +
            "preview_image_status TINYINT DEFAULT 0 NOT NULL," +
            "preview_image_path VARCHAR(255),"+
            "file_size BIGINT,"+
            "file_path VARCHAR(255),"+
            "last_sync_date INTEGER NULL,"+
            "created_date INTEGER NULL,"+
            "last_modified_date INTEGER NULL,"+
            "file_updated_status TINYINT DEFAULT 0 NOT NULL,"+
            "document_property_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "page_id INTEGER NULL," +
            "document_child_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "document_update_date INTEGER NULL," +
            "document_property_update_date INTEGER NULL,"+
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +
            "force_delete_status TINYINT DEFAULT 0 NOT NULL," +
            "document_conflict_status TINYINT DEFAULT 0 NOT NULL,"+
            "local_edit_date INTEGER NULL,"+
            "local_property_edit_date INTEGER NULL,"+
            "local_child_edit_date INTEGER NULL"+
            ")";


    /**
     * Every page must name a document_base row, and with foreign keys on, deleting that document
     * deletes its pages. page_index is NOT NULL but has no UNIQUE constraint.
     */
    private static final String CREATE_TABLE_PAGE_BASE = "CREATE TABLE IF NOT EXISTS page_base"
            + "(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "server_id INTEGER NULL,"
            + "document_id INTEGER NOT NULL,"
            + "page_index INTEGER NOT NULL,"
            + "version INTEGER DEFAULT 1 NOT NULL,"
            + "preview_image_path VARCHAR(255) NULL,"
            + "edit_status TINYINT DEFAULT 0 NOT NULL,"
            + "delete_status TINYINT DEFAULT 0 NOT NULL,"
            + "sync_status TINYINT DEFAULT 0 NOT NULL," +
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +
            "upload_status TINYINT DEFAULT 0 NOT NULL," +
            "last_sync_date INTEGER NULL,"+
            "created_date INTEGER NULL,"+
            "last_modified_date INTEGER NULL,"+
            "page_property_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "page_child_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "page_update_date INTEGER NULL," +
            "page_property_update_date INTEGER NULL,"+
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +
            "local_edit_date INTEGER NULL,"+
            "local_property_edit_date INTEGER NULL,"+
            "local_child_edit_date INTEGER NULL,"+

            "FOREIGN KEY (document_id) REFERENCES document_base(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * document_id is required while page_id may be NULL. SQLite skips foreign key checks on a NULL
     * value, so an element with no page is tied only to its document, alongside parent_type.
     * Deleting either the document or the page cascades to the element.
     */
    private static final String CREATE_TABLE_ELEMENT_BASE = "CREATE TABLE IF NOT EXISTS element_base"
            + "(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "server_id INTEGER NULL,"
            + "document_id INTEGER NOT NULL,"
            + "page_id INTEGER NULL,"
            + "parent_type TINYINT NOT NULL,"
            + "version INTEGER DEFAULT 1 NOT NULL,"
            + "content_type TINYINT NOT NULL,"
            + "data_path VARCHAR(255) NULL,"
            + "image_type VARCHAR(25) NULL," +
            "image_width INTEGER NULL,"+
            "image_height INTEGER NULL,"+
            "edit_status TINYINT DEFAULT 0 NOT NULL,"
            + "delete_status TINYINT DEFAULT 0 NOT NULL,"
            + "sync_status TINYINT DEFAULT 0 NOT NULL," +
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +
            "upload_status TINYINT DEFAULT 0 NOT NULL," +
            "last_sync_date INTEGER NULL,"+
            "created_date INTEGER NULL,"+
            "last_modified_date INTEGER NULL,"+
            "file_size BIGINT,"+
            "file_updated_status TINYINT DEFAULT 0 NOT NULL,"+
            "element_property_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "element_property_update_date INTEGER NULL,"+
            "local_edit_date INTEGER NULL,"+
            "local_property_edit_date INTEGER NULL," +
            "FOREIGN KEY (document_id) REFERENCES document_base(local_id) ON DELETE CASCADE,"+
            "FOREIGN KEY (page_id) REFERENCES page_base(local_id) ON DELETE CASCADE"
            + ")";

    /**
     * Key/value rows per document, with nothing making property unique per document, so repeated
     * keys are accepted. Unlike most statements here it has no IF NOT EXISTS, so running it
     * against a file that already has the table raises an error.
     */
    private static final String CREATE_TABLE_DOCUMENT_PROPERTY_BASE = "CREATE TABLE document_property_base"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "document_id INTEGER NOT NULL,"
            + "property TEXT NOT NULL,"
            + "value TEXT NOT NULL,"
            + "FOREIGN KEY (document_id) REFERENCES document_base(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * Same key/value shape keyed by page. Rows go when their page_base row is deleted, including
     * pages removed by a document cascade.
     */
    private static final String CREATE_TABLE_PAGE_PROPERTY_BASE = "CREATE TABLE IF NOT EXISTS page_property_base"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "page_id INTEGER NOT NULL,"
            + "property TEXT NOT NULL,"
            + "value TEXT NOT NULL,"
            + "FOREIGN KEY (page_id) REFERENCES page_base(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * Last link of the base cascade chain: deleting document 5 removes its pages and elements, the
     * property rows of those pages and elements, and its own property rows, all in one DELETE.
     */
    private static final String CREATE_TABLE_ELEMENT_PROPERTY_BASE = "CREATE TABLE IF NOT EXISTS element_property_base"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "element_id INTEGER NOT NULL,"
            + "property TEXT NOT NULL,"
            + "value TEXT NOT NULL,"
            + "FOREIGN KEY (element_id) REFERENCES element_base(local_id) ON DELETE CASCADE"
            + ")";



    /**
     * Same columns as document_base, but its local_id values come from this table's own
     * AUTOINCREMENT sequence, and the schema ties them to no document_base id.
     */
    private static final String CREATE_TABLE_DOCUMENT_CONFLICT = "CREATE TABLE IF NOT EXISTS document_conflict"
            + "(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "server_id INTEGER  NULL,"
            + "user_id TEXT NOT NULL,"
            + "version INTEGER DEFAULT 1 NOT NULL,"
            + "document_type TINYINT NOT NULL,"
            + "name VARCHAR(100),"
            + "edit_status TINYINT DEFAULT 0 NOT NULL,"
            + "delete_status TINYINT DEFAULT 0 NOT NULL,"
            + "sync_status TINYINT DEFAULT 0 NOT NULL," +
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +
            "upload_status TINYINT DEFAULT 0 NOT NULL," +
            "preview_image_status TINYINT DEFAULT 0 NOT NULL," +
            "preview_image_path VARCHAR(255),"+
            "file_size BIGINT,"+
            "file_path VARCHAR(255),"+
            "last_sync_date INTEGER NULL,"+
            "created_date INTEGER NULL,"+
            "last_modified_date INTEGER NULL,"+
            "file_updated_status TINYINT DEFAULT 0 NOT NULL,"+
            "document_property_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "page_id INTEGER NULL," +
            "document_child_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "document_update_date INTEGER NULL," +
            "document_property_update_date INTEGER NULL,"+
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +
            "force_delete_status TINYINT DEFAULT 0 NOT NULL," +
            "document_conflict_status TINYINT DEFAULT 0 NOT NULL,"+
            "local_edit_date INTEGER NULL,"+
            "local_property_edit_date INTEGER NULL,"+
            "local_child_edit_date INTEGER NULL"
            + ")";


    /**
     * Mirrors page_base, but document_id points at document_conflict, so conflict pages cascade
     * with conflict documents and never with base ones.
     */
    private static final String CREATE_TABLE_PAGE_CONFLICT = "CREATE TABLE IF NOT EXISTS page_conflict"
            + "(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "server_id INTEGER NULL,"
            + "document_id INTEGER NOT NULL,"
            + "page_index INTEGER NOT NULL,"
            + "version INTEGER DEFAULT 1 NOT NULL,"
            + "preview_image_path VARCHAR(255) NULL,"
            + "edit_status TINYINT DEFAULT 0 NOT NULL,"
            + "delete_status TINYINT DEFAULT 0 NOT NULL,"
            + "sync_status TINYINT DEFAULT 0 NOT NULL," +
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +
            "upload_status TINYINT DEFAULT 0 NOT NULL," +
            "last_sync_date INTEGER NULL,"+
            "created_date INTEGER NULL,"+
            "last_modified_date INTEGER NULL,"+
            "page_property_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "page_child_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "page_update_date INTEGER NULL," +
            "page_property_update_date INTEGER NULL,"+
            "resolve_conflict TINYINT DEFAULT 0 NOT NULL," +
            "local_edit_date INTEGER NULL,"+
            "local_property_edit_date INTEGER NULL,"+
            "local_child_edit_date INTEGER NULL,"+
            "FOREIGN KEY (document_id) REFERENCES document_conflict(local_id) ON DELETE CASCADE"+
            ")";

    /**
     * Mirrors element_base with both foreign keys pointing at the conflict tables. As in the base
     * family, a NULL page_id is not checked.
     */
    private static final String CREATE_TABLE_ELEMENT_CONFLICT = "CREATE TABLE IF NOT EXISTS element_conflict"
            + "(local_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "server_id INTEGER NULL,"
            + "document_id INTEGER NOT NULL,"
            + "page_id INTEGER NULL,"
            + "parent_type TINYINT NOT NULL,"
            + "version INTEGER DEFAULT 1 NOT NULL,"
            + "content_type TINYINT NOT NULL,"
            + "data_path VARCHAR(255) NULL,"
            + "image_type VARCHAR(25) NULL," +
            "image_width INTEGER NULL,"+
            "image_height INTEGER NULL,"+
            "edit_status TINYINT DEFAULT 0 NOT NULL,"
            + "delete_status TINYINT DEFAULT 0 NOT NULL,"
            + "sync_status TINYINT DEFAULT 0 NOT NULL," +
            "conflict_status TINYINT DEFAULT 0 NOT NULL," +
            "upload_status TINYINT DEFAULT 0 NOT NULL," +
            "last_sync_date INTEGER NULL,"+
            "created_date INTEGER NULL,"+
            "last_modified_date INTEGER NULL,"+
            "file_size BIGINT,"+
            "file_updated_status TINYINT DEFAULT 0 NOT NULL,"+
            "element_property_edit_status TINYINT DEFAULT 0 NOT NULL,"+
            "element_property_update_date INTEGER NULL,"+
            "local_edit_date INTEGER NULL,"+
            "local_property_edit_date INTEGER NULL," +
            "FOREIGN KEY (document_id) REFERENCES document_conflict(local_id) ON DELETE CASCADE,"+
            "FOREIGN KEY (page_id) REFERENCES page_conflict(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * Like document_property_base, this has no IF NOT EXISTS and fails if the table is already
     * present.
     */
    private static final String CREATE_TABLE_DOCUMENT_PROPERTY_CONFLICT = "CREATE TABLE document_property_conflict"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "document_id INTEGER NOT NULL,"
            + "property TEXT NOT NULL,"
            + "value TEXT NOT NULL,"
            + "FOREIGN KEY (document_id) REFERENCES document_conflict(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * Rows here go when their page_conflict row goes, including through a document_conflict
     * cascade.
     */
    private static final String CREATE_TABLE_PAGE_PROPERTY_CONFLICT = "CREATE TABLE IF NOT EXISTS page_property_conflict"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "page_id INTEGER NOT NULL,"
            + "property TEXT NOT NULL,"
            + "value TEXT NOT NULL,"
            + "FOREIGN KEY (page_id) REFERENCES page_conflict(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * Completes the conflict cascade chain, mirroring element_property_base for element_conflict
     * rows.
     */
    private static final String CREATE_TABLE_ELEMENT_PROPERTY_CONFLICT = "CREATE TABLE IF NOT EXISTS element_property_conflict"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "element_id INTEGER NOT NULL,"
            + "property TEXT NOT NULL,"
            + "value TEXT NOT NULL,"
            + "FOREIGN KEY (element_id) REFERENCES element_conflict(local_id) ON DELETE CASCADE"
            + ")";


    /**
     * Holds download_json text per document_id and version. It has no foreign key, so deleting a
     * document leaves these rows, and nothing stops several rows for the same document and
     * version.
     */
    private static final String CREATE_TABLE_DOWNLOAD_CACHE_TEMP = "CREATE TABLE IF NOT EXISTS download_cache_temp"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "document_id INTEGER NOT NULL,"
            + "version INTEGER NOT NULL,"
            + "update_date INTEGER NOT NULL,"
            + "download_json TEXT NOT NULL"
            + ")";

    /**
     * One row per notification, with an optional time. Deleting a row here cascades to both
     * notification document tables.
     */
    private static final String CREATE_TABLE_NOTIFICATION_DETAILS = "CREATE TABLE IF NOT EXISTS notification_details"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "notification_time INTEGER NULL"
            + ")";

    /**
     * Each row ties a notification to a document and, optionally, a page and an element, each with
     * its own action and status columns. document_id, page_id and element_id carry no foreign
     * keys, so they are not checked against any document table.
     */
    private static final String CREATE_TABLE_NOTIFICATION_UPDATED_DOCUMENT = "CREATE TABLE IF NOT EXISTS notification_updated_document"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "notification_id TEXT NOT NULL,"
            + "document_id INTEGER NOT NULL,"
            + "document_action TINYINT,"
            + "document_details_update_status TINYINT,"
            + "page_id INTEGER,"
            + "page_action  TINYINT,"
            + "page_details_update_status TINYINT,"
            + "element_id INTEGER,"
            + "element_action TINYINT,"
            + "FOREIGN KEY (notification_id) REFERENCES notification_details(id) ON DELETE CASCADE"
            + ")";

    /**
     * Same layout as notification_updated_document, plus conflict status columns for the document
     * and page levels.
     */
    private static final String CREATE_TABLE_NOTIFICATION_CONFLICTED_DOCUMENT = "CREATE TABLE IF NOT EXISTS notification_conflicted_document"
            + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "notification_id TEXT NOT NULL,"
            + "document_id INTEGER NOT NULL,"
            + "document_action TINYINT,"
            + "document_details_update_status TINYINT,"
            + "document_details_conflict_status TINYINT,"
            + "page_id INTEGER,"
            + "page_action  TINYINT,"
            + "page_details_update_status TINYINT,"
            + "page_details_conflict_status TINYINT,"
            + "element_id INTEGER,"
            + "element_action TINYINT,"
            + "FOREIGN KEY (notification_id) REFERENCES notification_details(id) ON DELETE CASCADE"
            + ")";

    /**
     * id INTEGER PRIMARY KEY without AUTOINCREMENT makes id the rowid. An inserted id is kept as
     * given, while an omitted one becomes one more than the current largest, so ids of deleted
     * rows can come back.
     */
    private static final String CREATE_TABLE_DOCUMENT_IDS = "CREATE TABLE IF NOT EXISTS document_ids"
            + "(id INTEGER PRIMARY KEY,"
            + "server_id INTEGER NOT NULL,"
            + "user_id TEXT NOT NULL"
            + ")";

    private static final String CREATE_TABLE_PAGE_IDS = "CREATE TABLE IF NOT EXISTS page_ids"
            + "(id INTEGER PRIMARY KEY,"
            + "server_id INTEGER NOT NULL,"
            + "user_id TEXT NOT NULL"
            + ")";

    /**
     * Same shape and rowid rule as document_ids and page_ids, and no foreign key refers to any of
     * the three.
     */
    private static final String CREATE_TABLE_ELEMENT_IDS = "CREATE TABLE IF NOT EXISTS element_ids"
            + "(id INTEGER PRIMARY KEY,"
            + "server_id INTEGER NOT NULL,"
            + "user_id TEXT NOT NULL"
            + ")";




    /**
     * Connection set by initDB. It is null before the first successful call and is not cleared by
     * closeDB.
     */
    private SQLiteDatabase mDB;

    /**
     * Private so that getInstance is the only way to build one, which means the Context of the
     * first caller is the one the helper keeps.
     */
    private InkSpaceSyncDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);

        InkLog.i(TAG, "Sync-Database created successfully");
    }

    /**
     * Synchronized on the class so two threads racing on the first call cannot each build a
     * helper. Later calls return the same object and ignore their context argument.
     */
    public synchronized static InkSpaceSyncDBHelper getInstance(Context context) {
        if (InkSpaceSyncDBHelper.dbHelper == null) {
            InkSpaceSyncDBHelper.dbHelper = new InkSpaceSyncDBHelper(context);
        }

        return InkSpaceSyncDBHelper.dbHelper;
    }

    /**
     * getWritableDatabase opens or creates the file, running onConfigure and, for a new file,
     * onCreate before it returns. SQLiteOpenHelper keeps the open database, so calling initDB
     * again yields the same connection. Synchronized so two callers cannot open at the same
     * moment.
     */
    public synchronized boolean initDB() {
        try {
            this.mDB = getWritableDatabase();
        } catch (Exception e) {
            // The failed assignment leaves mDB as it was, so this closes an earlier connection if
            // there is one. On a first failed call mDB is null and nothing is closed.
            closeDB();
            return false;
        }

        // On success, write-ahead logging is switched on, which lets readers on other connections
        // run alongside a writer.
        if (this.mDB.isOpen()) {
            this.mDB.enableWriteAheadLogging();
            return true;
        }

        return false;
    }

    /**
     * Returns null until initDB succeeds, and the closed handle after closeDB, so callers must run
     * initDB first.
     */
    public SQLiteDatabase getDB() {
        return this.mDB;
    }

    /**
     * Leaves mDB set, so a later getDB returns the closed handle until initDB runs again.
     */
    public void closeDB() {
        if (mDB != null) {
            mDB.close();
        }
    }

    /**
     * Runs on every open, before onCreate or onUpgrade. SQLite leaves foreign keys off by default,
     * and without this every ON DELETE CASCADE in the schema would be ignored. Deleting a document
     * would then leave its pages, elements and properties behind.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Foreign keys are already on from onConfigure when onCreate runs, so this statement does
        // not change how the cascades behave.
        db.execSQL("PRAGMA foreign_keys=ON;");

        // Tables are created parents first: documents, then pages, then elements, then their
        // property tables. Each REFERENCES clause therefore names a table that already exists.
        db.execSQL(CREATE_TABLE_DOCUMENT_BASE);
        InkLog.i(TAG, "document-base table created successfully");

        db.execSQL(CREATE_TABLE_PAGE_BASE);
        InkLog.i(TAG, "page-base table created successfully");

        db.execSQL(CREATE_TABLE_ELEMENT_BASE);
        InkLog.i(TAG, "element-base table created successfully");

        db.execSQL(CREATE_TABLE_DOCUMENT_PROPERTY_BASE);
        InkLog.i(TAG, "document-property-base table created successfully");

        db.execSQL(CREATE_TABLE_PAGE_PROPERTY_BASE);
        InkLog.i(TAG, "page-property-base table created successfully");

        db.execSQL(CREATE_TABLE_ELEMENT_PROPERTY_BASE);
        InkLog.i(TAG, "element-property-base table created successfully");

        // The conflict family follows in the same parent-first order, pointing only at conflict
        // tables.
        db.execSQL(CREATE_TABLE_DOCUMENT_CONFLICT);
        InkLog.i(TAG, "document-conflict table created successfully");

        db.execSQL(CREATE_TABLE_PAGE_CONFLICT);
        InkLog.i(TAG, "page-conflict table created successfully");

        db.execSQL(CREATE_TABLE_ELEMENT_CONFLICT);
        InkLog.i(TAG, "element-conflict table created successfully");

        db.execSQL(CREATE_TABLE_DOCUMENT_PROPERTY_CONFLICT);
        InkLog.i(TAG, "document-property-conflict table created successfully");

        db.execSQL(CREATE_TABLE_PAGE_PROPERTY_CONFLICT);
        InkLog.i(TAG, "page-property-conflict table created successfully");

        db.execSQL(CREATE_TABLE_ELEMENT_PROPERTY_CONFLICT);
        InkLog.i(TAG, "element-property-conflict table created successfully");


        // No other table refers to download_cache_temp, so its place in this order does not
        // matter.
        db.execSQL(CREATE_TABLE_DOWNLOAD_CACHE_TEMP);
        InkLog.i(TAG, "download_cache_temp table created successfully");


        // notification_details is created before the two tables whose notification_id refers to
        // it.
        db.execSQL(CREATE_TABLE_NOTIFICATION_DETAILS);
        InkLog.i(TAG, "notification_details table created successfully");

        db.execSQL(CREATE_TABLE_NOTIFICATION_UPDATED_DOCUMENT);
        InkLog.i(TAG, "notification_updated_document table created successfully");

        db.execSQL(CREATE_TABLE_NOTIFICATION_CONFLICTED_DOCUMENT);
        InkLog.i(TAG, "notification_conflicted_document table created successfully");
        
        // The id mapping tables come last and stand alone, with no foreign keys in or out.
        db.execSQL(CREATE_TABLE_DOCUMENT_IDS);
        InkLog.i(TAG, "document_ids table created successfully");

        db.execSQL(CREATE_TABLE_PAGE_IDS);
        InkLog.i(TAG, "page_ids table created successfully");

        db.execSQL(CREATE_TABLE_ELEMENT_IDS);
        InkLog.i(TAG, "element_ids table created successfully");

    }

    /**
     * With VERSION at 1 this never runs for files made by this class. Because onCreate runs only
     * for a new file, any table change that raises VERSION has to be applied to existing files
     * from here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * A null cursor or one already closed is left alone, so this can be called from a finally
     * block with no checks, even more than once.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
