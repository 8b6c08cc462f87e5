package com.renreria.mate.persistence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.cloud.models.Group;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.cloud.manager.DocumentFactory;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.LayerFactory;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Page;
import com.renreria.mate.cloud.manager.PageFactory;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.manager.StrokeFactory;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.TagRemovedEvent;
import com.renreria.mate.event.TagUpdatedEvent;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.util.NoteUtils;
import com.renreria.mate.util.RasterCacheUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloud.renreria.com.wacomcloud.manager.CloudManager;
import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;
import cloud.renreria.com.wacomcloud.manager.ModelProvider;
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud;
import cloud.renreria.com.wacomcloud.manager.TagsHolder;

/**
 * The app's note store: the library of notes kept by the cloud manager, the collections the
 * screens show, the groups and the tags.
 */
public class DatabaseManager {

    public interface LoadLibraryCallback {
        void onLoadingStarted();

        void onLoadingAbandoned();

        void onLoadingFinished();
    }

    public interface NoteAvailableCallback {
        void onNoteAvailable(Note note);
    }

    private static DatabaseManager instance;

    private final Context context;
    private final CloudManager cloudManager;
    private final GroupsManager groupsManager;
    private NotesCollection notesCollection = new NotesCollection(null);
    private NotesCollection groupCollection;
    private NoteAvailableCallback noteAvailableCallback;

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The library is loaded before the manager is handed out.
     */
    private DatabaseManager(Context context) {
        this.context = context;
        cloudManager = RenreriaCloud.getCloudManager(context, false);
        cloudManager.setModelProvider(new NoteModelProvider());
        groupsManager = new GroupsManager(cloudManager.getGroupsHolder());
        Object locker = new Object();
        SyncListener<List<Note>> listener = new SyncListener<>(locker);
        synchronized (locker) {
            cloudManager.loadLibrary(listener);
            while (!listener.isFinished()) {
                try {
                    locker.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (listener.getResult() != null) notesCollection.setNotes(byDate(listener.getResult()));
    }

    public NotesCollection getNotesCollection() {
        return notesCollection;
    }

    public NotesCollection getGroupCollection() {
        return groupCollection;
    }

    /**
     * The open group's notes while a group is open, else the library.
     */
    public NotesCollection getCurrentCollection() {
        return groupCollection != null ? groupCollection : notesCollection;
    }

    /**
     * A library collection that tells the adapter of changes, holding all the loaded notes (a tag
     * filter of the one before is not kept).
     */
    public void createNotesCollection(RecyclerView.Adapter adapter) {
        NotesCollection collection = new NotesCollection(adapter);
        List<Note> notes = new ArrayList<>();
        for (LibraryNote item : notesCollection.getAllNotes()) notes.add(item.getNote());
        collection.setNotes(notes);
        notesCollection = collection;
    }

    public boolean hasNotes() {
        return notesCollection.size() > 0;
    }

    public boolean hasNotesInGroup() {
        return groupCollection != null && groupCollection.size() > 0;
    }

    /** Notes added to the library whose store has not finished yet. */
    private final java.util.Set<String> storing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public Note findNoteById(String identifier) {
        return notesCollection.findNoteById(identifier);
    }

    /**
     * Loads the note's layers with their strokes.
     */
    public Note loadFullNote(Note note) {
        // A note still being stored has its pages in memory only; loading would drop them.
        if (storing.contains(note.getIdentifier())) return note;
        cloudManager.loadFullDocument(note);
        for (Layer layer : note.getLayers()) {
            for (Stroke stroke : layer.getStrokes()) {
                StrokeBuilder.deserialize(stroke);
            }
        }
        return note;
    }

    public List<Stroke> getStrokes(Note note) {
        List<Stroke> strokes = cloudManager.getStrokes(note);
        if (strokes == null) return new ArrayList<>();
        for (Stroke stroke : strokes) {
            StrokeBuilder.deserialize(stroke);
        }
        return strokes;
    }

    /**
     * Appends the note to the library and stores it with its pages, layers and strokes.
     */
    public void addNote(final Note note, final CloudTransactionListener<Note> listener) {
        storing.add(note.getIdentifier());
        // Off the main thread the note joins the collection the library shows when the post runs,
        // which may be a newer one than now (a library opening meanwhile).
        if (Looper.myLooper() == Looper.getMainLooper()) notesCollection.add(note);
        else new Handler(Looper.getMainLooper()).post(() -> notesCollection.add(note));
        cloudManager.add(note, changed((result, success) -> {
            storing.remove(note.getIdentifier());
            if (listener != null) listener.onTransactionCompleted(result, success);
            NoteAvailableCallback callback = noteAvailableCallback;
            if (success && callback != null) callback.onNoteAvailable(result);
        }));
    }

    /**
     * Stores the note, its loaded pages, layers and strokes included.
     */
    public void saveNote(final Note note, final CloudTransactionListener<Note> listener) {
        cloudManager.save(note, changed((result, success) -> {
            if (success) {
                // The screens show the stored note again.
                notesCollection.update();
                if (groupCollection != null) groupCollection.update();
            }
            if (listener != null) listener.onTransactionCompleted(note, success);
        }));
    }

    /**
     * Stores the note shown at the position of the current collection.
     */
    public void saveNote(Note note, int position) {
        // The note may have turned or changed: its thumbnail is drawn again.
        RasterCacheUtils.invalidateThumbs(context, note.getIdentifier());
        getCurrentCollection().replace(position, note);
        saveNote(note, null);
    }

    /**
     * The callers count positions as the sectioned library did (one below the note's index); this
     * library has no section rows, so the note's own place in the collection is used when it is there.
     */
    public void saveNoteInkToTextCache(Note note, int position) {
        int index = getCurrentCollection().findNoteIndexById(note.getIdentifier());
        saveNote(note, index >= 0 ? index : position);
    }

    public void updateNoteDefaultLanguage(String language) {
        List<Note> notes = new ArrayList<>();
        for (int i = 0; i < notesCollection.size(); i++) {
            Note note = notesCollection.getNote(i);
            note.setLanguage(language);
            notes.add(note);
        }
        cloudManager.save(notes, changed(null));
    }

    /**
     * Gives the note the tags it has now and not before, takes away the ones it had before and not
     * now, and stores it. New tags join the tag list.
     */
    public void updateNoteTags(Note note, List<String> currentTags, List<String> previousTags,
                               CloudTransactionListener<List<Note>> listener) {
        for (String tag : previousTags) {
            if (!currentTags.contains(tag)) note.removeTag(tag);
        }
        for (String tag : currentTags) {
            if (!previousTags.contains(tag)) {
                note.addTag(tag);
                getTagsHolder().addTag(tag);
            }
        }
        note.updateLastModifiedDate();
        cloudManager.save(note, changed(listener));
    }

    public void applyTagToNotes(String tag, List<Integer> positions, CloudTransactionListener<List<Note>> listener) {
        List<Note> notes = getNotes(positions);
        for (Note note : notes) {
            note.addTag(tag);
            note.updateLastModifiedDate();
        }
        getTagsHolder().addTag(tag);
        cloudManager.save(notes, changed(listener));
    }

    public void deleteTagFromNotes(String tag, List<Integer> positions, CloudTransactionListener<List<Note>> listener) {
        List<Note> notes = getNotes(positions);
        for (Note note : notes) {
            note.removeTag(tag);
            note.updateLastModifiedDate();
        }
        cloudManager.save(notes, changed(listener));
    }

    /**
     * Renames the tag in the tag list and on every note of the library that carries it.
     */
    public void renameTag(String oldTag, String newTag, CloudTransactionListener<List<Note>> listener) {
        List<Note> notes = getNotesWithTag(oldTag);
        TagUpdatedEvent event = null;
        for (Note note : notes) {
            note.removeTag(oldTag);
            note.addTag(newTag);
            note.updateLastModifiedDate();
            if (event == null) event = new TagUpdatedEvent(note); else event.update(note);
        }
        getTagsHolder().updateTag(oldTag, newTag);
        if (event != null) EventBusProvider.getAppEventBus().postSticky(event);
        notesCollection.update();
        cloudManager.save(notes, changed(listener));
    }

    /**
     * Takes the tag out of the tag list and off every note of the library that carries it.
     */
    public void deleteTag(String tag, CloudTransactionListener<List<Note>> listener) {
        List<Note> notes = getNotesWithTag(tag);
        TagRemovedEvent event = null;
        for (Note note : notes) {
            note.removeTag(tag);
            note.updateLastModifiedDate();
            if (event == null) event = new TagRemovedEvent(note); else event.update(note);
        }
        getTagsHolder().removeTag(tag);
        if (event != null) EventBusProvider.getAppEventBus().postSticky(event);
        notesCollection.update();
        cloudManager.save(notes, changed(listener));
    }

    private List<Note> getNotesWithTag(String tag) {
        List<Note> notes = new ArrayList<>();
        for (LibraryNote item : notesCollection.getAllNotes()) {
            if (item.getNote().containsTag(tag)) notes.add(item.getNote());
        }
        return notes;
    }

    /**
     * Turns the notes at the positions a quarter turn clockwise and stores them.
     */
    public void rotateItems(List<Integer> positions, CloudTransactionListener<List<Note>> listener) {
        List<Note> notes = getNotes(positions);
        for (Note note : notes) {
            note.setOrientation((note.getOrientation() + 1) % 4);
            note.updateLastModifiedDate();
            RasterCacheUtils.invalidateThumbs(context, note.getIdentifier());
        }
        notesCollection.update();
        if (groupCollection != null) groupCollection.update();
        cloudManager.save(notes, changed(listener));
    }

    /**
     * Deletes the notes at the positions of the current collection (the library or the open group).
     */
    public void removeNotes(List<Integer> positions, CloudTransactionListener<List<Note>> listener) {
        List<Note> notes = getNotes(positions);
        for (Note note : notes) {
            notesCollection.removeItemAt(notesCollection.findNoteIndexById(note.getIdentifier()));
            if (groupCollection != null && groupCollection.findNoteIndexById(note.getIdentifier()) >= 0) {
                groupCollection.removeItemAt(groupCollection.findNoteIndexById(note.getIdentifier()));
            }
        }
        cloudManager.delete(notes, changed(listener));
    }

    /**
     * Deletes the note shown at the position of the current collection.
     */
    public void removeNoteForPosition(int position) {
        Note note = getCurrentCollection().getNote(position);
        if (groupCollection != null) groupCollection.removeItemAt(position);
        int index = notesCollection.findNoteIndexById(note.getIdentifier());
        if (index >= 0) notesCollection.removeItemAt(index);
        cloudManager.delete(note, changed(null));
    }

    /**
     * Shows the group's notes: until closeGroup the current collection is the group's, told to the
     * adapter.
     */
    public void openGroup(String groupId, RecyclerView.Adapter adapter) {
        Group group = groupsManager.findGroupById(groupId);
        if (group != null) {
            groupCollection = new NotesCollection(adapter, groupId);
            updateGroup(group);
        }
    }

    public void closeGroup() {
        groupCollection = null;
        notesCollection.update();
    }

    /**
     * Puts the two notes in the place of the note shown at the position of the current collection,
     * which is deleted, and stores them.
     */
    public void splitNote(int position, Note first, Note second, CloudTransactionListener<Boolean> listener) {
        Note note = getCurrentCollection().getNote(position);
        if (groupCollection != null) groupCollection.removeItemAt(position);
        cloudManager.split(notesCollection.indexOf(note), note, first, second, changed((result, success) -> {
            if (success) {
                notesCollection.split(note, first, second);
            } else if (groupCollection != null) {
                NotesCollection collection = groupCollection;
                Group group = groupsManager.findGroupById(collection.getGroupId());
                if (group != null) updateGroup(group);
                collection.update();
            }
            listener.onTransactionCompleted(result, success);
        }));
    }

    public GroupsManager getGroupsManager() {
        return groupsManager;
    }

    /**
     * Keeps the open group's notes to the ones the group holds.
     */
    public void updateGroup(Group group) {
        NotesCollection collection = groupCollection;
        if (collection != null && group.getId().equals(collection.getGroupId())) {
            List<Note> notes = new ArrayList<>();
            for (String id : group.getDocuments()) {
                Note note = findNoteById(id);
                if (note != null) notes.add(note);
            }
            collection.setNotes(notes);
        }
    }

    public TagsHolder getTagsHolder() {
        return cloudManager.getTagsHolder();
    }

    /**
     * Reads the library again, for example after a sync changed it.
     */
    public void reloadLibrary() {
        reloadLibrary(null);
    }

    /**
     * Reads the library again; on the main thread the notes read join the collection the library
     * shows then (a library opening meanwhile has a newer one), and the work runs.
     */
    public void reloadLibrary(Runnable then) {
        cloudManager.loadLibrary((List<Note> notes, boolean success) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (success && notes != null) notesCollection.setNotes(byDate(notes));
            if (then != null) then.run();
        }));
    }

    /** The library shows its notes by date, oldest first, as the pad's pages arrive. */
    private static List<Note> byDate(List<Note> notes) {
        Collections.sort(notes, NoteUtils.getNotesComparator());
        return notes;
    }

    public void bindNoteAvailableCallback(NoteAvailableCallback callback) {
        noteAvailableCallback = callback;
    }

    public void unbindNoteAvailableCallback() {
        noteAvailableCallback = null;
    }

    /** The listener, and then a sync of the change with the cloud. */
    private <T> CloudTransactionListener<T> changed(CloudTransactionListener<T> listener) {
        return (result, success) -> {
            if (listener != null) listener.onTransactionCompleted(result, success);
            if (success) CloudSyncSchedulerImpl.Companion.getInstance(context).requestSync();
        };
    }

    private List<Note> getNotes(List<Integer> positions) {
        List<Note> notes = new ArrayList<>(positions.size());
        for (int position : positions) {
            notes.add(getCurrentCollection().getNote(position));
        }
        return notes;
    }

    /**
     * Makes the library's documents, pages, layers and strokes the app's notes.
     */
    private static class NoteModelProvider implements ModelProvider<Note, Page, Layer, Stroke> {
        @Override
        public Note getDocument() {
            return new DocumentFactory().get();
        }

        @Override
        public Page getPage(Note document) {
            return new PageFactory(document).get();
        }

        @Override
        public Layer getLayer(Page page) {
            return new LayerFactory(page).get();
        }

        @Override
        public Stroke getData(Layer layer) {
            return new StrokeFactory(layer).get();
        }
    }
}
