/*
 * Event carrying a map keyed by cloud id with a Boolean per entry, plus a list of cloud ids for
 * deleted documents; both are stored by reference.
 */
package com.renreria.mate.event.cloud;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudUpdatedNotesEvent {

    HashMap<Integer, Boolean> cloudIds;
    List<Integer> deletedDocumentsCloudIds;

    public CloudUpdatedNotesEvent(HashMap<Integer, Boolean> cloudIds, List<Integer> deletedDocumentsCloudIds) {
       this.cloudIds = cloudIds;
        this.deletedDocumentsCloudIds = deletedDocumentsCloudIds;
    }

    /**
     * Returns the map's live key view, so removing a key from this set also removes it from
     * cloudIds; throws NullPointerException if the map was null.
     */
    public Set<Integer> getCloudIds() {
        return cloudIds.keySet();
    }

    public Map<Integer, Boolean> getCloudIdsMap() {
        return cloudIds;
    }

    public List<Integer> getDeletedDocumentsCloudIds() {
        return deletedDocumentsCloudIds;
    }
}
