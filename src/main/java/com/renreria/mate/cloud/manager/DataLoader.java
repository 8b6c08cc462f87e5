/*
 * Loads a note and its pages, layers and optionally strokes from the CloudManager one blocking
 * request at a time. Each asynchronous request gets a SyncListener built on the shared locker, and
 * the calling thread waits on that monitor until the listener reports it has finished. Results are
 * attached level by level through setChildren. Failure at any level, including an interrupt while
 * waiting, ends as null or false.
 */
package com.renreria.mate.cloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.manager.CloudManager;

import java.util.ArrayList;
import java.util.List;

class DataLoader {
    private CloudManager manager;
    /**
     * This monitor is shared by all the SyncListeners created here; every load waits on it.
     */
    private final Object locker = new Object();
    DataLoader(CloudManager manager) {
        this.manager = manager;
    }

    Note loadNote(Payload payload) {
        return loadNote(payload, false);
    }

    private Note loadNote(Payload payload, boolean loadData) {
        Note note;
        SyncListener<Note> listener = new SyncListener<>(locker);
        // The while loop re-checks isFinished, so an early finish skips the wait and a wakeup
        // without a result waits again.
        synchronized (locker) {
            manager.getItem(payload, new DocumentFactory(), listener);
            while (!listener.isFinished()) {
                try {
                    locker.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the method returns null, so callers up
                    // the stack can still see the interrupt.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            note = listener.getResult();
        }
        // The note is only returned when its pages and layers load as well; with loadData false,
        // no strokes are fetched.
        if (!loadNote(note, loadData)) {
            note = null;
        }
        return note;
    }

    Note loadNoteTree(Payload payload) {
        Note note = loadNote(payload);
        if (note == null) {
            note = null;
        } else if (!loadNote(note, true)) {
            note = null;
        }
        return note;
    }

    /**
     * Loads only the page level, without layers or strokes.
     */
    boolean loadPages(Note note) {
        boolean success = false;

        if (note != null) {
            SyncListener<List<Page>> inSync = new SyncListener<>(locker);
            synchronized (locker) {
                manager.getChildren(note, new PageFactory(note), inSync);
                while (!inSync.isFinished()) {
                    try {
                        locker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            List<Page> pages = inSync.getResult();
            // Succeeds only with exactly one page; with no pages or several, the note's children
            // are left unchanged and it returns false.
            if (pages != null && pages.size() == 1) {
                note.setChildren(pages);
                success = true;
            }
        }

        return success;
    }


    boolean loadNote(Note note, boolean loadData) {
        boolean success = false;

        if (note != null) {
            SyncListener<List<Page>> inSync = new SyncListener<>(locker);
            synchronized (locker) {
                manager.getChildren(note, new PageFactory(note), inSync);
                while (!inSync.isFinished()) {
                    try {
                        locker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            List<Page> pages = inSync.getResult();
            if (pages != null && pages.size() == 1) {
                note.setChildren(pages);
                success = true;
                // Success becomes the AND of every page's result, and the loop keeps going after a
                // failure.
                for (Page page : pages) {
                    success &= loadPageChildren(page, loadData);
                }
            }
        }

        return success;
    }

    private boolean loadPageChildren(Page page, boolean loadData) {
        boolean success = false;

        if (page != null) {
            SyncListener<List<Layer>> inSync = new SyncListener<>(locker);
            synchronized (locker) {
                manager.getChildren(page, new LayerFactory(page), inSync);
                while (!inSync.isFinished()) {
                    try {
                        locker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            List<Layer> layers = inSync.getResult();
            // A null or empty layer list counts as failure and leaves the page's children
            // unchanged.
            if (layers != null && !layers.isEmpty()) {
                page.setChildren(inSync.getResult());
                success = true;
                // Strokes are fetched only when loadData is set; otherwise having layers is
                // enough.
                if (loadData) {
                    for (Layer layer : page.getChildren()) {
                            success &= loadLayerChildren(layer);
                    }
                }
            }
        }

        return success;
    }

    private boolean loadLayerChildren(Layer layer) {
        boolean success;

        // A null layer counts as success, so it doesn't fail the page.
        if (layer == null) {
            success = true;
        } else {
            SyncListener<List<Stroke>> inSync = new SyncListener<>(locker);
            synchronized (locker) {
                manager.getChildren(layer, new StrokeFactory(layer), inSync);
                while (!inSync.isFinished()) {
                    try {
                        locker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            List<Stroke> strokes = inSync.getResult();
            // A null stroke result is stored as an empty list, so the layer always ends with
            // non-null children.
            if (strokes == null) {
                strokes = new ArrayList<>();
            }
            layer.setChildren(strokes);
            success = true;
            // Every stroke is deserialized even after one fails, and any failure makes the result
            // false.
            for (Stroke stroke : strokes) {
                success &= decodeStroke(stroke);
            }
        }

        return success;
    }

    /**
     * An empty list returns true.
     */
    static boolean decodeStrokes(List<Stroke> strokes) {
        boolean success = true;
        for (Stroke stroke : strokes) {
            success &= decodeStroke(stroke);
        }
        return success;
    }

    /**
     * A null stroke counts as a failed decode.
     */
    private static boolean decodeStroke(Stroke stroke) {
        boolean success = false;
        if (stroke != null) {
            success = StrokeBuilder.deserialize(stroke);
        }
        return success;
    }
}
