package com.renreria.mate.listener;

import java.util.Set;

/**
 * Receives the ids of the local notes that the cloud already holds.
 */
public interface SyncNotesListener {
    void onResponse(Set<Long> noteIds);
}
