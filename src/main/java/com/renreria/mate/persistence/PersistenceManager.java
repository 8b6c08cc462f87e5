/*
 * Forwards every save to the SQLite-backed store and gives callers one lazily built, process-wide
 * entry point.
 */
package com.renreria.mate.persistence;

import android.content.Context;

public class PersistenceManager implements DataPersistenceManager {

    private static PersistenceManager instance;

    /** The notes database that keeps the notes. */
    private final DataPersistenceManager store;

    /**
     * synchronized ensures the first build happens once even when several threads call at the same
     * time.
     */
    public static synchronized PersistenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PersistenceManager(SQLPersistenceManager.getInstance(context));
        }
        return instance;
    }

    private PersistenceManager(DataPersistenceManager store) {
        this.store = store;
    }

    @Override
    public boolean save(Note note) {
        return store.save(note);
    }

    @Override
    public void save(Note note, DatabaseTransactionListener<Note> listener) {
        store.save(note, listener);
    }
}
