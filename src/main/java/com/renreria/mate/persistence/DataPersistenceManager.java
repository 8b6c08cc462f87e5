package com.renreria.mate.persistence;

public interface DataPersistenceManager {

    /**
     * Shared -1 sentinel for "no id", inherited by every implementer.
     */
    int NO_ID = -1;
}
