/*
 * Immutable progress report giving a page number out of a page count, with a real page timestamp
 * only from the three-argument constructor.
 */
package com.renreria.mate.event;

public class SparkNoteTransferProgressEvent {
  public final long pageTimestamp;
  public final int currentPageNumber;
  public final int pageCount;

  // constructor for note info transfer
  public SparkNoteTransferProgressEvent(int currentPageNumber, int pageCount) {
    this.currentPageNumber = currentPageNumber;
    this.pageCount = pageCount;
    // -1 marks an event without a page timestamp, and isNoteTransferred checks for exactly this
    // value.
    this.pageTimestamp = -1L;
  }

  // constructor for page info transfer
  public SparkNoteTransferProgressEvent(long pageTimestamp, int currentPageNumber, int pageCount) {
    this.currentPageNumber = currentPageNumber;
    this.pageCount = pageCount;
    this.pageTimestamp = pageTimestamp;
  }

  public boolean isNoteTransferred() {
    return pageTimestamp != -1L;
  }

  @Override
  public String toString() {
    // For example, timestamp 5 and page 2 of 3 append " {5 / num: 2 / cnt: 3}" to the default
    // object string.
    return super.toString() + " {" + pageTimestamp + " / num: " + currentPageNumber + " / cnt: " + pageCount + "}";
  }
}
