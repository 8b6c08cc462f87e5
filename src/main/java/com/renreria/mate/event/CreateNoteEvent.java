/*
 * Carries a note's raw ink bytes along with its timestamp, orientation, sync id and update flag,
 * for VectorDataHandler to save. It either wraps an existing Note or gives the data needed to
 * build one.
 */
package com.renreria.mate.event;

import com.renreria.mate.persistence.Note;

public class CreateNoteEvent {
    
    private Note note;
    public byte[] data;
    public long timestamp;
    public int orientation;
    public int syncId;
    /**
     * No constructor sets this flag, so it stays false unless assigned directly.
     */
    public boolean isUpdate;
    
    /**
     * Timestamp, orientation and sync id stay 0 here, so a sync id of 0 rather than -1 leads the
     * handler to store the note as synced.
     */
    public CreateNoteEvent(Note note, byte[] data){
        this.note = note;
        this.data = data;
    }

    public CreateNoteEvent(byte[] data, long timestamp, int orientation,int syncId) {
        this.data = data;
        this.timestamp = timestamp;
        this.orientation = orientation;
        this.syncId = syncId;
    }
    
    public CreateNoteEvent(Note note,byte[] data, long timestamp, int orientation,int syncId) {
        this.note = note;
        this.data = data;
        this.timestamp = timestamp;
        this.orientation = orientation;
        this.syncId = syncId;
    }
    
    /**
     * Defaults the sync id to -1, which the handler treats as not synced.
     */
    public CreateNoteEvent( byte[] data, long timestamp, int orientation) {
        this(data,timestamp,orientation,-1);
    }
    
    /**
     * With null data the handler writes no vector file or thumbnail and only saves the note.
     */
    public CreateNoteEvent( long timestamp, int orientation) {
        this(null,timestamp,orientation,-1);
    }
    
    public Note getNote(){
        return note;
    }
    
    public int getSyncId() {
        return syncId;
    }    

    public void setSyncId(int syncId) {
        this.syncId = syncId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getOrientation() {
        return orientation;
    }

}
