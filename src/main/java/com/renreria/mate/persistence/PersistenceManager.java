package com.renreria.mate.persistence;

import android.content.Context;

/**
 * Implements DataPersistenceManager and adds no members of its own.
 */
public class PersistenceManager implements DataPersistenceManager {

    private static PersistenceManager instance;

    public static synchronized PersistenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PersistenceManager();
        }
        return instance;
    }
}
