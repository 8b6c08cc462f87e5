/*
 * Runs at most one worker thread at a time, which walks the library's notes. It skips each note
 * whose thumbnail file exists and draws the others from the fully loaded note. Each drawn
 * thumbnail is reported at once and the end of the walk after it; both callbacks run on the worker
 * thread. The worker field marks a run in progress and is cleared when the thread ends in any way.
 */
package com.renreria.mate.view.library;

import android.content.Context;

import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.util.RasterCacheUtils;

import java.util.Collections;
import java.util.List;

/**
 * Draws the library thumbnails of the notes that have none, one note after another on a
 * background thread.
 */
public class ImageGenerator {

    public interface OnPreviewGeneratedListener {
        void onPreviewGenerated(List<Note> list);

        void onPreviewGenerationFinished();
    }

    private static volatile Thread worker;

    public static boolean isImageGenerationInProgress() {
        return worker != null;
    }

    /** Stops after the thumbnail being drawn; onPreviewGenerationFinished is not called then. */
    public static void stopImageGeneration() {
        // Read once into a local, since the worker may clear the field between the check and the
        // interrupt.
        Thread thread = worker;
        if (thread != null) thread.interrupt();
    }

    /** Whether every note of the library has its thumbnail. */
    public static boolean isPreviewsGenerated(Context context) {
        NotesCollection notes = DatabaseManager.getInstance(context).getNotesCollection();
        // An empty library counts as fully generated.
        for (int i = 0; i < notes.size(); i++) {
            if (!RasterCacheUtils.getThumbFile(context, notes.getNote(i).getIdentifier()).exists()) return false;
        }
        return true;
    }

    public static synchronized void startImageGeneration(Context context, OnPreviewGeneratedListener listener) {
        // With the method synchronized, a second call during a run starts nothing, and its
        // listener is not called.
        if (worker != null) return;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        worker = new Thread(() -> {
            try {
                NotesCollection notes = databaseManager.getNotesCollection();
                for (int i = 0; i < notes.size(); i++) {
                    // Checked before each note; returning here skips the finished callback.
                    if (Thread.currentThread().isInterrupted()) return;
                    Note note = notes.getNote(i);
                    if (RasterCacheUtils.getThumbFile(context, note.getIdentifier()).exists()) continue;
                    if (RasterCacheUtils.generateThumbnail(context, databaseManager.loadFullNote(note))) {
                        // Only a successful draw is reported; a failed one is neither reported nor
                        // retried in this run.
                        listener.onPreviewGenerated(Collections.singletonList(note));
                    }
                }
                listener.onPreviewGenerationFinished();
            } finally {
                // Runs on a normal end, on a stop and on an exception alike, so a later start can
                // run again.
                worker = null;
            }
        }, ImageGenerator.class.getSimpleName());
        worker.start();
    }
}
