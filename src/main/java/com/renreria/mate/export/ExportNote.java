package com.renreria.mate.export;

import com.renreria.mate.cloud.manager.Note;

/**
 * A note picked for export and the file name (without extension) it is exported under.
 */
public class ExportNote {
    private final Note note;
    private final String fileName;

    public ExportNote(Note note, String fileName) {
        this.note = note;
        this.fileName = fileName;
    }

    public Note getNote() {
        return note;
    }

    public String getFileName() {
        return fileName;
    }
}
