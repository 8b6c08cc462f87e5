/*
 * Runs a note editing screen. It loads a note record by id, asks an event bus for the note's
 * strokes, and sends touch input through a gesture manager to an inking handler and to scale and
 * pan handlers that draw into a stroke renderer. Saving writes the note record and then posts the
 * strokes on a second bus. The screen closes only when a matching NoteAvailableEvent arrives,
 * which dismisses progress, publishes thumbnail ids, starts a sync and reports to the listener. A
 * flag set from cloud update events decides whether the note is saved in place or as a separate
 * copy. Stroke rendering on the UI thread and on the sampler thread is serialized by one lock.
 */
package com.renreria.mate.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.renreria.mate.R;
import com.renreria.mate.cloud.ZushiCloudService;
import com.renreria.mate.edit.WillStrokeRenderer;
import com.renreria.mate.event.LoadStrokesRequestEvent;
import com.renreria.mate.event.LoadStrokesResponseEvent;
import com.renreria.mate.event.NoteAvailableEvent;
import com.renreria.mate.event.SaveStrokesEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.UpdatedThumbsIdsEvent;
import com.renreria.mate.event.cloud.CloudUpdatedNotesEvent;
import com.renreria.mate.gesture.GestureManager;
import com.renreria.mate.gesture.InputSample;
import com.renreria.mate.gesture.PanGestureHandler;
import com.renreria.mate.gesture.ScaleGestureHandler;
import com.renreria.mate.gesture.WritingTouchHandler;
import com.renreria.mate.gesture.WritingTouchListener;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;
import com.renreria.mate.listener.DialogDismissingOnClickListener;
import com.renreria.mate.listener.NoteEditListener;
import com.renreria.mate.listener.OnBackPressedListener;
import com.renreria.mate.model.Stroke;
import com.renreria.mate.persistence.DataPersistenceManager;
import com.renreria.mate.persistence.DatabaseTransactionListener;
import com.renreria.mate.persistence.Note;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.persistence.Persistence;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.EditNoteView;
import com.renreria.mate.view.TransformablePathRenderingView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles toolbar clicks, touch events on the ink view and back presses. Event bus callbacks reach
 * it by their onEvent method names.
 */
public class EditNoteController implements View.OnClickListener, View.OnTouchListener, OnBackPressedListener {

    private static final String TAG = "EditNoteController";

    /**
     * When true, stylus or eraser moves are buffered and applied every 16 ms by the sampler task
     * instead of being applied directly from the touch callback.
     */
    private boolean eventSamplingEnabled = false;

    /**
     * A single scheduler thread runs inputSamplerTask. samplerFuture is non-null only while
     * sampling is running.
     */
    private ScheduledExecutorService inputSamplerExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> samplerFuture;
    private InputSamplerTask inputSamplerTask = new InputSamplerTask(this);
    /**
     * Holds the one pending sample passed from the UI thread to the sampler thread.
     * getAndSet(null) lets exactly one side take ownership and recycle it.
     */
    private AtomicReference<InputSample> lastInputSample = new AtomicReference<InputSample>();

    /**
     * Time of the latest touch move in milliseconds. It is reset to 0 whenever a stroke begins.
     */
    private long moveFPS = 0L;
    /**
     * Id of the copy saved by handleVectorDataUpdate. It stays -1 until that save succeeds, and it
     * is the id matched against NoteAvailableEvent in the copy path.
     */
    private long localNoteId = -1L;

    // Immutable view parameters
    private NoteEditListener listener;
    private EditNoteView editNoteView;

    private PathResolver pathResolver;

    private Note note;

    private GestureManager gestureManager;
    private WritingTouchHandler inkingGestureHandler;

    private ZoomAndPanGestureListener zoomAndPanGestureListener;
    private WillStrokeRenderer strokeRenderer;
    private TransformablePathRenderingView noteView;

    private CustomFadingProgressDialog progressDialog;

