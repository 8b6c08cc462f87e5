package com.renreria.mate.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.cloud.models.Tag;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.LibraryNote;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes a screen shows, in library order, optionally narrowed to one tag. A position counts
 * the shown notes; the library index counts all of them. Bound adapters are told of changes on the
 * main thread.
 */
public class NotesCollection {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RecyclerView.Adapter adapter;
    private final String groupId;
    private PagerAdapter pagerAdapter;
    private List<LibraryNote> items = new ArrayList<>();
    private List<LibraryNote> shown = items;
    private Tag filterTag;

    public NotesCollection(RecyclerView.Adapter adapter) {
        this(adapter, null);
    }

    public NotesCollection(RecyclerView.Adapter adapter, String groupId) {
        this.adapter = adapter;
        this.groupId = groupId;
    }

    public synchronized void setNotes(List<Note> notes) {
        items = new ArrayList<>(notes.size());
        for (Note note : notes) {
            items.add(new LibraryNote(note, false));
        }
        applyFilter();
    }

    public synchronized List<LibraryNote> getNotes() {
        return new ArrayList<>(shown);
    }

    /** Every note of the collection, shown or not. */
    public synchronized List<LibraryNote> getAllNotes() {
        return new ArrayList<>(items);
    }

    public synchronized int size() {
        return shown.size();
    }

    public synchronized Note getNote(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position).getNote() : null;
    }

    /**
     * The position of the note at the library index, or null when it is not shown.
     */
    public synchronized Integer getPosition(int libraryIndex) {
        if (libraryIndex < 0 || libraryIndex >= items.size()) return null;
        int position = shown.indexOf(items.get(libraryIndex));
        return position < 0 ? null : position;
    }

    public synchronized int getLibraryIndex(int position) {
        return items.indexOf(shown.get(position));
    }

    /**
     * Adds the note at the end, on the main thread, where a bound grid is told of the one inserted
     * item at once.
     */
    public void add(Note note) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> add(note));
            return;
        }
        LibraryNote item = new LibraryNote(note, false);
        int position;
        synchronized (this) {
            items.add(item);
            setShown();
            position = shown.indexOf(item);
        }
        if (adapter != null && position >= 0) adapter.notifyItemInserted(position);
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the two notes in the place of the note, in library order.
     */
    public void split(Note note, Note first, Note second) {
        change(() -> {
            int index = indexOf(note);
            if (index < 0) return;
            items.remove(index);
            items.add(index, new LibraryNote(first, false));
            items.add(index + 1, new LibraryNote(second, false));
        });
    }

    public synchronized void replace(int position, Note note) {
        LibraryNote old = shown.get(position);
        LibraryNote item = new LibraryNote(note, false);
        items.set(items.indexOf(old), item);
        applyFilter();
    }

    /**
     * Removes the shown note at the position; on the main thread a bound grid is told of the one
     * removed item at once.
     */
    public LibraryNote removeItemAt(int position) {
        LibraryNote item;
        synchronized (this) {
            item = shown.get(position);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                items.remove(item);
                setShown();
            }
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            change(() -> items.remove(item));
        } else {
            if (adapter != null) adapter.notifyItemRemoved(position);
            if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        }
        return item;
    }

    public synchronized int findNoteIndexById(String identifier) {
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getNote().getIdentifier().equals(identifier)) return i;
        }
        return -1;
    }

    public synchronized int findNoteIndex(LibraryNote note) {
        return shown.indexOf(note);
    }

    public synchronized LibraryNote findNoteByNimbusId(String nimbusId) {
        for (LibraryNote item : items) {
            if (nimbusId != null && nimbusId.equals(item.getNote().getNimbusId())) return item;
        }
        return null;
    }

    /**
     * Looks through every note of the collection, shown or not.
     */
    public synchronized Note findNoteById(String identifier) {
        for (LibraryNote item : items) {
            if (item.getNote().getIdentifier().equals(identifier)) return item.getNote();
        }
        return null;
    }

    /**
     * The note's library index, or -1.
     */
    public synchronized int indexOf(Note note) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getNote().getIdentifier().equals(note.getIdentifier())) return i;
        }
        return -1;
    }

    public synchronized void filterByTag(String tag) {
        filterTag = tag == null ? null : new Tag(tag);
        applyFilter();
    }

    public synchronized void clearFilter() {
        filterByTag(null);
    }

    public Tag getFilterTag() {
        return filterTag;
    }

    public String getGroupId() {
        return groupId;
    }

    public void bindPagerAdapter(PagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    public void unbindPagerAdapter() {
        pagerAdapter = null;
    }

    /**
     * Tells the bound adapters that the notes changed, at once on the main thread.
     */
    public void update() {
        if (Looper.myLooper() != mainHandler.getLooper()) {
            mainHandler.post(this::update);
            return;
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Changes the notes on the main thread, where the bound adapters read them, so that they count
     * the notes they were told of.
     */
    private void change(Runnable change) {
        if (Looper.myLooper() != mainHandler.getLooper()) {
            mainHandler.post(() -> change(change));
            return;
        }
        synchronized (this) {
            change.run();
            applyFilter();
        }
    }

    private void applyFilter() {
        setShown();
        update();
    }

    private void setShown() {
        if (filterTag == null) {
            shown = items;
        } else {
            shown = new ArrayList<>();
            for (LibraryNote item : items) {
                if (item.getNote().containsTag(filterTag.getName())) shown.add(item);
            }
        }
    }
}
