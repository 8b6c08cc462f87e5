/*
 * Static access point that returns the DataPersistenceManager supplied by
 * PersistenceManager.getInstance for a context.
 */
package com.renreria.mate.persistence;

import android.content.Context;

public abstract class Persistence {

    public static DataPersistenceManager getManager(Context context) {
        return PersistenceManager.getInstance(context);
    }
}
