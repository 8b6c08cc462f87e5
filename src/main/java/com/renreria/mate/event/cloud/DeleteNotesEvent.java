/*
 * Event wrapping a list of adapter positions, stored and returned as the same reference.
 */
package com.renreria.mate.event.cloud;

import java.util.List;

public class DeleteNotesEvent {

    List<Integer> adapterPositions;

    public DeleteNotesEvent(List<Integer> adapterPositions) {
        this.adapterPositions = adapterPositions;
    }

    public List<Integer> getAdapterPositions() {
        return adapterPositions;
    }
}
