/*
 * Runs the note editing screen. Touches go through a gesture manager to four handlers: inking,
 * pinch zoom, pan and lasso selection. Strokes, pastes and layer add, remove, move, merge and
 * split become operation chains on the operation manager that can be undone, and the finished note
 * is saved through the database manager. Each layer helper applies its change to the layer
 * manipulator at once and records the inverse operation. The chain callback then redraws. A cloud
 * sync listener writes pending local edits before remote edits land and reloads the note after a
 * successful sync. renderingLock serializes stroke end, selection move end, the optional 16 ms
 * stylus sampler and the blocking save during sync. releaseResources stops the sampler,
 * unregisters the cloud listener and drops the view references.
 */
package com.renreria.mate.controller.edit;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;

import com.renreria.mate.R;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.cloud.manager.CloudSameThreadListener;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.SimpleCloudStorageListener;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.manager.SyncListener;
import com.renreria.mate.controller.BaseNoteController;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.dialog.ContextMenuHelper;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;
import com.renreria.mate.edit.WillStrokeRenderer;
import com.renreria.mate.event.ReloadNotesEvent;
import com.renreria.mate.event.UndoRedoEvent;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.gesture.GestureListeners;
import com.renreria.mate.gesture.GestureManager;
import com.renreria.mate.gesture.InputSample;
import com.renreria.mate.gesture.LassoSelectionListener;
import com.renreria.mate.gesture.PanGestureHandler;
import com.renreria.mate.gesture.ScaleGestureHandler;
import com.renreria.mate.gesture.SelectionGestureHandler;
import com.renreria.mate.gesture.WritingTouchHandler;
import com.renreria.mate.gesture.WritingTouchListener;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;
import com.renreria.mate.listener.EditLayerListener;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.tools.ToolManager;
import com.renreria.mate.undo.OperationManager;
import com.renreria.mate.undo.UndoRedoStateListener;
import com.renreria.mate.undo.operation.Operation;
import com.renreria.mate.undo.operation.OperationChainListener;
import com.renreria.mate.undo.operation.OperationsChain;
import com.renreria.mate.undo.operation.layers.AddLayerOperation;
import com.renreria.mate.undo.operation.layers.LayerOperationPerformer;
import com.renreria.mate.undo.operation.layers.MoveLayerOperation;
import com.renreria.mate.undo.operation.layers.RemoveLayerOperation;
import com.renreria.mate.util.Clipboard;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.EditNoteView;
import com.renreria.mate.view.InkView;
import com.renreria.mate.view.PathRenderingView;
import com.renreria.mate.view.TransformablePathRenderingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the performer that layer operations call back into during undo and redo, and as
 * the UndoRedoStateListener whose addCommand and clearRedoStack feed the operation manager.
 */
