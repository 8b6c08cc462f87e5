/*
 * Owns the local notes database and one background thread for work on it. The synchronous save
 * inserts or updates a row, and the listener form queues the same save on that thread. migrateData
 * queues a Transaction that walks every local note and uploads, through DatabaseManager, those not
 * listed as already in the cloud, waiting for each upload. It then deletes each processed note's
 * files and row and finally posts a sticky MigrationCompletedEvent. The database is opened when
 * the instance is built and stays open until dispose, which also stops the thread.
 */
package com.renreria.mate.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.MigrationCompletedEvent;
import com.renreria.mate.model.StrokeSerializer;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SQLPersistenceManager implements DataPersistenceManager {

    private static final boolean DEBUG = false;

    /**
     * Passing version 2 to the helper makes a database at version 1 run onUpgrade, which adds the
     * page-size columns.
     */
    static final int DATABASE_VERSION = 2;
    static final int DB_VERSION_1_5 = 2;
    static final int DB_VERSION_LAUNCH = 1;
    private static final String DATABASE_NAME = "notes.db";
    private static final String TAG = "persistence";
    private static final Object locker = new Object();


    /**
     * volatile makes double-checked locking in getInstance work, so threads that skip the lock
     * still see a finished object.
     */
    private static volatile SQLPersistenceManager instance;

    private final SQLiteOpenHelper openHelper;
    private final ExecutorService persistenceExecutorService;

    private SQLiteDatabase database;
    private final PathResolver pathResolver;

    private final DatabaseManager databaseManager;

    /**
     * The flag is never reset, so migrateData queues at most one migration per instance.
     */
    private boolean migrationInProgress;


    public static SQLPersistenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SQLPersistenceManager.class) {
                if (instance == null) {
                    instance = new SQLPersistenceManager(context);
                }
            }
        }
        return instance;
    }

    public void migrateData(Set<Long> notesOnCloud) {
        if (!migrationInProgress) {
            migrationInProgress = true;
            Transaction loadNoteTransaction = new Transaction(database, pathResolver, databaseManager, notesOnCloud);
            // The single-thread executor runs this after any saves already queued and before any
            // queued later, so migration and listener saves never overlap.
            persistenceExecutorService.submit(loadNoteTransaction);
        }
    }

    private SQLPersistenceManager(Context context) {
        pathResolver = PathResolver.getInstance(context);
        persistenceExecutorService = Executors.newSingleThreadExecutor();
        databaseManager = DatabaseManager.getInstance(context);
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                NoteTableAdapter.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                NoteTableAdapter.onUpgrade(db, oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                NoteTableAdapter.onDowngrade(db, oldVersion, newVersion);
            }
        };

        // Opening here runs onCreate or onUpgrade at once, on the thread that first calls
        // getInstance, rather than on the first save.
        getDatabase();
    }


    private SQLiteDatabase getDatabase() {
        // The handle is cached. After dispose sets it to null, the next call reopens the database
        // through the helper.
        if (database == null) {
            database = openHelper.getWritableDatabase();

        }
        return database;
    }

    @Override
    public boolean save(com.renreria.mate.persistence.Note note) {
        ContentValues values = NoteTableAdapter.getContentValues(note);
        // NO_ID marks a note that has never been inserted. insert returns -1 on failure, and the
        // note's id is then left unchanged.
        if (note.getId() == NO_ID) {
            long id = getDatabase().insert(NoteTableAdapter.TABLE_NAME, null, values);
            if (id != -1) {
                note.setId(id);
            }
            return id != -1;
        }
        // Success means exactly one row changed; an id with no matching row gives 0 and returns
        // false.
        return getDatabase().update(NoteTableAdapter.TABLE_NAME, values, NoteTableAdapter.KEY_ID + " = ?",
                new String[]{Long.toString(note.getId())}) == 1;
    }

    /**
     * Runs on the single background thread that the migration also uses, so saves keep their
     * order.
     */
    @Override
    public void save(final com.renreria.mate.persistence.Note note,
                     final DatabaseTransactionListener<com.renreria.mate.persistence.Note> listener) {
        // The listener gets the same note, with its id set if an insert succeeded, plus the save
        // result. It is called on the background thread.
        persistenceExecutorService.submit(() -> listener.onTransactionCompleted(note, save(note)));
    }

    public void dispose() {
        // The null check makes a second call do nothing. shutdown() lets queued tasks finish, but
        // later submit calls throw RejectedExecutionException.
        if (database != null) {
            database.close();
            database = null;
            openHelper.close();
            persistenceExecutorService.shutdown();
        }
    }

    /**
     * One pass over the local table, run on the executor thread. Notes whose id is in notesOnCloud
     * are deleted locally without being uploaded.
     */
    private static class Transaction implements Runnable {

        private SQLiteDatabase database;
        private final PathResolver pathResolver;
        private final Set<Long> notesOnCloud;
        private final DatabaseManager databaseManager;

        private Transaction(SQLiteDatabase database, PathResolver pathResolver, DatabaseManager databaseManager,
                            Set<Long> notesOnCloud) {
            this.database = database;
            this.pathResolver = pathResolver;
            this.databaseManager = databaseManager;
            this.notesOnCloud = notesOnCloud;
        }

        @Override
        public final void run() {
            transaction();
        }

        private void transaction() {

            // Ordered by creation date, with the order start index breaking ties, so uploads
            // follow creation order.
            Cursor cursor = database.query(NoteTableAdapter.TABLE_NAME, null, null, null, null, null,
                    NoteTableAdapter.KEY_CREATION_DATE + ", " + NoteTableAdapter.KEY_ORDER_START_INDEX);
            int numberOfNotes = cursor.getCount();
            int currentNote = 0;

            while (cursor.moveToNext()) {
                currentNote++;

                try {
                    int noteId = NoteTableAdapter.getNoteId(cursor);
                    // The cast is needed because the set holds Long values; an Integer key never
                    // equals a Long, so without the cast every note would be uploaded.
                    if (!notesOnCloud.contains((long) noteId)) {
                        Note note = NoteTableAdapter.loadNote(cursor);
                        addMissingNoteInfo(note, cursor);
                        saveNoteToCloud(note);
                    }
                    // Files and row are removed only after the upload returns. Any exception,
                    // including a failed cloud save, skips both steps so that note stays local,
                    // and the loop moves on to the next note.
                    deleteLocalFiles(cursor);
                    deleteFromDatabase(noteId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Posted even when some notes failed, since each failure is only printed. It is
            // sticky, so subscribers that register later still receive it.
            MigrationCompletedEvent event = new MigrationCompletedEvent(true);
            EventBusProvider.getAppEventBus().postSticky(event);
            cursor.close();
        }

        private void addMissingNoteInfo(Note note, Cursor cursor) {
            Uri vecGraphicsUri = NoteTableAdapter.getUriFromDB(cursor, NoteTableAdapter.KEY_VECTORS_URI);
            StrokeSerializer strokeSerializer = new StrokeSerializer();
            Layer newLayer = new Layer(note);
            // Strokes are read from the vectors file, not the table: they are deserialized from
            // the resolved absolute location into a new layer belonging to the note.
            List<Stroke> loadedStrokes = strokeSerializer.deserialize(pathResolver.getAbsoluteUri(vecGraphicsUri), newLayer);
            newLayer.addStrokes(loadedStrokes);
            note.addLayer(newLayer);
        }

        // Blocks until the cloud save has reported completion. The note is new to the library.
        private void saveNoteToCloud(Note note) {
            // The listener shares the class-wide lock, so its notify wakes this wait.
            SyncListener<Note> saveListener = new SyncListener<Note>(locker);
            // addNote is called while holding the lock. A callback from another thread blocks
            // until wait releases the lock. A callback on this same thread re-enters the lock and
            // sets finished before the loop. Either way, completion is never missed.
            synchronized (locker) {
                databaseManager.addNote(note, saveListener);
                // Looping on the flag covers spurious wakeups. An interrupt is printed and the
                // wait resumes, so the thread keeps blocking until the callback arrives.
                while (!saveListener.isFinished()) {
                    try {
                        locker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!saveListener.isSucceeded()) {
                    // Thrown so that transaction() keeps this note's files and row.
                    throw new IllegalStateException("Cloud save of note did not succeed");
                }
            }
        }

        private void deleteFromDatabase(int noteId) {
            // noteId is an int, so the clause holds only digits and matches at most the one row
            // just processed.
            String deleteClause = NoteTableAdapter.KEY_ID + " IN ( " + noteId + ")";
            database.delete(NoteTableAdapter.TABLE_NAME, deleteClause, null);
        }

        private void deleteLocalFiles(Cursor cursor) {
            // Checks the row's three URI columns in turn; each existing regular file is deleted,
            // while directories and missing files are left alone.
            Uri uri = NoteTableAdapter.getUriFromDB(cursor, NoteTableAdapter.KEY_VECTORS_URI);
            File file = pathResolver.getFile(uri);
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }

            uri = NoteTableAdapter.getUriFromDB(cursor, NoteTableAdapter.KEY_RASTER_URI);
            file = pathResolver.getFile(uri);
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }

            uri = NoteTableAdapter.getUriFromDB(cursor, NoteTableAdapter.KEY_THUMB_URI);
            file = pathResolver.getFile(uri);
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }
        }


        /**
         * Turns the asynchronous cloud callback into flags that saveNoteToCloud checks. The flags
         * are written under the shared lock and read under it too.
         */
        private static class SyncListener<T> implements CloudTransactionListener<T> {
            private boolean finished = false;
            private boolean succeeded = false;
            private final Object locker;
            private T result;

            private SyncListener(Object locker) {
                this.locker = locker;
            }

            @Override
            public void onTransactionCompleted(T operationResult, boolean success) {
                synchronized (locker) {
                    finished = true;
                    succeeded = success;
                    if (success) {
                        // The result is kept only on success; on failure it stays null.
                        this.result = operationResult;
                    }
                    // finished is set before notifying, so the woken thread's loop test sees true
                    // and exits.
                    locker.notify();
                }
            }

            public boolean isFinished() {
                return finished;
            }

            public boolean isSucceeded() {
                return succeeded;
            }

            public T getResult() {
                return result;
            }
        }

    }

}
