/*
 * Event holding a list of note ids, seeded with one id by the constructor and grown through setId.
 */
package com.renreria.mate.event;

import java.util.ArrayList;
import java.util.List;

public class RefreshNotesEvent {

  private List<String> refreshNotesId;

  public RefreshNotesEvent(final String id) {
    refreshNotesId = new ArrayList<>();
    refreshNotesId.add(id);
  }

  /**
   * Appends rather than replaces, despite the name, and duplicate ids are kept.
   */
  public void setId(final String id) {
    refreshNotesId.add(id);
  }

  /**
   * Returns the internal list itself, so callers' changes show in the event.
   */
  public List<String> getRefreshNotes() {
    return refreshNotesId;
  }
}