public class EditNoteController extends BaseNoteController implements View.OnLongClickListener,
                                                                     UndoRedoStateListener, LayerOperationPerformer {

    private static final String TAG = EditNoteController.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Passed to OperationManager.getInstance when the controller is built.
     */
    private static final int MAX_ALLOWED_OPERATIONS_COUNT = 20;
    /**
     * Monitor shared by the sampler thread, the touch end and cancel paths, the selection move end
     * and saveChangesOnSync, which also waits on it until the sync save completes.
     */
    private final Object renderingLock = new Object();
    private EditNoteView editNoteView;
    /**
     * Single thread that runs InputSamplerTask on a fixed schedule. It is shut down in
     * releaseResources after the current schedule is cancelled.
     */
    private ScheduledExecutorService inputSamplerExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds only the newest pending sample. continueStroke overwrites it, so samples arriving
     * between two sampler ticks are not rendered. Whoever takes it with getAndSet(null) owns it
     * and recycles it.
     */
    private AtomicReference<InputSample> lastInputSample = new AtomicReference<>();
    private InputSamplerTask inputSamplerTask = new InputSamplerTask(this);
    /**
     * Null whenever no sampling schedule is running, which is how stopInputSampler knows there is
     * nothing to cancel.
     */
    private ScheduledFuture<?> samplerFuture;

    private EditLayerListener editLayerListener;
    private WillStrokeRenderer strokeRenderer;
    private SelectionGestureHandler lassoGesture;
    private InkView inkView;
    private TransformablePathRenderingView noteView;
    private GestureManager gestureManager;
    private ZoomAndPanGestureListener zoomAndPanGestureListener;
    private PathRenderingView pathRenderingView;

    private OperationManager operationManager;

    /**
     * System edge slop in pixels. isInputInViewRect widens each side of the accepted note
     * rectangle by this amount.
     */
    private float noteEdgeScaleSlop;

    private InkingListener inkingListener;
    /**
     * Given to every OperationsChain built in this class, so chain callbacks redraw the paths and
     * clear the renderer.
     */
    private OperationChainListener operationChainListener = this::redraw;
    private boolean pregenerateThumbnail;
    private ContextMenuHelper contextMenuHelper;
    //This coordinates refer to the rotated note so there is no need to map to any other space.
    private float[] contextMenuPositionInNoteCoordinates = new float[2];
    private View layerListAnchor;
    /**
     * True between a beginStroke the renderer accepted and the matching endStroke or cancel. It
     * decides whether a move continues the stroke or starts a new one.
     */
    private boolean inStroke;
    private long moveFPS = 0;
    private Clipboard clipboard;
    /**
     * The batched sampler path is taken only when this is true and the input comes from a stylus
     * or eraser.
     */
    private boolean eventSamplingEnabled = false;
    /**
     * Set when a sync touches this note with a non-delete edit. onSyncFinished reloads the note
     * only while this is set.
     */
    private boolean hasCloudEdits = false;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    private final SimpleCloudStorageListener cloudStorageListener = new SimpleCloudStorageListener() {

        @Override
        public void onSyncStarted(Payload parent, List<NodeEdit> changes) {
            if (!changes.isEmpty()) {
                for (NodeEdit edit : changes) {
                    if (edit.getPayload().equals(note.getId())) {
                        if (edit.getType() != NodeEdit.Type.DELETE) {
                            // The callback may arrive off the main thread, so the view call is
                            // posted to the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            Runnable saveChanges = new Runnable() {
                                public void run() {
                                    editNoteView.showLoadingIndicator();
                                }
                            };
                            handler.post(saveChanges);
                            if (operationManager.hasChanges()) {
                                //Save changes to database and wait
                                dismissSelection();
                                // Blocks this callback's thread until the database save reports
                                // completion.
                                saveChangesOnSync();
                                operationManager.reset(true);
                            }
                            hasCloudEdits = true;
                        } else {
                            quitWithoutSave();
                        }
                    }
                }
            }
        }

        @Override
        public void onSyncFinished(boolean successful) {
            if (hasCloudEdits && successful) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Looks the note up again by identifier and loads its full contents before the
                // layers go to the manipulator and renderer. If the lookup returns null, note
                // stays null and nothing else in this block runs.
                Runnable reloadNote = () -> {
                    String id = note.getIdentifier();
                    note = null;
                    note = databaseManager.findNoteById(id);
                    if (note != null) {
                        note = databaseManager.loadFullNote(note);
                        layerManipulator.setLayers(note.getLayers());
                        strokeRenderer.redrawPaths();
                        hasCloudEdits = false;
                        operationManager.reset(true);
                        pregenerateThumbnail = true;
                        editNoteView.toggleUndoRedoButtons(operationManager.canUndo(), operationManager.canRedo());
                    }
                };
                handler.post(reloadNote);
            }
        }

        // Used when the remote side deleted this note. It drops the selection and history,
        // finishes the renderer and leaves through onCancel without writing anything.
        private void quitWithoutSave() {
            dismissSelection();
            operationManager.reset(true);
            strokeRenderer.finish();
            listener.onCancel();
        }
    };
    /**
     * Registered on the selection view, the path rendering view and the stroke renderer.
     */
    private PathRenderingView.NotificationsListener notificationsListener = new PathRenderingView.NotificationsListener() {
        @Override
        public void onSizeChanged() {
            // A size change moves the note on screen, so an open context menu is moved or closed
            // to match.
            refreshContextMenuPosition();
        }

        @Override
        public void onRenderingFinished() {
            // Checked again inside the posted block because releaseResources can null editNoteView
            // between the post and the run.
            if (editNoteView != null) {
                editNoteView.post(() -> {
                    if (editNoteView != null) {
                        editNoteView.hideLoadingIndicator();
                    }
                });
            }
        }
    };
    private LayerManipulator.OnItemManipulatedListener layerSelectedClickListener = new LayerManipulator.OnItemManipulatedListener() {
        @Override
        public void onItemClicked(int position) {
            // Clicking any layer row clears the current stroke selection.
            strokeRenderer.dismissSelection();
        }

        @Override
        public void onSelectionChanged(int position) {
            pathRenderingView.redrawPaths();
        }

        @Override
        public void onContextMenuInvoked(View anchor) {
            // Keeps the long-pressed row as the anchor, so the layer menu opens next to it.
            layerListAnchor = anchor;
            showLayerContextMenuItems();
        }

        @Override
        public void onLayerMoved(int fromPosition, int toPosition) {
            // A drag reorder is recorded as an undoable chain.
            moveLayerOperation(fromPosition, toPosition);
        }
    };
    private GestureListeners.SelectionGestureListener selectionGestureListener = new LassoSelectionListener() {

        // Set only when a drag begins inside the lasso contour. The following drag and drag end
        // events move the selection only while it is set.
        private boolean isDraggingSelection;

        @Override
        public boolean onGestureDetectionTriggered(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDragStart(SelectionGestureHandler handler) {
            boolean insideSelectionContour = inkView.getSelectionView().isPointInsideSelectionContour(handler.getCurrentX(), handler.getCurrentY());

            if (insideSelectionContour) {
                isDraggingSelection = true;
                beginMove(handler.getCurrentX(), handler.getCurrentY());
            }
            return insideSelectionContour;
        }

        @Override
        public boolean onDrag(SelectionGestureHandler handler) {
            if (isDraggingSelection) {
                continueMove(handler.getCurrentX(), handler.getCurrentY());
            }
            return true;
        }

        @Override
        public boolean onDragEnd(SelectionGestureHandler handler) {
            if (isDraggingSelection) {
                endMove(handler.getCurrentX(), handler.getCurrentY());
                isDraggingSelection = false;
            }
            return true;
        }

        @Override
        public boolean onLongPressStart(SelectionGestureHandler handler) {
            int x = handler.getCurrentX();
            int y = handler.getCurrentY();
            boolean handled = false;
            if (inkingListener.noteViewRect.contains(x, y)) {
                Matrix transform = pathRenderingView.getInversePathTransformation();
                float[] point = new float[]{x, y};
                transform.mapPoints(contextMenuPositionInNoteCoordinates, point);
                handled = showSelectionContextMenu();
            }
            return handled;
        }

        private void beginMove(int currX, int currY) {
            strokeRenderer.beginMove(currX, currY);
        }

        private void continueMove(int currX, int currY) {
            strokeRenderer.continueMove(currX, currY);
        }

        private void endMove(int currX, int currY) {
            // The move end takes renderingLock, so it cannot interleave with the sampler or with a
            // sync save.
            synchronized (renderingLock) {
                strokeRenderer.endMove(currX, currY);
            }
        }
    };
    /**
     * Also attached to the redo popup, so the redo id can arrive here from that popup when the
     * layout has no redo button.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.edit_note_btn_undo:
                    undo(view);
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Undo");
                    break;
                case R.id.edit_note_btn_redo:
                    redo();
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Redo");
                    break;
                case R.id.edit_note_btn_eraser:
                    activateTool(ToolManager.ToolType.ERASER);
                    break;
                case R.id.edit_note_btn_pen:
                    activateTool(ToolManager.ToolType.PEN);
                    break;
                case R.id.edit_note_btn_selection:
                    select();
                    break;
                case R.id.edit_note_btn_save:
                    save();
                    break;
            }
        }
    };
    /**
     * Paste runs in an AsyncTask that shows the loading indicator, and an error dialog appears if
     * the clipboard content does not fit the note.
     */
    private View.OnClickListener selectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.context_menu_item_copy:
                    copySelection();
                    break;
                case R.id.context_menu_item_copy_as_new:
                    copyAsNewPage();
                    break;
                case R.id.context_menu_item_cut:
                    cutSelection();
                    break;
                case R.id.context_menu_item_delete:
                    deleteSelection();
                    break;
                case R.id.context_menu_item_paste:
                    pasteSelectionWorkOrder().execute();
                    break;
            }
        }
    };
    /**
     * Any id not handled here throws, so new layer menu entries must be added to this switch.
     */
    private View.OnClickListener layerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.context_menu_item_copy:
                    copyLayer();
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Copy Layer Used");
                    break;
                case R.id.context_menu_item_paste:
                    pasteLayerWorkOrder().execute();
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Paste Layer Used");
                    break;
                case R.id.context_menu_item_delete:
                    deleteLayer();
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Delete Layer Used");
                    break;
                case R.id.context_menu_item_merge:
                    mergeLayerWorkOrder().execute();
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Merge Previous Layer Used");
                    break;
                case R.id.context_menu_item_split:
                    // The manipulator's layers are copied into the note and stored before the
                    // split request is sent, so the split works on saved data.
                    setDataToNote();
                    editNoteView.showLoadingIndicator();
                    saveNote(new CloudSameThreadListener<Note>() {
                        @Override
                        public void onCompleted(Note result, boolean success) {
                            splitLayer();
                            editNoteView.hideLoadingIndicator();
                        }
                    });
                    break;
                default:
                    throw new IllegalArgumentException("View with id: " + view.getId() + " was not found");
            }
        }
    };
    /**
     * Used by backgroundSave. It only hides the loading indicator and leaves the screen open.
     */
    private CloudSameThreadListener backgroundListener = new CloudSameThreadListener() {
        @Override
        public void onCompleted(Object result, boolean success) {
            if (editNoteView != null) {
                editNoteView.hideLoadingIndicator();
            }
        }
    };

    /**
     * Order matters here. The layer manipulator must exist before the stroke renderer, which takes
     * it, and noteView must be fetched before setupGestures, which builds the zoom listener on it.
     * note comes from the base controller.
     */
    public EditNoteController(EditNoteView editNoteView, EditLayerListener listener, RecyclerView layerList, int currentNotePosition) {
        super(editNoteView, listener, currentNotePosition);
        this.editNoteView = editNoteView;
        this.editLayerListener = listener;
        this.clipboard = Clipboard.getInstance();

        operationManager = OperationManager.getInstance(MAX_ALLOWED_OPERATIONS_COUNT);
        inkView = editNoteView.getInkView();
        inkView.getSelectionView().setRenderingViewNotificationsListener(notificationsListener);

        pathRenderingView = inkView.getPathRenderingView();
        pathRenderingView.setRenderingViewNotificationsListener(notificationsListener);
        layerManipulator = new LayerManipulator(getContext(), note, layerList, layerSelectedClickListener);

        strokeRenderer = new WillStrokeRenderer(editNoteView.getInkView(), this, layerManipulator, note);
        strokeRenderer.setNotificationsListener(notificationsListener);

        noteView = inkView.getNoteViewGroup();
        noteView.setNoteInfo(note);
        layerListAnchor = editNoteView.findViewById(R.id.layer_list);
        // Registered here and removed again in releaseResources.
        cloudManager.setCloudStorageListener(cloudStorageListener);
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(getContext());
        firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Content Edit Started");
        setupGestures();
    }

    @Override
    public boolean onBackPressed() {
        save();
        return true;
    }

    @Override
    protected void saveStrokes() {
        progressDialog = createDialog(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        if (operationManager.canUndo()) {
            setDataToNote();
        } else {
            listener.onCancel();
        }
    }

    protected void showProgressDialog() {
        progressDialog = createDialog(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureManager.onTouchEvent(event);
    }

    @Override
    public boolean onLongClick(View v) {
        boolean hasRedoButton = editNoteView.findViewById(R.id.edit_note_btn_redo) != null;
        if (v.getId() == R.id.edit_note_btn_undo && !hasRedoButton) {
            showRedoContextOption(v);
        }
        return false;
    }

    @Override
    public void addCommand(Operation operation) {
        operationManager.save(operation);
        updateUndoRedoButtons();
    }

    @Override
    public void clearRedoStack() {
        operationManager.clearRedo();
        updateUndoRedoButtons();
    }

    @Override
    public void addLayer(Layer layer, int atIndex) {
        layerManipulator.addLayer(atIndex, layer);
    }

    @Override
    public void removeLayer(int atIndex) {
        layerManipulator.removeLayer(atIndex);
    }

    @Override
    public void moveLayer(int fromPosition, int toPosition) {
        layerManipulator.moveItem(fromPosition, toPosition);
    }

    @Override
    protected void initManipulation(RenderListener renderListener) {
        Handler mainHandler = new Handler(getContext().getMainLooper());

        Runnable myRunnable = () -> {
            layerManipulator.setLayers(note.getLayers());
            strokeRenderer.redrawPaths(renderListener);
        };

        mainHandler.post(myRunnable);
    }

    public View.OnClickListener getToolbarClickListener() {
        return toolbarClickListener;
    }

    public ToolManager.ToolType getSelectedTool() {
        return strokeRenderer.getSelectedTool();
    }

    /**
     * Restores the tool chosen before the screen was recreated.
     */
    public void setOnRestoreSelectedTool(ToolManager.ToolType selectedTool) {
        strokeRenderer.setSelectedTool(selectedTool);
    }

    /**
     * Leaving the screen writes pending changes in the background but keeps the editor open.
     */
    public void onPause() {
        backgroundSave();
    }

    public void onStop() {
        firebaseAnalyticsUtils.makeEndEditModeAnalyticsEvent("EditNote");
    }


    /**
     * Resets the renderer's zoom and pan transformation whenever the screen returns.
     */
    public void onResume() {
       strokeRenderer.resetTransformation();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSyncStatusEvent(SyncStatusEvent event) {
        switch (event.syncStatus) {
            default:
                break;
        }
    }

    public void updateEraserIndicator(float radius, float x, float y) {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UndoRedoEvent event) {
        editNoteView.toggleUndoRedoButtons(operationManager.canUndo(), operationManager.canRedo());
    }

    /**
     * The layer menu, marked 2, is only closed because its anchor row may have moved. The
     * selection menu is closed and opened again at the position computed again from the stored
     * note coordinates.
     */
    public void refreshContextMenuPosition() {
        if (contextMenuHelper != null && contextMenuHelper.isContextMenuDialogShowing()) {
            // 2 marks the layer menu
            if (contextMenuHelper.getMenuShown() == 2) {
                contextMenuHelper.dismissContextMenuDialog();
            } else {
                contextMenuHelper.dismissContextMenuDialog();
                showSelectionContextMenu();
            }
        }
    }

    /**
     * Rotates by the negative of the note's orientation angle around the center of the given
     * bounds. For example, if getDegrees gives 90 for bounds (0,0,100,50), the result is a -90
     * degree rotation about (50,25).
     */
    public Matrix getCurrentNoteRotation(RectF bounds) {
        Matrix result = new Matrix();
        float degrees = OrientationUtils.getDegrees(note.getOrientation());
        result.setRotate(-degrees, bounds.centerX(), bounds.centerY());
        return result;
    }

    /**
     * splittingIndex must lie between 0 and the stroke count, or subList throws. The chain removes
     * the original layer, puts strokes before the index at the same position and the rest just
     * above it. Example: a 5-stroke layer at index 2 split at 3 gives strokes 0 to 2 at index 2
     * and strokes 3 and 4 at index 3.
     */
    public void splitCurrentLayer(int splittingIndex) {
        int selectedLayerIndex = layerManipulator.getSelectedLayerIndex();
        Layer selectedLayer = layerManipulator.getSelectedLayer();
        List<Stroke> selectedLayerStrokes = selectedLayer.getStrokes();
        List<Stroke> firstPartStrokes = selectedLayerStrokes.subList(0, splittingIndex);
        List<Stroke> secondPartStrokes = selectedLayerStrokes.subList(splittingIndex, selectedLayerStrokes.size());
        Layer firstPart = new Layer(note, firstPartStrokes);
        Layer secondPart = new Layer(note, secondPartStrokes);
        OperationsChain chain = new OperationsChain(operationChainListener);
        removeLayerOperation(chain, selectedLayer, selectedLayerIndex);
        addLayerOperation(chain, firstPart, selectedLayerIndex);
        selectedLayerIndex++;
        addLayerOperation(chain, secondPart, selectedLayerIndex);
        addCommand(chain);
        chain.onChainEnded();
    }

    /**
     * The sampler is cancelled before its executor is shut down. The views are nulled last, so
     * anything posted later must check editNoteView for null.
     */
    public void releaseResources() {
        stopInputSampler();
        inputSamplerExecutor.shutdownNow();
        strokeRenderer.releaseResources();
        pathRenderingView.releaseResources();
        editNoteView.releaseResources();
        cloudManager.deleteCloudStorageListener(cloudStorageListener);
        editNoteView = null;
        inkView = null;
        noteView = null;
        pathRenderingView = null;
        notificationsListener = null;
    }

    /**
     * Cached thumbnails for this note are invalidated before the save, so they are built again
     * from the saved content.
     */
    private void saveNote(CloudTransactionListener<Note> listener) {
        RasterCacheUtils.invalidateThumbs(getContext(), note.getIdentifier());
        databaseManager.saveNote(note, listener);
    }

    @NonNull
    private WorkOrder mergeLayerWorkOrder() {
        return new WorkOrder() {
            @Override
            protected Boolean doInBackground(Void... params) {
                mergeLayers();
                return true;
            }
        };
    }

    @NonNull
    private WorkOrder pasteLayerWorkOrder() {
        return new WorkOrder() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return pasteLayer();
            }

            @Override
            protected void onPostExecute(Boolean executed) {
                if (!executed) {
                    createPasteLayerErrorDialog();
                }
                editNoteView.hideLoadingIndicator();
            }
        };
    }

    @NonNull
    private WorkOrder pasteSelectionWorkOrder() {
        return new WorkOrder() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return pasteSelection();
            }

            @Override
            protected void onPostExecute(Boolean executed) {
                if (!executed) {
                    createPasteErrorDialog();
                }
                editNoteView.hideLoadingIndicator();
            }
        };
    }

    /**
     * If there is unsaved history or the selection has been moved, the user first chooses whether
     * to save the current note. Otherwise the selection is copied without saving.
     */
    private void copyAsNewPage() {
        if (operationManager.canUndo() || strokeRenderer.selectionHasMoved()) {
            createCopyToNewPageDialog();
        } else {
            copyToNewPage(false);
        }
    }

    private void createCopyToNewPageDialog() {
        new CustomDialog.Builder(getContext())
                .setPositiveButtonClickListener(view -> copyToNewPage(true))
                .setNegativeButtonClickListener(view -> copyToNewPage(false))
                .setTitleText(R.string.edit_mode_copy_new_page_title)
                .setDescriptionText(R.string.edit_mode_copy_new_page_description)
                .setPositiveButtonText(R.string.common_save)
                .setNegativeButtonText(R.string.common_discard)
                .build()
                .show();
    }

    /**
     * Builds a new note with the same orientation and size. Its single layer holds the clipboard
     * strokes with the selection's device transformation applied, and the language comes from the
     * account preferences. The current note is saved first only when requested and history exists.
     * The new note is added with a listener that posts a reload event and reports the new note's
     * identifier. History is then reset.
     */
    private void copyToNewPage(boolean saveCurrentNoteChanges) {
        showProgressDialog();

        // finish tool strokes so they are not go over new page.
        strokeRenderer.finish();

        // get selection group transformation in device coordinates
        Matrix transformation = pathRenderingView.getSelectionTransformation();

        // copy selection strokes to clipboard
        copySelection();

        dismissSelection();

        newNote = new Note(System.currentTimeMillis(), note.getOrientation(), note.getWidthDP(), note.getHeightDP());
        Layer layer = new Layer(newNote, clipboard.getStrokes(), transformation);
        newNote.addLayer(layer);

        InkSpaceAccountPreferences inkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(getContext());
        newNote.setLanguage(inkSpaceAccountPreferences.getCloudHWRLanguage());

        if (saveCurrentNoteChanges && operationManager.canUndo()) {
            setDataToNote();
            RasterCacheUtils.invalidateThumbs(getContext(), note.getIdentifier());
            databaseManager.saveNote(note, null);
        }

        databaseManager.addNote(newNote, getCloudListener(true));
        operationManager.reset(true);
    }

    /**
     * Stores the lasso stroke, the selected strokes, their bounds and the note's rotation about
     * their center. Paste inverts this rotation and applies the target note's rotation, so when
     * both rotations are about the same center and angle they cancel.
     */
    private void copySelection() {
        Matrix transformation = new Matrix();
        RectF bounds = strokeRenderer.getSelectedStrokesBounds();
        transformation.postConcat(getCurrentNoteRotation(bounds));
        clipboard.updateClipboardData(strokeRenderer.getSelectionStroke(), strokeRenderer.getSelectedStrokes(), strokeRenderer.getSelectedStrokesBounds(), transformation);
    }

    /**
     * The copy must come first, because deleting clears the selection that the copy reads.
     */
    private void cutSelection() {
        copySelection();
        deleteSelection();
    }

    private void deleteSelection() {
        strokeRenderer.deleteSelection();
    }

    /**
     * Runs on the AsyncTask worker thread. The clipboard bounds are mapped through the combined
     * transform and moved to (0,0), so only the rotated extent is compared with the original note
     * bounds, not where it will land. For example, a 300x100 selection turned 90 degrees becomes
     * 100x300 and fails against 200x250 bounds. When it fits, every stroke and the lasso are
     * rebuilt with the transform and pasted at the context menu position.
     */
    private boolean pasteSelection() {
        Point point = getSelectionContextMenuPosition();
        Matrix transformation = new Matrix();
        clipboard.getOriginTransformation().invert(transformation);
        RectF bounds = clipboard.getDataBounds();
        transformation.postConcat(getCurrentNoteRotation(bounds));
        transformation.mapRect(bounds);
        bounds.offsetTo(0, 0);
        boolean pasted;
        if (pathRenderingView.getOriginalNoteBounds().contains(bounds)) {
            List<Stroke> strokes = new ArrayList<>(clipboard.getStrokes().size());
            Stroke selectionStroke = new StrokeBuilder().setStroke(clipboard.getSelectionStroke()).setTransformation(transformation).build();
            for (Stroke stroke : clipboard.getStrokes()) {
                Stroke newStroke = new StrokeBuilder().setStroke(stroke).setTransformation(transformation).build();
                strokes.add(newStroke);
            }
            strokeRenderer.pasteSelection(point.x, point.y, selectionStroke, strokes);
            pasted = true;
        } else {
            pasted = false;
        }
        return pasted;
    }

    /**
     * The bounds are the whole note, and the selection stroke is null. The menus tell the two
     * kinds of clipboard content apart by that null: paste layer needs it null, and the selection
     * paste menu needs it set.
     */
    private void copyLayer() {
        Layer currentLayer = layerManipulator.getSelectedLayer();
        RectF currentLayerDimensions = new RectF(0, 0, note.getWidthDP(), note.getHeightDP());
        Matrix transformation = new Matrix();
        transformation.postConcat(getCurrentNoteRotation(currentLayerDimensions));
        clipboard.updateClipboardData(null, currentLayer.getStrokes(), currentLayerDimensions, transformation);
    }

    /**
     * Moves the copied layer so its center lands on this note's center, then applies this note's
     * rotation. For example, copying from a 100x200 note (center 50,100) into a 200x100 note
     * (center 100,50) gives dx=50 and dy=-50. It uses the same size check as a selection paste and
     * inserts the layer just above the selected one.
     */
    private boolean pasteLayer() {
        Matrix inverseOriginTransform = new Matrix();
        clipboard.getOriginTransformation().invert(inverseOriginTransform);
        RectF bounds = clipboard.getDataBounds();
        RectF currentBounds = new RectF(0, 0, note.getWidthDP(), note.getHeightDP());
        float[] copiedLayerCenterPoint = {bounds.centerX(), bounds.centerY()};
        float[] currentLayerCenterPoint = {currentBounds.centerX(), currentBounds.centerY()};
        float dx = currentLayerCenterPoint[0] - copiedLayerCenterPoint[0];
        float dy = currentLayerCenterPoint[1] - copiedLayerCenterPoint[1];
        inverseOriginTransform.postTranslate(dx, dy);
        inverseOriginTransform.postConcat(getCurrentNoteRotation(currentBounds));
        inverseOriginTransform.mapRect(bounds);
        bounds.offsetTo(0, 0);

        boolean pasted;
        if (pathRenderingView.getOriginalNoteBounds().contains(bounds)) {
            final int pasteIndex = layerManipulator.getSelectedLayerIndex() + 1;
            List<Stroke> transformedStrokes = new ArrayList<>(clipboard.getStrokes().size());
            for (Stroke stroke : clipboard.getStrokes()) {
                Stroke transformedStroke = new StrokeBuilder().setStroke(stroke).setTransformation(inverseOriginTransform).build();
                transformedStrokes.add(transformedStroke);
            }
            Layer copiedLayer = new Layer(note, transformedStrokes);
            OperationsChain chain = new OperationsChain(operationChainListener);
            addLayerOperation(chain, copiedLayer, pasteIndex);
            addCommand(chain);
            chain.onChainEnded();
            pasted = true;
        } else {
            pasted = false;
        }
        return pasted;
    }

    /**
     * Recorded with an AddLayerOperation as its inverse. The layer menu disables delete when only
     * one layer remains.
     */
    private void deleteLayer() {
        OperationsChain chain = new OperationsChain(operationChainListener);
        Layer layer = layerManipulator.getSelectedLayer();
        int index = layerManipulator.getSelectedLayerIndex();
        removeLayerOperation(chain, layer, index);
        addCommand(chain);
        chain.onChainEnded();
    }

    /**
     * Needs a selected index above 0, which the menu enforces. The bottom layer's strokes come
     * first. Inserting the merged layer at the bottom index pushes both sources up one, so
     * removing that next index twice removes bottom, then current. Example: [A,B,C] with C
     * selected becomes [A,M,B,C], then [A,M,C], then [A,M].
     */
    private void mergeLayers() {
        int currentLayerIndex = layerManipulator.getSelectedLayerIndex();
        int bottomLayerIndex = currentLayerIndex - 1;
        Layer currentLayer = layerManipulator.getSelectedLayer();
        Layer bottomLayer = layerManipulator.getLayer(bottomLayerIndex);

        List<Stroke> mergedLayerStrokes = new ArrayList<>();
        mergedLayerStrokes.addAll(bottomLayer.getStrokes());
        mergedLayerStrokes.addAll(currentLayer.getStrokes());

        Layer mergedLayer = new Layer(note, mergedLayerStrokes);
        OperationsChain chain = new OperationsChain(operationChainListener);
        addLayerOperation(chain, mergedLayer, bottomLayerIndex);
        bottomLayerIndex++;
        removeLayerOperation(chain, bottomLayer, bottomLayerIndex);
        removeLayerOperation(chain, currentLayer, bottomLayerIndex);
        addCommand(chain);
        chain.onChainEnded();
    }

    /**
     * Passes the selected layer's identifier to the edit layer listener, which handles the split
     * from there.
     */
    private void splitLayer() {
        String activeLayerIdentifier = layerManipulator.getSelectedLayer().getIdentifier();
        editLayerListener.onSplitLayerRequested(activeLayerIdentifier);

    }

    /**
     * Only the inverse move, from toPosition back to fromPosition, is recorded. This method does
     * not reorder the layer list itself.
     */
    private void moveLayerOperation(int fromPosition, int toPosition) {
        OperationsChain chain = new OperationsChain(operationChainListener);
        chain.addOperation(new MoveLayerOperation(this, toPosition, fromPosition));
        addCommand(chain);
        chain.onChainEnded();
    }

    /**
     * Records the inverse first (re-adding the layer at the same index), then removes the layer
     * from the list.
     */
    private void removeLayerOperation(OperationsChain chain, Layer layer, int atIndex) {
        chain.addOperation(new AddLayerOperation(this, layer, atIndex));
        removeLayer(atIndex);
    }

    /**
     * Records the inverse first (removing the layer again), then inserts the layer at layerIndex.
     */
    private void addLayerOperation(OperationsChain chain, Layer layer, int layerIndex) {
        chain.addOperation(new RemoveLayerOperation(this, layer, layerIndex));
        addLayer(layer, layerIndex);
    }

    /**
     * Shown only while the anchor row is visible. Paste needs clipboard data holding a layer,
     * merge needs a layer below, and delete needs more than one layer. If the space under the
     * anchor is no more than 2.7 row heights, the rect is null. For example, on a 1920 pixel
     * screen with a 100 pixel row at y=1700: 220 <= 270.
     */
    private void showLayerContextMenuItems() {
        if (layerListAnchor != null) {
            if (layerListAnchor.getVisibility() == View.VISIBLE) {
                contextMenuHelper = new ContextMenuHelper(getContext());
                contextMenuHelper.setOnClickListener(layerClickListener);
                Point point = getViewCoordinates(layerListAnchor);
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), R.array.layer_item_context_menu);
                MenuItemData pasteItem = menuData.getDataFor(R.id.context_menu_item_paste);
                MenuItemData mergeItem = menuData.getDataFor(R.id.context_menu_item_merge);
                menuData.getDataFor(R.id.context_menu_item_split);
                MenuItemData deleteItem = menuData.getDataFor(R.id.context_menu_item_delete);
                pasteItem.enabled = !clipboard.isClipboardEmpty() && clipboard.getSelectionStroke() == null;
                mergeItem.enabled = layerManipulator.getSelectedLayerIndex() > 0;
                deleteItem.enabled = layerManipulator.getLayers().size() > 1;
                Rect viewRect = new Rect(point.x - (layerListAnchor.getWidth() / 2), point.y, metrics.widthPixels, metrics.heightPixels);
                if ((metrics.heightPixels - point.y) <= (layerListAnchor.getHeight() * 2.7)) {
                    viewRect = null;
                }
                contextMenuHelper.showMenu(point.x, point.y, viewRect, menuData, R.style.ContextMenu_OverFlow);
                contextMenuHelper.setMenuShown(2);
            }
        }
    }

    /**
     * An active selection gets the selection menu. Otherwise a clipboard holding a lasso copy gets
     * the paste menu. With neither, nothing is shown and false lets the long press go unhandled.
     * The menu is moved down half a toolbar height and marked 1 for refreshContextMenuPosition.
     */
    private boolean showSelectionContextMenu() {
        contextMenuHelper = new ContextMenuHelper(getContext());
        contextMenuHelper.setOnClickListener(selectionClickListener);
        final MenuData<MenuItemData> selectionMenuData = ListMenuFactory.getMenuData(getContext(), R.array.selection_context_menu);
        final MenuData<MenuItemData> pasteMenuData = ListMenuFactory.getMenuData(getContext(), R.array.paste_context_option);
        final int toolbarHeight = editNoteView.getToolbar().getHeight() / 2;
        Point point = getSelectionContextMenuPosition();
        boolean displayed = false;
        MenuData<MenuItemData> menuData = null;
        int styleId = 0;
        if (strokeRenderer.isSelectionActive()) {
            menuData = selectionMenuData;
            styleId = R.style.ContextMenu_Selection;
            displayed = true;
        } else if (!clipboard.isClipboardEmpty() && clipboard.getSelectionStroke() != null) {
            menuData = pasteMenuData;
            styleId = R.style.ContextMenu_Paste;
            displayed = true;
        }

        if (displayed) {
            Rect viewRect = new Rect(editNoteView.getLeft(), editNoteView.getTop(), editNoteView.getRight(), editNoteView.getBottom());
            contextMenuHelper.showMenu(point.x, point.y + toolbarHeight, viewRect, menuData, styleId);
            contextMenuHelper.setMenuShown(1);
        }
        return displayed;
    }

    /**
     * Maps the stored note coordinates through the current path transform into view coordinates,
     * truncating to int, so the position follows the zoom and pan.
     */
    private Point getSelectionContextMenuPosition() {
        Matrix transformation = pathRenderingView.getPathTransformation();
        float[] point = new float[2];
        transformation.mapPoints(point, contextMenuPositionInNoteCoordinates);
        return new Point((int) point[0], (int) point[1]);
    }

    /**
     * Screen position of the anchor, moved left by its own width.
     */
    private Point getViewCoordinates(View anchor) {
        int[] coords = new int[2];
        anchor.getLocationOnScreen(coords);
        coords[0] -= anchor.getWidth();
        return new Point(coords[0], coords[1]);
    }

    /**
     * Switching to pen or eraser drops the selection first. select() below does not, so the
     * selection stays when the lasso tool is chosen.
     */
    private void activateTool(ToolManager.ToolType toolType) {
        dismissSelection();
        strokeRenderer.setSelectedTool(toolType);
        editNoteView.updateToolbarButtons(toolType);
    }

    private void select() {
        strokeRenderer.setSelectedTool(ToolManager.ToolType.SELECTION);
        editNoteView.updateToolbarButtons(ToolManager.ToolType.SELECTION);
    }

    /**
     * Closes the selection and finishes the renderer before checking for changes. With changes,
     * the layers are written, history is reset without waiting for the save, and listener.onSave
     * runs from the database callback. Without changes, it leaves through onCancel.
     */
    private void save() {
        dismissSelection();
        strokeRenderer.finish();
        if (operationManager.hasChanges()) {
            editNoteView.showLoadingIndicator();
            setDataToNote();
            saveNote(getCloudListener(false));
            operationManager.reset(true);
            firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Canvas Saved");
        } else {
            operationManager.reset(true);
            listener.onCancel();
        }
    }

    /**
     * Unlike save, it does not finish the renderer, it passes false to reset, and the save's
     * callback only hides the indicator, so editing can go on afterwards.
     */
    private void backgroundSave() {
        dismissSelection();
        if (operationManager.hasChanges()) {
            setDataToNote();
            editNoteView.showLoadingIndicator();
            saveNote(backgroundListener);
            operationManager.reset(false);
            firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Canvas Saved");
        }
    }

    /**
     * SyncListener is given the lock it signals on completion. wait releases renderingLock while
     * blocked, and the loop checks isFinished again after every wake, so spurious wakeups and
     * interruptions do not end the wait early.
     */
    private void saveChangesOnSync() {
        SyncListener<Note> noteListener = new SyncListener<>(renderingLock);
        synchronized (renderingLock) {
            saveNote(noteListener);

            while (!noteListener.isFinished()) {
                try {
                    renderingLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Every layer gets a new modification time, whether or not it changed.
     */
    private void setDataToNote() {
        note.setLayers(layerManipulator.getLayers());
        for (Layer layer : note.getLayers()) {
            layer.setLastModifiedDate(System.currentTimeMillis());
        }
    }

    @NonNull
    private CloudSameThreadListener getCloudListener(boolean postReloadEvent) {
        return new CloudSameThreadListener() {
            @Override
            public void onCompleted(Object result, boolean success) {
                dismissDialog();
                String identifier = note.getIdentifier();
                if (newNote != null) {
                    identifier = newNote.getIdentifier();
                }

                if (postReloadEvent) {
                    EventBusProvider.getAppEventBus().postSticky(new ReloadNotesEvent());
                }

                listener.onSave(identifier);
            }
        };
    }

    /**
     * With nothing to undo and no redo button in the layout, it opens the redo popup instead.
     */
    private void undo(View view) {
        boolean hasRedoBtn = editNoteView.findViewById(R.id.edit_note_btn_redo) != null;
        if (operationManager.canUndo()) {
            dismissSelection();
            operationManager.undo();
            updateUndoRedoButtons();
        } else if (!hasRedoBtn) {
            showRedoContextOption(view);
        }
    }

    /**
     * Does not check canRedo itself. The redo popup entry is disabled when there is nothing to
     * redo.
     */
    private void redo() {
        dismissSelection();
        operationManager.redo();
        updateUndoRedoButtons();
    }

    /**
     * Four handlers are registered on the gesture manager, each non-blocking and still receiving
     * events while blocked, so they all see the same touch stream. The layout listener runs on a
     * later layout pass, by which time inkingListener has been assigned below. It updates the note
     * rect only once the view has a non-zero size. The renderer and the inking listener both
     * receive zoom and pan transformations.
     */
    private void setupGestures() {
        gestureManager = new GestureManager();
        float density = editNoteView.getContext().getResources().getDisplayMetrics().density;
        noteEdgeScaleSlop = ViewConfiguration.get(editNoteView.getContext()).getScaledEdgeSlop();
        zoomAndPanGestureListener = new ZoomAndPanGestureListener(noteView, density);
        editNoteView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if ((right - left) > 0 && (bottom - top) > 0) {
                    inkingListener.setNoteViewRect(inkView.getNoteViewRect());
                    zoomAndPanGestureListener.setTransformable(noteView);
                }
            }
        });

        inkingListener = new InkingListener();
        final WritingTouchHandler inkingGestureHandler = new WritingTouchHandler(inkingListener, 10, density);
        inkingGestureHandler.setBlocking(false);
        inkingGestureHandler.setReceiveEventsWhenBlocked(true);
        final ScaleGestureHandler scaleGestureHandler = new ScaleGestureHandler(zoomAndPanGestureListener, getContext(), 1);
        scaleGestureHandler.setBlocking(false);
        scaleGestureHandler.setReceiveEventsWhenBlocked(true);

        final PanGestureHandler panGestureHandler = new PanGestureHandler(zoomAndPanGestureListener, getContext(), 2);
        panGestureHandler.setBlocking(false);
        panGestureHandler.setReceiveEventsWhenBlocked(true);

        lassoGesture = new SelectionGestureHandler(selectionGestureListener, inkView.getContext(), 3);
        lassoGesture.setBlocking(false);
        lassoGesture.setReceiveEventsWhenBlocked(true);

        zoomAndPanGestureListener.addTransformationListener(strokeRenderer);
        zoomAndPanGestureListener.addTransformationListener(inkingListener);

        gestureManager.registerGestureHandler(inkingGestureHandler);
        gestureManager.registerGestureHandler(scaleGestureHandler);
        gestureManager.registerGestureHandler(panGestureHandler);
        gestureManager.registerGestureHandler(lassoGesture);
    }

    /**
     * Callback given to every operation chain.
     */
    private void redraw() {
        strokeRenderer.redrawPaths();
        strokeRenderer.clear();
    }

    /**
     * Single entry popup, enabled only when redo is possible. Clicks go through the toolbar
     * listener, and the popup stays open, so redo can be pressed again.
     */
    private void showRedoContextOption(View v) {
        ContextMenuHelper redoMenuHelper = new ContextMenuHelper(getContext());
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), R.array.redo_context_option);
        MenuItemData data = menuData.getDataAt(0);
        data.enabled = operationManager.canRedo();
        redoMenuHelper.setOnClickListener(toolbarClickListener);
        redoMenuHelper.keepShowingAfterClick(true);
        redoMenuHelper.showMenu(v, menuData, R.style.ContextMenu_Redo);
    }

    /**
     * Refreshing the buttons goes through the event bus, not through direct view calls, so callers
     * need not be on the main thread.
     */
    private void updateUndoRedoButtons() {
        EventBusProvider.getAppEventBus().post(new UndoRedoEvent());
    }

    /**
     * Returns a pooled copy that the caller owns and must recycle or pass on. Pressure is set to
     * -1 for any tool other than stylus or eraser.
     */
    private InputSample obtainInputSample(InputSample sample) {
        InputSample input = InputSample.obtain(sample);
        if (input.toolType != InputSample.ToolType.STYLUS && input.toolType != InputSample.ToolType.ERASER) {
            input.pressure = -1;
        }
        return input;
    }

    /**
     * Cancels any running schedule first, then runs every 16 ms, about 62 times a second.
     */
    private void startInputSampler() {
        stopInputSampler();
        samplerFuture = inputSamplerExecutor.scheduleAtFixedRate(inputSamplerTask, 16, 16, TimeUnit.MILLISECONDS);
    }

    /**
     * The pending sample is taken out before the future is cancelled with interruption, and it is
     * recycled here because no tick will consume it.
     */
    private void stopInputSampler() {
        if (samplerFuture != null) {
            InputSample input = lastInputSample.getAndSet(null);
            samplerFuture.cancel(true);
            samplerFuture = null;
            if (input != null) {
                input.recycle();
            }
        }
    }

    private void dismissSelection() {
        strokeRenderer.dismissSelection();
    }

    private void createPasteErrorDialog() {
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.edit_mode_paste_error_title)
                .setDescriptionText(R.string.edit_mode_paste_error_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .build()
                .show();
    }

    private void createPasteLayerErrorDialog() {
        new CustomDialog.Builder(getContext())
                .setTitleText(R.string.edit_mode_paste_layer_error_title)
                .setDescriptionText(R.string.edit_mode_paste_layer_error_description)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .build()
                .show();
    }

    /**
     * Holds the controller through a weak reference, so the scheduled task does not keep it alive.
     * Each tick takes renderingLock, consumes the newest sample and recycles it.
     */
    static class InputSamplerTask implements Runnable {

        long timestamp;
        private WeakReference<EditNoteController> editNoteController;

        public InputSamplerTask(EditNoteController editNoteController) {
            this.editNoteController = new WeakReference<>(editNoteController);
        }

        @Override
        public void run() {
            EditNoteController editNoteController = this.editNoteController.get();
            if (editNoteController != null) {
                synchronized (editNoteController.renderingLock) {
                    timestamp = SystemClock.uptimeMillis();
                    InputSample sample = editNoteController.lastInputSample.getAndSet(null);
                    if (sample != null) {
                        float radius = editNoteController.strokeRenderer.continueStroke(sample);
                        editNoteController.updateEraserIndicator(radius, sample.x, sample.y);
                        sample.recycle();
                    }
                }
            }
        }
    }

    /**
     * Shows the loading indicator before the background work and hides it afterwards.
     * doInBackground runs on the AsyncTask worker thread.
     */
    private abstract class WorkOrder extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            editNoteView.showLoadingIndicator();
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            editNoteView.hideLoadingIndicator();
        }
    }

    /**
     * Turns writing touches into stroke calls. Touches inside the selection contour are left to
     * the lasso drag, and touches outside the current note rect widened by the slop do not draw.
     */
    private class InkingListener implements WritingTouchListener, ZoomAndPanGestureListener.TransformationListener {
        /**
         * The layout time rectangle. currentViewRect is the same rectangle after the latest zoom
         * or pan.
         */
        private RectF noteViewRect = new RectF();
        private RectF currentViewRect = new RectF();
        /**
         * Pooled sample reused for the last accepted point, which the move threshold and the dot
         * check compare against.
         */
        private InputSample previousPoint = InputSample.obtain();
        private int strokePointsCount = 0;

        @Override
        public boolean onGestureDetectionTriggered(MotionEvent event) {
            return true;
        }

        @Override
        public void onGestureInterrupted() {
            onTouchCancelled(true);
        }

        @Override
        public void onTouchBegin(WritingTouchHandler handler) {
            InputSample input = obtainInputSample(handler.getCurrentInputSample());
            boolean insideSelectionContour = inkView.getSelectionView().isPointInsideSelectionContour((int) input.x, (int) input.y);
            if (!insideSelectionContour) {
                if (isInputInViewRect(input)) {
                    beginStroke(input);
                } else {
                    input.recycle();
                }
            }
        }

        @Override
        public void onTouchMove(WritingTouchHandler handler) {
            moveFPS = System.currentTimeMillis();
            InputSample input = obtainInputSample(handler.getCurrentInputSample());
            boolean inRect = isInputInViewRect(input);
            boolean insideSelectionContour = inkView.getSelectionView().isPointInsideSelectionContour((int) input.x, (int) input.y);

            if (!insideSelectionContour) {
                if (inRect) {
                    if (inStroke) {
                        continueStroke(input);
                    } else {
                        beginStroke(input);
                    }
                } else if (inStroke) {
                    endStroke(input);
                } else {
                    input.recycle();
                }
            }
        }

        @Override
        public void onTouchEnd(WritingTouchHandler handler) {
            synchronized (renderingLock) {
                InputSample input = obtainInputSample(handler.getCurrentInputSample());
                if (inStroke) {
                    endStroke(input);
                } else {
                    input.recycle();
                }
            }
        }

        @Override
        public void onTouchCancelled(boolean shouldUpdateRenderer) {
            synchronized (renderingLock) {

                stopInputSampler();
                strokeRenderer.abortStrokeAndUpdate();
                if (shouldUpdateRenderer) {
                    strokeRenderer.clear();
                }
                inStroke = false;
            }
        }

        @Override
        public void onTransformation(Matrix matrix) {
            // Don't respond while transforming.
        }

        @Override
        public void onTransformationStart(Matrix matrix) {
            // Don't respond while transforming.
        }

        @Override
        public void onTransformationEnd(Matrix matrix) {
            matrix.mapRect(currentViewRect, noteViewRect);
        }

        public void setNoteViewRect(RectF noteViewRect) {
            this.noteViewRect.set(noteViewRect);
            this.currentViewRect.set(noteViewRect);
        }

        /**
         * The local named stylusEvent is true for non-stylus input, so this returns true only for
         * stylus or eraser input with sampling enabled.
         */
        private boolean isInputSamplingEnabled(InputSample input) {
            boolean stylusEvent = !(input.toolType == InputSample.ToolType.STYLUS || input.toolType == InputSample.ToolType.ERASER);
            return eventSamplingEnabled && !stylusEvent;
        }

        /**
         * The renderer decides whether the stroke starts. Only then is the point saved as
         * previous, the count set to 1 and the sampler possibly started.
         */
        private void beginStroke(InputSample input) {
            inStroke = strokeRenderer.beginStroke(input);
            if (inStroke) {
                previousPoint.set(input);
                strokePointsCount = 1;
                input.recycle();
                if (isInputSamplingEnabled(input)) {
                    startInputSampler();
                }
                moveFPS = 0;
            }
        }

        /**
         * Inclusive on all four sides with the slop added. For example, with left at 100 and slop
         * at 24, x=76 is still accepted.
         */
        private boolean isInputInViewRect(InputSample input) {
            return input.x >= currentViewRect.left - noteEdgeScaleSlop && input.x <= currentViewRect.right + noteEdgeScaleSlop
                    && input.y >= currentViewRect.top - noteEdgeScaleSlop && input.y <= currentViewRect.bottom + noteEdgeScaleSlop;
        }

        /**
         * With sampling on, the sample goes to the sampler, which takes ownership. Otherwise a
         * point is drawn only if it moved past the renderer's threshold on either axis. For
         * example, with threshold 2 and previous point (10,10), (11,12.5) is drawn because dy is
         * 2.5.
         */
        private void continueStroke(InputSample input) {
            if (isInputSamplingEnabled(input)) {
                lastInputSample.set(input);

            } else {
                if (Math.abs(input.x - previousPoint.x) > strokeRenderer.getMoveThreshold()
                        || Math.abs(input.y - previousPoint.y) > strokeRenderer.getMoveThreshold()) {
                    float radius = strokeRenderer.continueStroke(input);
                    strokePointsCount++;
                    previousPoint.set(input);
                    updateEraserIndicator(radius, input.x, input.y);
                }
                input.recycle();
            }
        }

        /**
         * A tap that gives only a begin point and this end point at the same spot has a count of
         * at most 3, so the end becomes (x+1,y+1) and the dot gets a non-zero length.
         */
        private void endStroke(InputSample input) {
            synchronized (renderingLock) {
                stopInputSampler();
                if ((Math.abs(input.x - previousPoint.x) < 0.01f && Math.abs(input.y - previousPoint.y) < 0.01f) || strokePointsCount <= 3) {
                    //Kind of a workaround for strokes like simple dots or stroke end position doesn't change
                    input.x += 1;
                    input.y += 1;
                }
                editNoteView.showLoadingIndicator();
                strokeRenderer.endStroke(input);
                strokePointsCount++;
                inStroke = false;
                input.recycle();
                makeFirebaseAnalyticsEvent();
            }
        }

        /**
         * Logs by the selected tool's name. Tools other than PEN, ERASER and SELECTION log
         * nothing.
         */
        private void makeFirebaseAnalyticsEvent () {

            if(getSelectedTool().toString().equals("PEN")) {
                firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Stroke Made");
            } else if(getSelectedTool().toString().equals("ERASER")) {
                firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Eraser Used");
            } else if (getSelectedTool().toString().equals("SELECTION")) {
                firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Lasso Tool Used");
            }
        }
    }
}
