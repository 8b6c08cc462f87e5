/*
 * Defines the local "note" table and converts between its rows and note objects. The database
 * helper in SQLPersistenceManager calls onCreate to build the current schema and onUpgrade to add
 * the page-size columns to a version 1 table. getContentValues turns a persistence Note into a row
 * for insert or update. loadNote, getNoteId and getUriFromDB read a row back during migration, and
 * loadNote builds the cloud-side Note type instead. Column names are package-level constants so
 * other classes query the same table.
 */
package com.renreria.mate.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.controller.SparkConfig;

class NoteTableAdapter {

    private static final boolean DEBUG = false;

    static final String TABLE_NAME = "note";
    static final String KEY_ID = "_id";
    static final String KEY_SYNC_ID = "sync_id";
    static final String KEY_ORDER_START_INDEX = "order_start_index";
    static final String KEY_ORDER_END_INDEX = "order_end_index";
    static final String KEY_CREATION_DATE = "creation_date";
    static final String KEY_LAST_MODIFIED_DATE = "last_modified_date";
    static final String KEY_FLAGS = "flags";
    static final String KEY_ORIENTATION = "orientation";
    static final String KEY_WIDTHDP = "width_dp";
    static final String KEY_HEIGHTDP = "height_dp";

    /**
     * These are the defaults for the two REAL order columns of rows inserted without them.
     */
    static final float ORDER_START = 0;
    static final float ORDER_END = 10000;

    static final String KEY_VECTORS_URI = "vectors_uri";
    static final String KEY_RASTER_URI = "raster_uri";
    static final String KEY_THUMB_URI = "thumb_uri";

    /**
     * AUTOINCREMENT makes SQLite never reuse the id of a deleted row. sync_id is -1 when not
     * given. The page-size defaults here must match the ones in upgradeToVersion2 so that new and
     * upgraded tables agree.
     */
    static void onCreate(SQLiteDatabase db) {
        // PRI KEY can only be used if an int
        final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + "("
                        + KEY_ID + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                        + KEY_SYNC_ID + " INTEGER DEFAULT -1, "
                        + KEY_CREATION_DATE + " INTEGER NOT NULL, "
                        + KEY_ORDER_START_INDEX + " REAL NOT NULL DEFAULT " + Float.toString(ORDER_START) + ", "
                        + KEY_ORDER_END_INDEX + " REAL NOT NULL DEFAULT " + Float.toString(ORDER_END) + ", "
                        + KEY_LAST_MODIFIED_DATE + " INTEGER NOT NULL, "
                        + KEY_FLAGS + " INTEGER NOT NULL, "
                        + KEY_ORIENTATION + " INTEGER NOT NULL DEFAULT 0, "
                        + KEY_VECTORS_URI + " TEXT, "
                        + KEY_RASTER_URI + " TEXT, "
                        + KEY_THUMB_URI + " TEXT, "
                        + KEY_WIDTHDP+ " INTEGER NOT NULL DEFAULT " + Integer.toString(592) + ", "
                        + KEY_HEIGHTDP+ " INTEGER NOT NULL DEFAULT " + Integer.toString(864)
                        + ");";

        db.execSQL(TABLE_CREATE);
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a table at version 1 needs work; for any other old version nothing runs.
        switch(oldVersion) {
            case 1:
                upgradeToVersion2(db);
        }
    }

    private static void upgradeToVersion2(SQLiteDatabase db){
        // SQLite's ALTER TABLE ADD needs a non-null default for a NOT NULL column, and existing
        // rows take that default.
        String ADD_WIDTH = "ALTER TABLE " + TABLE_NAME + " ADD "
                + KEY_WIDTHDP + " INTEGER NOT NULL DEFAULT " + Integer.toString(592);

        String ADD_HEIGHT = "ALTER TABLE " + TABLE_NAME + " ADD "
                + KEY_HEIGHTDP + " INTEGER NOT NULL DEFAULT " + Integer.toString(864);

        db.execSQL(ADD_WIDTH);
        db.execSQL(ADD_HEIGHT);
    }

    static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row. Only
     * dates, orientation and page size are carried over; the migration attaches strokes
     * separately.
     */
    static Note loadNote(Cursor cursor) {
        float orderStartIndex = cursor.getFloat(cursor.getColumnIndex(KEY_ORDER_START_INDEX));
        float orderEndIndex = cursor.getFloat(cursor.getColumnIndex(KEY_ORDER_END_INDEX));
        long creationDate = cursor.getLong(cursor.getColumnIndex(KEY_CREATION_DATE));
        long lastModifiedDate = cursor.getLong(cursor.getColumnIndex(KEY_LAST_MODIFIED_DATE));
        int orientationNumber = cursor.getInt(cursor.getColumnIndex(KEY_ORIENTATION));
        int width = cursor.getInt(cursor.getColumnIndex(KEY_WIDTHDP));
        int height = cursor.getInt(cursor.getColumnIndex(KEY_HEIGHTDP));

        // A stored 0 is replaced by the configured page width in dp, and the same applies to
        // height below.
        if(width == 0){
            width = SparkConfig.NOTE_WIDTH_DP;
        }

        if(height == 0){
            height = SparkConfig.NOTE_HEIGHT_DP;
        }



        Note loadedNote = new Note(creationDate, orientationNumber, width ,height);
        loadedNote.setLastModifiedDate(lastModifiedDate);
        return loadedNote;
    }

    /**
     * The columns of an older local note's row, all but its id; the page size keeps the schema's
     * default.
     */
    static ContentValues getContentValues(com.renreria.mate.persistence.Note note) {
        ContentValues values = new ContentValues();
        values.put(KEY_SYNC_ID, note.getSyncId());
        values.put(KEY_CREATION_DATE, note.getCreationDate());
        values.put(KEY_ORDER_START_INDEX, note.getOrderStartIndex());
        values.put(KEY_ORDER_END_INDEX, note.getOrderEndIndex());
        values.put(KEY_LAST_MODIFIED_DATE, note.getLastModifiedDate());
        values.put(KEY_FLAGS, note.getFlags());
        values.put(KEY_ORIENTATION, note.getOrientation());
        // A null URI is stored as SQL NULL, which getUriFromDB later reads back as null.
        values.put(KEY_VECTORS_URI, note.getVectorsUri() == null ? null : note.getVectorsUri().toString());
        values.put(KEY_RASTER_URI, note.getRasterUri() == null ? null : note.getRasterUri().toString());
        values.put(KEY_THUMB_URI, note.getThumbUri() == null ? null : note.getThumbUri().toString());
        return values;
    }

    static int getNoteId(Cursor cursor) {
        // The id is read as an int; the migration casts it to long before looking it up.
        int noteId = cursor.getInt(cursor.getColumnIndex(KEY_ID));

        return noteId;
    }


    static Uri getUriFromDB(Cursor cursor, String key) {
        Uri path = null;
        int colIndx = cursor.getColumnIndex(key);
        // The type is checked first because getString on a NULL column gives null, and Uri.parse
        // rejects null. A missing path therefore yields a null Uri.
        int type = cursor.getType(colIndx);
        if(type != Cursor.FIELD_TYPE_NULL) {
            String pathString = cursor.getString(colIndx);
            path = Uri.parse(pathString);
        }
        return path;
    }
}
