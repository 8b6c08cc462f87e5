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
}
