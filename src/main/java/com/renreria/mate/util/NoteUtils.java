/*
 * Static helpers that order integer positions, notes and sections, and test whether a note
 * contains any stroke.
 */
package com.renreria.mate.util;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.Section;

import java.util.Comparator;

public class NoteUtils {

    public static Comparator<Integer> getDescendingPositionComperator() {
        // Reverses natural order, so positions [1, 3, 2] sort to [3, 2, 1].
        return (o1, o2) -> o2.compareTo(o1);
    }

    public static Comparator<Note> getNotesComparator() {
        return (firstNote, secondNote) -> {
            Long firstNoteCreationDate = firstNote.getCreationDate();
            Long secondNoteCreationDate = secondNote.getCreationDate();
            // Sorts in ascending creation date, oldest first. A null date on either note throws
            // NullPointerException during unboxing or comparison.
            return firstNoteCreationDate.compareTo(secondNoteCreationDate);
        };
    }

    public static Comparator<Section> getSectionsComparator() {
        return (o1, o2) -> {
            Long firstNoteCreationDate = o1.getCreationDate();
            Long secondNoteCreationDate = o2.getCreationDate();
            return firstNoteCreationDate.compareTo(secondNoteCreationDate);
        };
    }

    public static boolean noteHasStrokes(Note note) {
        boolean hasStrokes = false;
        if (note != null) {
            boolean hasPage;
            // Only a note with exactly one child counts as having a page. Zero or two children
            // give false, even if layers contain strokes.
            if (note.getChildren() != null && note.getChildren().size() == 1) {
                hasPage = true;
            } else {
                hasPage = false;
            }
            if (hasPage && (note.getLayers() != null)) {
                // The loop stops at the first layer with a non-empty stroke list.
                for (Layer layer : note.getLayers()) {
                    if (layer.getStrokes() != null && !layer.getStrokes().isEmpty()) {
                        hasStrokes = true;
                        break;
                    }
                }
            }
        }
        return hasStrokes;
    }
}
