package com.renreria.mate.persistence;

public interface DataPersistenceManager {

    /**
     * Shared -1 sentinel for "no id", inherited by every implementer.
     */
    int NO_ID = -1;

    /**
     * The sync state an older note keeps in its flags column.
     */
    enum SyncStatus {
        SYNCED(0), NOT_SYNCED(1), CONTENT_NOT_GENERATED(2);

        private final int value;

        SyncStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Stores the note: a note without an id as a new one, which then gets its id; false if it
     * can't be stored.
     */
    boolean save(Note note);

    /** Stores the note in the background, then tells the listener whether it was stored. */
    void save(Note note, DatabaseTransactionListener<Note> listener);
}
