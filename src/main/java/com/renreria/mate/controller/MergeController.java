package com.renreria.mate.controller;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.dialog.SnackbarBuilder;
import com.renreria.mate.persistence.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines library notes into one: the layers of the other notes join the target note, and the
 * other notes are deleted. The last combination can be undone from a snackbar. Its progress goes
 * out on the app bus as MergeNotesStatusEvent.
 */
public class MergeController {

    public enum MergeNotesStatusEvent {
        START_MERGE, NOTES_MERGED, UNDO_PERFORMED
    }

    private final DatabaseManager databaseManager;
    private Note mergedNote;
    private List<Layer> targetLayers;
    private final List<Note> mergedAwayNotes = new ArrayList<>();

    public MergeController(Context context) {
        databaseManager = DatabaseManager.getInstance(context);
    }

    /**
     * @param positions the library positions of the notes, the target's among them
     * @param targetPosition the library position of the note that the others join
     */
    public void mergeNotes(List<Integer> positions, int targetPosition) {
        EventBusProvider.getAppEventBus().postSticky(MergeNotesStatusEvent.START_MERGE);
        Note target = databaseManager.loadFullNote(databaseManager.getNotesCollection().getNote(targetPosition));
        targetLayers = new ArrayList<>(target.getLayers());
        mergedAwayNotes.clear();
        List<Integer> others = new ArrayList<>();
        for (int position : positions) {
            if (position == targetPosition) continue;
            Note note = databaseManager.loadFullNote(databaseManager.getNotesCollection().getNote(position));
            for (Layer layer : note.getLayers()) {
                target.addLayer(new Layer(target, layer.getStrokes()));
            }
            mergedAwayNotes.add(note);
            others.add(position);
        }
        mergedNote = target;
        databaseManager.saveNote(target, null);
        databaseManager.removeNotes(others, (result, success) ->
                EventBusProvider.getAppEventBus().postSticky(MergeNotesStatusEvent.NOTES_MERGED));
    }

    /**
     * Offers to undo the last combination: the target gets back its own layers and the other notes
     * come back as new notes.
     */
    public void showUndoMergeSnackbar(ViewGroup container) {
        Snackbar snackbar = new SnackbarBuilder(container)
                .setText(container.getResources().getString(R.string.library_merge_done))
                .setDuration(Snackbar.LENGTH_LONG).build();
        snackbar.setAction(R.string.library_merge_undo, view -> undoMerge());
        snackbar.show();
    }

    private void undoMerge() {
        if (mergedNote == null) return;
        mergedNote.setLayers(targetLayers);
        databaseManager.saveNote(mergedNote, null);
        for (Note note : mergedAwayNotes) {
            Note restored = new Note(note.getCreationDate(), note.getOrientation(), note.getWidthDP(), note.getHeightDP());
            for (Layer layer : note.getLayers()) {
                restored.addLayer(new Layer(restored, layer.getStrokes()));
            }
            databaseManager.addNote(restored, null);
        }
        mergedNote = null;
        mergedAwayNotes.clear();
        EventBusProvider.getAppEventBus().postSticky(MergeNotesStatusEvent.UNDO_PERFORMED);
    }
}
