/*
 * Connects the pen library's real-time callbacks to the drawing pipeline and the database. Each
 * point goes to the SparkDataProcessor, while the in-progress path and finished strokes are posted
 * on the stroke serializer bus for display. Strokes collect in a temporary Note, and the processor
 * writes them to the note's current layer. Save, exit, error and new-layer triggers cut the active
 * stroke at its last move point, switch note or layer, and resume the stroke there. A save hands
 * the note to the DatabaseManager and starts a fresh note at once, so drawing continues while the
 * write completes.
 */
package com.renreria.mate.service;

import android.content.Context;
import android.util.Log;

import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;

import com.renreria.ink.path.PathChunk;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.SparkDataProcessor;
import com.renreria.mate.event.livemode.CurrentPathEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.livemode.NewPathEvent;
import com.renreria.mate.event.livemode.StartNewLayerEvent;
import com.renreria.mate.event.livemode.StartNewPageEvent;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.tools.ToolConfig;
import com.renreria.mate.util.NoteUtils;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Connector between library and UI for live stroking
 */
public class SmartPadLiveMode implements SmartPadRealTimeCallback {

    private static final String TAG = SmartPadLiveMode.class.getSimpleName();
    private static final boolean DEBUG = false;
    private final EventBus strokeSerializerBus = EventBusProvider.getStrokeSerializerBus();
    private final SparkDataProcessor dataProcessor;
    private final DatabaseManager databaseManager;

    /**
     * Set by each save trigger and captured by the transaction listener to decide whether
     * SAVE_COMPLETE is posted.
     */
    private boolean shouldExit;
    private boolean saveInProgress; //Controls if a save operation is already in progress
    private Layer currentLayer;
    private Note tempNote; // temporary note used to store pen data
    private final DevicePreferences preferences;
    private final InkSpaceAccountPreferences inkSpacePreferences;
    /**
     * Static, so the list is shared by every instance; it is cleared on each page change and
     * passed whole into every NewPathEvent.
     */
    private static final List<Stroke> currentDrawingStrokes = new ArrayList<>();//strokes drawn on the current page

    private long currentTime;
    private long lastPathRedrawTime; // last time we redrawn the current path
    private PathChunk pathChunk;
    /**
     * Most recent MOVE point of an unfinished stroke; null after BEGIN or END, meaning there is no
     * stroke to cut.
     */
    private StrokePoint lastMovePoint;

    /**
     * Constructor
     */
    SmartPadLiveMode(Context context, SparkDataProcessor sparkDataProcessor) {
        dataProcessor = sparkDataProcessor;
        databaseManager = DatabaseManager.getInstance(context);
        preferences = Preferences.getDevicePreferences(context);
        inkSpacePreferences = Preferences.getInkspaceAccountPreferences(context);
        initTempNote();
    }

    /**
     * Builds an empty note with one layer, sized and oriented from device preferences, and points
     * the processor at that layer so the next stroke lands in it; the previous tempNote is
     * replaced without being saved here.
     */
    void initTempNote() {
        tempNote = new Note(System.currentTimeMillis(), preferences.getPreferredOrientation(), preferences.getWidthDP(),
                preferences.getHeightDP());

        tempNote.setLanguage(inkSpacePreferences.getCloudHWRLanguage());
        currentLayer = new Layer(tempNote);
        tempNote.addLayer(currentLayer);
        dataProcessor.setLayer(currentLayer);
    }

    void save() {
        onButtonPressed(false);
    }

    void saveAndExit() {
        onButtonPressed(true);
    }

    private void onButtonPressed(boolean exit) {
        //Do nothing if a save has already been triggered, unless this is an exit trigger
        if (saveInProgress && !exit) {
            return;
        }
        this.shouldExit = exit;

        //If last point was touch up, ignore this. Else, cut off stroke and save points
        StrokePoint lastPoint = lastMovePoint;
        if (lastPoint != null) {
            // Sends a synthetic END at the last move point so the partial stroke is finished and
            // stored in the note about to be saved.
            onPathPoint(lastPoint.x, lastPoint.y, lastPoint.pressure, PathPointPhase.END, lastPoint.timestampMs);
        }

        // The note is saved before the page switch so the cut stroke belongs to the old page.
        saveCurrentNote();
        startNewPage();

        // Cleared after the synthetic END above has appended its stroke, so the new page starts
        // with an empty stroke list.
        currentDrawingStrokes.clear();
        if (lastPoint != null) {
            // Re-opens the stroke at the same point on the new page, so a pen held down across a
            // save keeps drawing.
            onPathPoint(lastPoint.x, lastPoint.y, lastPoint.pressure, PathPointPhase.BEGIN, lastPoint.timestampMs);
        }
    }

    @Override
    public void onError(SmartPadError smartPadError) {
        // Every library error is handled as a save-and-exit, which ends the stroke and stores the
        // note.
        onButtonPressed(true);
    }

    @Override
    public void onPathDescriptor(long timeStamp, PenType penType, byte[] penId) {
        int penTypeInt = ToolConfig.mapPenType(penType);
        dataProcessor.setTool(penTypeInt);
    }

