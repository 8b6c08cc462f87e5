/*
 * Immutable completion event with a note count, and isLastNote is always true from the one
 * constructor.
 */
package com.renreria.mate.event;

public class SparkNoteTransferCompletedEvent {
  public final boolean isLastNote;
  public final int noteCount;

  public SparkNoteTransferCompletedEvent(final int noteCount) {
    this.isLastNote = true;
    this.noteCount = noteCount;
  }
}
