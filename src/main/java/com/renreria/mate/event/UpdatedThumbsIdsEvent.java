package com.renreria.mate.event;

import java.util.List;

/**
 * Event wrapping the IDs of the notes whose thumbnails have been recently changed.
 * 
 */
public class UpdatedThumbsIdsEvent {

    public List<Long> updatedNotesIds;

    /**
     * The id list is public and is stored by reference, not copied.
     */
    public UpdatedThumbsIdsEvent( List<Long> updatedNotesIds ) {
        this.updatedNotesIds = updatedNotesIds;
    }

    public List<Long> getUpdatedNotesIds() {
        return updatedNotesIds;
    }
}