    @Override
    public void onPathPoint(int x, int y, int pressure, PathPointPhase pathPointPhase, long timestampMs) {
        switch (pathPointPhase) {
            case BEGIN:
                lastMovePoint = null;
                lastPathRedrawTime = 0;
                // Resetting and re-assigning the layer on every BEGIN binds the new stroke to
                // whatever layer is current, including one swapped in by a page or layer change.
                dataProcessor.reset();
                dataProcessor.setLayer(currentLayer);
                dataProcessor.onStrokeStart(x, y, pressure);
                break;
            case MOVE:
                lastMovePoint = new StrokePoint(x, y, pressure, pathPointPhase, timestampMs);
                dataProcessor.onStrokePoint(x, y, pressure);
                currentTime = System.currentTimeMillis();
                // Throttles preview redraws to at most one per 16 ms of wall-clock time. Because
                // BEGIN and END set lastPathRedrawTime to 0, the first MOVE of a stroke always
                // posts; for moves at 1000, 1010 and 1020 ms, posts happen at 1000 and 1020.
                if (currentTime - lastPathRedrawTime > 16) {
                    pathChunk = new PathChunk();
                    dataProcessor.getCurrentPathChunk(pathChunk);
                    strokeSerializerBus.post(new CurrentPathEvent(pathChunk));
                    lastPathRedrawTime = currentTime;
                }
                break;
            case END:
                lastMovePoint = null;
                lastPathRedrawTime = 0;
                dataProcessor.onStrokeEnd(x, y, pressure);
                final Stroke stroke = dataProcessor.getLastStroke();
                // The processor has put the stroke in the current layer already.
                currentDrawingStrokes.add(stroke);

                // Sticky posting lets a subscriber that registers later still receive the latest
                // stroke list.
                strokeSerializerBus.postSticky(new NewPathEvent(currentDrawingStrokes));
                break;
        }
    }

    @Override
    public void onNewLayerCreated() {
        // Same cut-and-resume pattern as a save, but the stroke continues on a new layer of the
        // same note.
        StrokePoint lastPoint = lastMovePoint;
        if (lastPoint != null) {
            onPathPoint(lastPoint.x, lastPoint.y, lastPoint.pressure, PathPointPhase.END, lastPoint.timestampMs);
        }
        // If current layer is empty with no strokes don't create a new one
        if (!currentLayer.getStrokes().isEmpty()) {
            // Only in this branch is the cut stroke resumed; when the layer is left unchanged the
            // pen has no open stroke until its next BEGIN.
            currentLayer = new Layer(tempNote);
            tempNote.addLayer(currentLayer);
            dataProcessor.setLayer(currentLayer);

            final StartNewLayerEvent event = new StartNewLayerEvent();
            strokeSerializerBus.post(event);
            if (lastPoint != null) {
                onPathPoint(lastPoint.x, lastPoint.y, lastPoint.pressure, PathPointPhase.BEGIN, lastPoint.timestampMs);
            }
        }
    }

    /**
     * Tells the UI to clear for a new page, then replaces the temporary note.
     */
    private void startNewPage() {
        strokeSerializerBus.removeStickyEvent(CurrentPathEvent.class);
        strokeSerializerBus.post(new StartNewPageEvent());
        initTempNote();
    }

    private void saveCurrentNote() {
        // An empty current layer is removed so the note is saved without a blank layer.
        if (currentLayer.getStrokes().isEmpty()){
            List<Layer> layers = tempNote.getLayers();
            layers.remove(currentLayer);
        }
        // Set before the branch and kept true until the database listener runs, which blocks
        // further non-exit saves meanwhile.
        saveInProgress = true;
        final boolean isDirty = NoteUtils.noteHasStrokes(tempNote);
        // Exiting with nothing drawn skips the database and reports completion at once.
        if (!isDirty && shouldExit) {
            final EventBus eventBus = EventBusProvider.getAppEventBus();
            eventBus.post(LiveModeStatusEvent.SAVE_COMPLETE);
            saveInProgress = false;
        } else {
            databaseManager.addNote(tempNote, getDefaultSaveTransactionListener(isDirty));
            initTempNote(); // init another temp note to store new strokes while current is saving in the DB
        }
    }

    /**
     * Default Transaction listener for saving to Database
     */
    private CloudTransactionListener<Note> getDefaultSaveTransactionListener(final boolean isDirty) {
        // Copied now because a later trigger may change shouldExit before this transaction
        // completes.
        final boolean exitSave = shouldExit;
        return new CloudTransactionListener<Note>() {
            @Override
            public void onTransactionCompleted(Note result, boolean success) {
                if (success) {
                    if (exitSave) {
                        final EventBus eventBus = EventBusProvider.getAppEventBus();
                        eventBus.post(LiveModeStatusEvent.SAVE_COMPLETE);
                    }
                } else {
                    Log.e(TAG, "saveStrokesEvent() transaction error!");
                }
                // Cleared on both success and failure, so a failed save does not block later
                // saves.
                saveInProgress = false;

            }
        };
    }

    /**
     * Clears only the save flags; the temporary note and stroke list are kept.
     */
    public void reset() {
        shouldExit = false;
        saveInProgress = false;
    }

    /**
     * Immutable copy of one pen sample, kept so a stroke can be ended and restarted at the same
     * coordinates, pressure and time.
     */
    private static class StrokePoint {
        final int x;
        final int y;
        final int pressure;
        final PathPointPhase pathPointPhase;
        final long timestampMs;

        StrokePoint(int x, int y, int pressure, PathPointPhase pathPointPhase, long timestampMs) {
            this.x = x;
            this.y = y;
            this.pressure = pressure;
            this.pathPointPhase = pathPointPhase;
            this.timestampMs = timestampMs;
        }
    }
}
