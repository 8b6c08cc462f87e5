/*
 * Wraps a sorted list of LibraryNote entries that also holds section slots, and converts between a
 * note position, which counts only notes, and a library index, which also counts one slot per
 * section. A section's offset is its position in the section list plus one, so notes in the first
 * section sit one slot later. The RecyclerView adapter and any bound PagerAdapter both go through
 * the single shared callback.
 */
package com.renreria.mate.adapter;

import android.os.Handler;
import androidx.viewpager.widget.PagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.model.Section;
import com.renreria.mate.util.LibraryUtils;

import java.util.ArrayList;
import java.util.List;

public class NotesCollectionBak {
    private Handler diffHandler = new Handler();
    private SortedLibraryList items;
    private SortedLibraryCallback sortedLibraryCallback;

    /**
     * The same callback instance is later used to bind and unbind a pager adapter, so it must be
     * kept in a field.
     */
    public NotesCollectionBak(RecyclerView.Adapter adapter) {
        sortedLibraryCallback = new SortedLibraryCallback(adapter);
        items = new SortedLibraryList(LibraryNote.class, sortedLibraryCallback);
    }

    public LibraryNote getNoteByLibraryIndex(int libraryIndex) {
        return items.get(libraryIndex);
    }

    public void swapItems(List<com.renreria.mate.cloud.manager.Note> notes) {
        SortedLibraryList sortedLibraryList = new SortedLibraryList(LibraryNote.class, new SortedLibraryCallback(null));
        sortedLibraryList.addNotes(notes);

        diffHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Finds the library index by fixed-point search: it guesses the first section's offset, then
     * reads the section at the guess and moves forward until the offset stops growing. For
     * example, with index 3 the guess is 4; if slot 4 is in the second section, the offset is 2,
     * so it moves to 5; slot 5 gives offset 2 again, so it stops there.
     */
    public com.renreria.mate.cloud.manager.Note getNote(int index) {
        int libraryIndex = index + 1;
        Section section = items.get(libraryIndex).getSection();
        int sectionIndex = items.getSections().indexOf(section) + 1;
        while (index + sectionIndex > libraryIndex) {
            libraryIndex = index + sectionIndex;
            section = items.get(libraryIndex).getSection();
            sectionIndex = items.getSections().indexOf(section) + 1;
        }
        return getNoteByLibraryIndex(libraryIndex).getNote();
    }

    /**
     * The inverse of getNote: a note in the second section at library index 5 has offset 2, so its
     * position is 3.
     */
    public int getPosition(int libraryIndex) {
        Section section = items.get(libraryIndex).getSection();
        int sectionIndex = items.getSections().indexOf(section) + 1;
        return libraryIndex - sectionIndex;
    }

    /**
     * Each getNote call repeats the section search from the start.
     */
    public List<com.renreria.mate.cloud.manager.Note> getNotes() {
        List<com.renreria.mate.cloud.manager.Note> notes = new ArrayList<>(getNotesCount());
        for (int i = 0; i < getNotesCount(); ++i) {
            notes.add(getNote(i));
        }
        return notes;
    }

    public int size() {
        return items.size();
    }

    public int getNotesCount() {
        return items.getNotesCount();
    }

    public void add(LibraryNote noteByLibraryIndex) {
        items.add(noteByLibraryIndex);
    }

    public void addNote(com.renreria.mate.cloud.manager.Note note) {
        LibraryNote note1 = new LibraryNote(note, false);
        items.add(note1);
    }

    public void addNotes(List<com.renreria.mate.cloud.manager.Note> notes) {
        items.addNotes(notes);
    }

    public LibraryNote removeItemAt(int libraryIndex) {
        return items.removeItemAt(libraryIndex);
    }

    public void split(int position, com.renreria.mate.cloud.manager.Note note1, com.renreria.mate.cloud.manager.Note note2) {
        items.split(position, note1, note2);
    }

    public void bindPagerAdapter(PagerAdapter adapter) {
        sortedLibraryCallback.bindPagerAdapter(adapter);
    }

    public void unbindPagerAdapter() {
        sortedLibraryCallback.unbindPagerAdapter();
    }

    public void clear() {
        items.clear();
    }

    /**
     * Computes the section from the note itself rather than from the list, so it works for a note
     * that is no longer stored; if that section is not listed, indexOf gives -1 and the offset is
     * 0.
     */
    public int getLibraryIndex(com.renreria.mate.cloud.manager.Note deletedNote, int position) {
        LibraryNote libraryNote = new LibraryNote(deletedNote, false);
        Section section = LibraryUtils.getSection(libraryNote);
        int sectionIndex = items.getSections().indexOf(section) + 1;
        return position + sectionIndex;
    }

}