    private InkingListener inkingListener;
    /**
     * Edge slop in pixels from ViewConfiguration. Touches up to this distance outside the note
     * rectangle still count as inside.
     */
    private float noteEdgeScaleSlop;
    private boolean inStroke;
    private EventBus eventBus;

    /**
     * Volatile because onEventAsync writes it on a background thread while save and event handling
     * read it on the main thread. Once it becomes true it stays true.
     */
    private volatile boolean isUpdateInVectorData;

    /**
     * If no note exists for the id, it reports a loading error and returns early, so the remaining
     * fields stay unset.
     */
    public EditNoteController(EditNoteView editNoteView, NoteEditListener listener, long noteId) {
        this.note = Persistence.getManager(editNoteView.getContext()).loadNote(noteId);

        if (note == null) {
            listener.onNoteLoadingError();
            return;
        }
        this.listener = listener;

        this.editNoteView = editNoteView;
        this.editNoteView.setNoteOrientation(note.getOrientation());
        this.pathResolver = PathResolver.getInstance(editNoteView.getContext());

        strokeRenderer = new WillStrokeRenderer(editNoteView.getInkView());

        noteView = editNoteView.getInkView().getPathRenderingView();

        setupGestures();
    }

    /**
     * The request goes to the given bus, and the answer comes back as LoadStrokesResponseEvent.
     * The dialog is shown from the first pre-draw pass, and the listener removes itself so the
     * dialog is shown only once.
     */
    public void loadStrokes(EventBus eventBus) {

        progressDialog = createDialog(true);
        noteView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                noteView.getViewTreeObserver().removeOnPreDrawListener(this);

                if (progressDialog != null) {
                    progressDialog.show();
                }

                return true;
            }
        });
        eventBus.post(new LoadStrokesRequestEvent(note.getVectorsUri()));
    }

    public void onEventMainThread(LoadStrokesResponseEvent event) {

        // A null list means loading failed. An empty list still goes to the renderer.
        List<Stroke> strokes = event.get();

        if (strokes == null) {
            listener.onNoteLoadingError();
        } else {
            strokeRenderer.setStrokes(strokes);
        }


        if (progressDialog != null) {
            // If the dialog is already visible it is cancelled at once. Otherwise cancelling waits
            // 200 ms. The pre-draw callback checks progressDialog for null, so once it is cleared
            // the dialog is not shown later.
            long delay = progressDialog.isShowing() ? 0 : 200;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                }
            }, delay);
        }
    }

    private void setupGestures() {
        gestureManager = new GestureManager();
        final float density = editNoteView.getContext().getResources().getDisplayMetrics().density;

        ViewConfiguration vc = ViewConfiguration.get(editNoteView.getContext());
        noteEdgeScaleSlop = vc.getScaledEdgeSlop();

        zoomAndPanGestureListener = new ZoomAndPanGestureListener(editNoteView.getInkView().getPathRenderingView(), density);

        editNoteView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                // Only a non-empty layout updates the hit-test rectangle. A zero-size pass would
                // leave an empty rect that rejects every touch.
                if (right - left > 0 && bottom - top > 0) {
                    inkingListener.setNoteViewRect(editNoteView.getInkView().getNoteViewRect());
                    zoomAndPanGestureListener.setTransformable(editNoteView.getInkView().getPathRenderingView());
                }
            }
        });

        inkingListener = new InkingListener();
        WritingTouchHandler inkingGestureHandler = new WritingTouchHandler(inkingListener, 10, density);
        inkingGestureHandler.setBlocking(false);
        inkingGestureHandler.setReceiveEventsWhenBlocked(true);

        // The inking, scale and pan handlers all share one ZoomAndPanGestureListener for the scale
        // and pan side. Each handler is registered with the gesture manager below.
        final ScaleGestureHandler scaleGestureHandler = new ScaleGestureHandler(zoomAndPanGestureListener, getContext(), 1);
        scaleGestureHandler.setBlocking(false);
        scaleGestureHandler.setReceiveEventsWhenBlocked(true);

        final PanGestureHandler panGestureHandler = new PanGestureHandler(zoomAndPanGestureListener, getContext(), 2);
        panGestureHandler.setBlocking(false);
        panGestureHandler.setReceiveEventsWhenBlocked(true);

        // Both the renderer and inkingListener receive transform callbacks. inkingListener uses
        // only the end callback to remap its hit-test rectangle.
        zoomAndPanGestureListener.addTransformationListener(strokeRenderer);
        zoomAndPanGestureListener.addTransformationListener(inkingListener);

        gestureManager.registerGestureHandler(inkingGestureHandler);
        gestureManager.registerGestureHandler(scaleGestureHandler);
        gestureManager.registerGestureHandler(panGestureHandler);
    }

    public void refresh() {
    }

    /**
     * True while a stroke is open or while a zoom or pan is in progress.
     */
    public boolean isInInteraction() {
        return inStroke || zoomAndPanGestureListener.isInInteraction();
    }

    public void updateEraserIndicator(float eraserRadius, float x, float y) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.edit_note_btn_save:
                // The renderer is finished before saving, so the stroke lists taken during the
                // save reflect the completed state.
                strokeRenderer.finish();
                saveStrokes();
                break;

            case R.id.edit_note_btn_pen:
                strokeRenderer.setEraserSelected(false);
                editNoteView.updateToolbarButtons(false);
                break;

            case R.id.edit_note_btn_eraser:
                strokeRenderer.setEraserSelected(true);
                editNoteView.updateToolbarButtons(true);
                break;

            case R.id.edit_note_btn_cancel:
                handleQuitRequest();
                break;
        }
    }

    public void setOnRestoreEraserSelected(boolean isEraserSelected){
        strokeRenderer.setEraserSelected(isEraserSelected);
    }

    @Override
    public boolean onBackPressed() {
        return handleQuitRequest();
    }

    /**
     * Always returns true, so the back press is consumed. With unsaved changes the user must
     * confirm. Otherwise the renderer is finished and editing is cancelled at once.
     */
    private boolean handleQuitRequest() {
        if (strokeRenderer.hasChanges()) {
            showCloseConfirmationDialog();
        } else {
            strokeRenderer.finish();
            listener.onCancel();
        }
        return true;
    }

    private void showCloseConfirmationDialog() {
        CustomDialog confirmationDialog = new CustomDialog(getContext());

        confirmationDialog.setDialogSettings(new CustomDialog.DialogSettings() {
            @Override
            public View.OnClickListener yesOnClickListener(Dialog dialog) {
                return new DialogDismissingOnClickListener(dialog, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming discards the changes in the same way as quitting without
                        // changes.
                        strokeRenderer.finish();
                        listener.onCancel();
                    }
                });
            }

            @Override
            public View.OnClickListener noonClickListener(Dialog dialog) {
                return new DialogDismissingOnClickListener(dialog);
            }

            @Override
            public String getTitleText() {
                return getContext().getResources().getString(R.string.edit_note_cancel_dialog_title);
            }

            @Override
            public String getDescriptionText() {
                return getContext().getResources().getString(R.string.edit_note_cancel_dialog_text);
            }

            @Override
            public String getPositiveButtonText() {
                return getContext().getString(R.string.edit_note_cancel_dialog_confirm_button_label);
            }

            @Override
            public String getNegativeButtonText() {
                return getContext().getString(R.string.custom_dialog_button_cancel);
            }

            @Override
            public boolean isCancelable() {
                return true;
            }
        });
        confirmationDialog.show();
    }

    /**
     * Before saving it checks the sticky cloud event. If the cloud deleted this note, the note is
     * detached from its sync id and its local id is reset, so it is saved as a new record.
     */
    private void saveStrokes() {
        final DataPersistenceManager persistence = Persistence.getManager(getContext());

        CloudUpdatedNotesEvent stickyEvent = EventBusProvider.getAppEventBus().getStickyEvent(CloudUpdatedNotesEvent.class);
        if (stickyEvent  != null ) {
            if (stickyEvent.getDeletedDocumentsCloudIds().contains(note.getSyncId())) {
                // The id is boxed so that List.remove(Object) removes the matching value rather
                // than the element at that index.
                stickyEvent.getDeletedDocumentsCloudIds().remove(new Integer(note.getSyncId()));
                note.setSyncId(-1);
                note.resetId();
            }
        }

        // No cloud vector update means a normal in-place save, and only when something changed.
        // Otherwise a separate copy is saved.
        if (!isUpdateInVectorData) {

            if (strokeRenderer.hasChanges()) {
                handleNormalUpdateProcess(persistence);
            } else {
                // There are no strokes to save
                listener.onCancel();
            }
        } else {
            handleVectorDataUpdate(persistence);
        }
    }

    /**
     * Saves a copy of the note with a new timestamp. The copy's order start is the midpoint of the
     * original's order range; for example, start 2 and end 4 give 3. The original's end is moved
     * to the same midpoint later, in onEventMainThread(NoteAvailableEvent).
     */
    private void handleVectorDataUpdate(final DataPersistenceManager persistence) {
        // Decoupled process which does not affect the syncStatus of the original note
        float index = note.getOrderStartIndex() + (note.getOrderEndIndex() - note.getOrderStartIndex()) * 0.5f;
        // Update the note order index because of the new versions vectors
        final Note localNote = new Note(note);
        localNote.setLastModifiedDate(Calendar.getInstance().getTimeInMillis());
        localNote.setOrderStartIndex(index);

        Persistence.getManager(getContext()).save(localNote, new DatabaseTransactionListener<Note>() {
            @Override
            public void onTransactionCompleted(Note result, boolean success) {
                if (success) {
                    // Remembered so the NoteAvailableEvent for this copy can be matched.
                    localNoteId = result.getId();
                    // The dialog is tracked so the matching NoteAvailableEvent dismisses it.
                    progressDialog = createDialog(false);

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // The copy, not the original note, is posted with the current strokes and
                    // paths.
                    EventBusProvider.getStrokeDataHanlingEventBus().post(new SaveStrokesEvent(localNote, strokeRenderer.getStrokes(), strokeRenderer.getPaths()));
                } else {
                    Log.e("Persistence", "Save note failed!");
                }
            }
        });
    }

    private Context getContext() {
        return editNoteView.getContext();
    }

    /**
     * Marks the note NOT_SYNCED and stamps it before saving. On success the strokes are posted and
     * the dialog stays up until NoteAvailableEvent. On failure the dialog is dismissed and editing
     * is cancelled.
     */
    private void handleNormalUpdateProcess(final DataPersistenceManager persistence) {
        progressDialog = createDialog(false);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        note.setFlags(DataPersistenceManager.SyncStatus.NOT_SYNCED.getValue());
        note.setLastModifiedDate(Calendar.getInstance().getTimeInMillis());

        // Update note in the database
        persistence.save(note, new DatabaseTransactionListener<Note>() {
            @Override
            public void onTransactionCompleted(Note result, boolean success) {
                if (success) {
                    EventBusProvider.getStrokeDataHanlingEventBus().post(new SaveStrokesEvent(note, strokeRenderer.getStrokes(), strokeRenderer.getPaths()));
                } else {
                    Log.e(TAG, "saveStrokes(): Saving note failed!");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    listener.onCancel();
                }
            }
        });
    }

    private CustomFadingProgressDialog createDialog(boolean cancellable) {
        // Only the loading dialog passes this controller to the dialog. Save dialogs pass null.
        return new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay_EditNote, cancellable ? this : null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch goes to the gesture manager, which distributes it to the registered
        // handlers.
        return gestureManager.onTouchEvent(event);
    }

    /**
     * Returns a pooled copy that the caller must recycle. Pressure is set to -1 for every tool
     * except stylus and eraser.
     */
    private InputSample obtainInputSample(InputSample raw) {

        final InputSample copy = InputSample.obtain(raw);

        // we invalidate the pressure except for stylus or eraser input
        if (!(copy.toolType == InputSample.ToolType.STYLUS || copy.toolType == InputSample.ToolType.ERASER)) {
            copy.pressure = -1.0f;
        }
        return copy;
    }

    /**
     * Stops any running sampler first so two tasks never run at once, then schedules runs every 16
     * ms after a 16 ms delay.
     */
    private void startInputSampler() {
        stopInputSampler();
        final ScheduledFuture<?> future = inputSamplerExecutor.scheduleAtFixedRate(inputSamplerTask, 16, 16, TimeUnit.MILLISECONDS);
        samplerFuture = future;
    }

    private void stopInputSampler() {
        if (samplerFuture != null) {
            // The pending sample is taken before cancelling so it is recycled rather than applied
            // to the stroke.
            final InputSample leftoverSample = lastInputSample.getAndSet(null);
            samplerFuture.cancel(true);
            samplerFuture = null;
            // recycle the sample that was still pending
            if (leftoverSample != null) {
                leftoverSample.recycle();
            }
        }
    }

    /**
     * Runs on a background thread. For this note's sync id, a false map entry turns the flag on.
     * While the flag stays off, the id is removed from the event's list; once it is on, the id is
     * left there.
     */
    public void onEventAsync(CloudUpdatedNotesEvent event) {
        if (event.getCloudIds().contains(note.getSyncId())) {
            isUpdateInVectorData = isUpdateInVectorData ? isUpdateInVectorData : !event.getCloudIdsMap().get(note.getSyncId());

            if (!isUpdateInVectorData) {
                event.getCloudIds().remove(new Integer(note.getSyncId()));
            }
        }
    }

    /**
     * Turns writing touch callbacks into renderer begin, continue and end calls. Input is limited
     * to the note rectangle as mapped by the current zoom and pan.
     */
    private class InkingListener implements WritingTouchListener, ZoomAndPanGestureListener.TransformationListener {
        private RectF noteViewRect = new RectF();
        private RectF currentViewRect = new RectF();

        /**
         * previousPoint is the last point applied to the renderer, kept as a pooled sample and
         * overwritten with set(). strokePointsCount counts the points applied in the current
         * stroke.
         */
        private InputSample previousPoint = InputSample.obtain();
        private int strokePointsCount = 0;

        @Override
        public boolean onGestureDetectionTriggered(MotionEvent event) {
            // this callback determines whether we allow the inking gesture to be in sequence with
            // other
            // gestures, but we'll let that up to the inking gesture handler.
            return true;
        }

        /**
         * An interrupted gesture aborts the open stroke and clears the renderer.
         */
        @Override
        public void onGestureInterrupted() {
            onTouchCancelled(true);
        }

        /**
         * True only when sampling is enabled and the tool is a stylus or an eraser.
         */
        private boolean isInputSamplingEnabled(InputSample inputSample) {
            boolean notStylusTouchEvent = !(inputSample.toolType == InputSample.ToolType.STYLUS || (inputSample.toolType == InputSample.ToolType.ERASER));

            return eventSamplingEnabled && !notStylusTouchEvent;
        }

        public void onTouchBegin(WritingTouchHandler inkingGestureHandler) {
            final InputSample inputSample = obtainInputSample(inkingGestureHandler.getCurrentInputSample());

            // A touch that starts outside the note rectangle plus slop opens no stroke.
            if (isInputInViewRect(inputSample)) {
                beginStroke(inputSample);
            } else {
                inputSample.recycle();
            }
        }

        private void beginStroke(InputSample inputSample) {
            // Add new stroke to a new path and layer
            strokeRenderer.beginStroke(inputSample);

            // The point is copied into previousPoint before the sample goes back to the pool.
            previousPoint.set(inputSample);
            strokePointsCount = 1;
            inputSample.recycle();

            if (isInputSamplingEnabled(inputSample)) startInputSampler();

            inStroke = true;

            moveFPS = 0;
        }

        /**
         * Inclusive bounds test widened by the slop. For example, with left 0 and slop 16, x = -10
         * is accepted and x = -20 is rejected.
         */
        private boolean isInputInViewRect(InputSample inputSample) {
            return inputSample.x >= currentViewRect.left - noteEdgeScaleSlop && inputSample.x <= currentViewRect.right + noteEdgeScaleSlop && inputSample.y >= currentViewRect.top - noteEdgeScaleSlop && inputSample.y <= currentViewRect.bottom + noteEdgeScaleSlop;
        }

        /**
         * A move inside the rectangle continues the open stroke or starts a new one. A move
         * outside ends the open stroke. So leaving and re-entering the rectangle splits the
         * drawing into separate strokes.
         */
        public void onTouchMove(WritingTouchHandler inkingGestureHandler) {
            moveFPS = System.currentTimeMillis();

            final InputSample inputSample = obtainInputSample(inkingGestureHandler.getCurrentInputSample());

            boolean isInViewRect = isInputInViewRect(inputSample);

            if (isInViewRect) {
                if (inStroke) {
                    continueStroke(inputSample);
                } else {
                    // Input re-entered the view with active writing gesture
                    beginStroke(inputSample);
                }
            } else {
                if (inStroke) {
                    // Input left the view with active writing gesture
                    endStroke(inputSample);
                } else {
                    inputSample.recycle();
                }
            }
        }

        /**
         * With sampling on, ownership of the sample passes to the sampler, which applies and
         * recycles it. Otherwise the point is applied only if x or y moved more than the
         * renderer's threshold; with a threshold of 2, a delta of (1.5, 3) is applied because y
         * exceeds it.
         */
        private void continueStroke(final InputSample inputSample) {
            if (isInputSamplingEnabled(inputSample)) {
                lastInputSample.set(inputSample);
            } else {
                // we ignore tiny deltas
                if (Math.abs(inputSample.x - previousPoint.x) > strokeRenderer.getMoveThreshold() || Math.abs(inputSample.y - previousPoint.y) > strokeRenderer.getMoveThreshold()) {

                    final float boundingRadius = strokeRenderer.continueStroke(inputSample);
                    strokePointsCount++;
                    previousPoint.set(inputSample);
                    updateEraserIndicator(boundingRadius, inputSample.x, inputSample.y);
                }
                inputSample.recycle();
            }
        }

        public void onTouchEnd(WritingTouchHandler inkingGestureHandler) {
            // Locked because the sampler thread may be calling into the renderer at the same
            // moment.
            synchronized (renderingLock) {
                final InputSample inputSample = obtainInputSample(inkingGestureHandler.getCurrentInputSample());
                if (inStroke) {
                    endStroke(inputSample);
                } else {
                    inputSample.recycle();
                }
            }
        }

        private void endStroke(InputSample inputSample) {
            synchronized (renderingLock) {
                // The sampler is stopped first so no pending sample is applied after the stroke
                // ends.
                stopInputSampler();

                // A stroke whose end did not move by 0.01 in both axes, or that has three or fewer
                // points, ends one pixel down and to the right. For example, a tap at (100,100)
                // ends at (101,101), so the end point differs from the previous point.
                if ((Math.abs(inputSample.x - previousPoint.x) < 0.01f && Math.abs(inputSample.y - previousPoint.y) < 0.01f) || (strokePointsCount <= 3)) {
                    // if the end point hasn't moved or the stroke has very few points,
                    // we add a single pixel to the ending location
                    inputSample.x += 1.0f;
                    inputSample.y += 1.0f;
                }
                strokeRenderer.endStroke(inputSample);
                strokePointsCount++;
                inStroke = false;
                inputSample.recycle();
            }
        }

        /**
         * Aborts the open stroke. The renderer is also cleared only when shouldClear is true.
         */
        public void onTouchCancelled(boolean shouldClear) {
            synchronized (renderingLock) {
                stopInputSampler();
                strokeRenderer.abortStrokeAndUpdate();
                if (shouldClear) {
                    strokeRenderer.clear();
                }
                inStroke = false;
            }
        }

        /**
         * noteViewRect keeps the untransformed rectangle. currentViewRect is its transformed copy
         * used for hit tests.
         */
        public void setNoteViewRect(RectF rect) {
            noteViewRect.set(rect);
            currentViewRect.set(rect);
        }

        @Override
        public void onTransformationStart(Matrix currentTransform) {
        }

        @Override
        public void onTransformation(Matrix currentTransform) {
        }

        @Override
        public void onTransformationEnd(Matrix currentTransform) {
            // Maps the untransformed rectangle through the current matrix. During a zoom or pan,
            // hit tests still use the previous rectangle until this runs.
            currentTransform.mapRect(currentViewRect, noteViewRect);
        }
    }

    /**
     * Serializes renderer calls between the UI thread and the sampler thread.
     */
    private final Object renderingLock = new Object();

    /**
     * Holds the controller only weakly, so the scheduled task does not keep it reachable. Each run
     * takes and clears the pending sample, applies it to the stroke and recycles it.
     */
    static class InputSamplerTask implements Runnable {
        long timestamp;
        private WeakReference<EditNoteController> editNoteController;

        public InputSamplerTask(EditNoteController editNoteController) {
            this.editNoteController = new WeakReference<EditNoteController>(editNoteController);
        }

        @Override
        public void run() {
            final EditNoteController controller = editNoteController.get();
            if (controller != null) {
                synchronized (controller.renderingLock) {
                    timestamp = SystemClock.uptimeMillis();
                    // Add point
                    final InputSample lastSample = controller.lastInputSample.getAndSet(null);
                    if (lastSample != null) {
                        final float errorBounds = controller.strokeRenderer.continueStroke(lastSample);
                        controller.updateEraserIndicator(errorBounds, lastSample.x, lastSample.y);
                        lastSample.recycle();
                    }
                }
            }
        }

    }

    /**
     * Any such error ends editing through the cancel path.
     */
    public void onEventMainThread(SparkErrorEvent errorEvent) {
        listener.onCancel();
    }

    public void onEventMainThread(NoteAvailableEvent event) {

        // In the normal path the event must match the original note's id. In the copy path it must
        // match localNoteId.
        final boolean iscloudEventForTheRightNote = !isUpdateInVectorData && event.note.getId() == note.getId();
        boolean isLocalEventForTheRightNote = isUpdateInVectorData && event.note.getId() == localNoteId;

        if ((iscloudEventForTheRightNote) || isLocalEventForTheRightNote) {

            if (isLocalEventForTheRightNote) { // Decoupled from cloud update process

                // Update the order end index for the original note so it will show up in the right place in the UI
                note.setOrderEndIndex(note.getOrderStartIndex() + (note.getOrderEndIndex() - note.getOrderStartIndex()) / 2);

                // Update the note end index in the database
                DataPersistenceManager manager = Persistence.getManager(getContext());
                manager.save(note);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            notifyNoteUpdated(event.note);

            // A sync starts only when the cloud service has an active account.
            if (ZushiCloudService.getInstance(getContext()).hasActiveAccount()) {
                ZushiCloudService.getInstance(getContext()).sync();
            }

            // Reports the copy's id in the copy path and -1 for an in-place save.
            listener.onSave(isUpdateInVectorData ? localNoteId : -1);
        }
    }

    /**
     * Reuses the sticky event, or creates a new one, adds this note's id and reposts it as sticky.
     * Ids from repeated saves build up in the same list, and duplicates are kept.
     */
    private void notifyNoteUpdated(Note note) {

        UpdatedThumbsIdsEvent updatedThumbsIdsEvent = EventBusProvider.getAppEventBus().getStickyEvent(UpdatedThumbsIdsEvent.class);
        if (updatedThumbsIdsEvent == null) {
            updatedThumbsIdsEvent = new UpdatedThumbsIdsEvent(new ArrayList<Long>());
        }

        updatedThumbsIdsEvent.getUpdatedNotesIds().add(note.getId());

        EventBusProvider.getAppEventBus().postSticky(updatedThumbsIdsEvent);
    }


}
