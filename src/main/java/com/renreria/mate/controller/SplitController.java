package com.renreria.mate.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.renreria.mate.R;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.ZushiCloudService;
import com.renreria.mate.dialog.ContextMenuHelper;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;
import com.renreria.mate.event.LoadStrokesRequestEvent;
import com.renreria.mate.event.LoadStrokesResponseEvent;
import com.renreria.mate.event.NoteAvailableEvent;
import com.renreria.mate.event.SaveSplitStrokesEvent;
import com.renreria.mate.event.UpdatedThumbsIdsEvent;
import com.renreria.mate.event.cloud.CloudUpdatedNotesEvent;
import com.renreria.mate.gesture.GestureManager;
import com.renreria.mate.listener.OnBackPressedListener;
import com.renreria.mate.listener.SplitControllerListener;
import com.renreria.mate.model.Stroke;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.DataPersistenceManager;
import com.renreria.mate.persistence.DatabaseTransactionListener;
import com.renreria.mate.persistence.Note;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.persistence.Persistence;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.util.Range;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.util.VectorDataRenderer;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.SplitBar;
import com.renreria.mate.view.SplitView;
import com.renreria.mate.view.ZoomPanImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a note at a chosen stroke index into a leading and a trailing note. A seek bar picks the
 * position; when one tick per path does not fit, a long press switches to a wider split bar in a
 * scroll view.
 */
public class SplitController implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, OnBackPressedListener {

    private static final String TAG = SplitController.class.getSimpleName();

    private static final boolean DEBUG = false;

    private MenuData<MenuItemData> menuData;

    private GestureDetector gestureDetector;

    private boolean splitBarExpansionRequired, isLongPressed;

    private boolean isUpdateInVectorData;

    private boolean saveStarted;

    private Handler handler;

    private MotionEvent ev;

    private ZoomPanImageView renderingView;
    private View createPageBtn;

    private SplitBar splitBar;
    private SeekBar seekBar;
    private ScrollView sv;

    private GestureManager gestureManager;

    // seek bar steps per path when the split bar fits without expansion
    private int seekBarScale = 100; 
    /**
     * -1 means no restored position, so all paths are shown after loading.
     */
    private int onRestoreProgress = -1;

    private SplitControllerListener listener;
    private SplitView splitView;

    private List<Stroke> strokes;

    private PathResolver pathResolver;
    private DataPersistenceManager persistenceManager;
    private ImageGeneration imageGeneration;

    private long[] splitIds;
    private long lastNoteId = -1;

    private DataPersistenceManager persistence;

    private CustomFadingProgressDialog progressDialog;

    private Note note;

    public SplitController(SplitView splitView, SplitControllerListener listener, long noteId) {
        this.splitView = splitView;
        this.listener = listener;

        renderingView = splitView.getRenderingView();

        pathResolver = PathResolver.getInstance(splitView.getContext());
        persistenceManager = Persistence.getManager(splitView.getContext());
        imageGeneration = ImageGeneration.getInstance(splitView.getContext());

        note = Persistence.getManager(splitView.getContext()).loadNote(noteId);

        // With no note the error is reported but construction continues; gestureManager and the
        // orientation are set only for a loaded note, and loadStrokes dereferences note.
        if (note == null) {
            listener.onNoteLoadingError();
        } else {
            this.listener = listener;
            this.splitView = splitView;

            renderingView = splitView.getRenderingView();
            renderingView.setNoteOrientation(note.getOrientation());
            setupGestures();
        }

        handler = new Handler();

        createPageBtn = splitView.findViewById(R.id.btn_overflow);

        // Stays disabled until a position with paths on both sides exists; both bars have max 0
        // until strokes load.
        createPageBtn.setEnabled(false);

        splitBar = (SplitBar) splitView.findViewById(R.id.split_bar2);
        splitBar.setMax(0);
        splitBar.setOnSeekBarChangeListener(this);
        sv = (ScrollView) splitView.findViewById(R.id.scroll_view);

        seekBar = (SeekBar) splitView.findViewById(R.id.split_bar);
        seekBar.setMax(0);
        seekBar.setOnTouchListener(this);
        gestureDetector = new GestureDetector(splitView.getContext(), getOnGestureListener());

        renderingView.setUseZoomAndPanTransformation(false);
    }

    public int getCurrentProgress() {
        // Both modes return a path count. Expanded, one step is one path; otherwise steps are
        // scaled, e.g. 12 paths give max 1200 and progress 750 gives 7.
        int progress = splitBarExpansionRequired ? seekBar.getProgress() : seekBar.getProgress()/seekBarScale;
        if (DEBUG) Log.d(TAG, "saved progress " + progress);
        return progress;
    }

    public void setOnRestoreProgress(int onRestoreProgress) {
        if (DEBUG) Log.d(TAG, "setOnRestoreProgress " + onRestoreProgress);
        this.onRestoreProgress = onRestoreProgress;
        if (onRestoreProgress == 0 || onRestoreProgress == seekBar.getMax()) {
            createPageBtn.setEnabled(false);
        } else {
            createPageBtn.setEnabled(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only splitBar registers this listener, so its progress is already a path count.
        renderingView.setVisiblePathsRange(0, seekBar.getProgress());
        renderingView.redrawPaths();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void loadStrokes(EventBus eventBus) {
        progressDialog = createDialog(true);
        splitView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            @Override
            public boolean onPreDraw() {
                // Removed first so the dialog is shown only on the first pre-draw; returning false
                // cancels that drawing pass.
                splitView.getViewTreeObserver().removeOnPreDrawListener(this);
                
                if(progressDialog != null){
                    progressDialog.show();
                }
                
                return false;
            }
        });
        eventBus.post(new LoadStrokesRequestEvent(note.getVectorsUri()));
    }

    private CustomFadingProgressDialog createDialog(boolean exitOnBackPressed) {
        // Only the loading dialog routes back presses to this controller; the save dialog gets no
        // back listener.
        OnBackPressedListener onBackPressedListener = exitOnBackPressed ? this : null;
        return new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay_SplitNote, onBackPressedListener);
    }

    /**
     * Runs on an EventBus background thread. A null stroke list reports a loading error and leaves
     * both bars at max 0.
     */
    public void onEventAsync(LoadStrokesResponseEvent event) {
        List<Stroke> strokes = event.getStrokes();
        List<Path> paths = event.getPaths();

        if (strokes == null) {
            listener.onNoteLoadingError();
        } else {
            this.strokes = strokes;
            renderingView.setPaths(paths);

            // View sizing and progress are posted to handler, which is bound to the looper of the
            // thread that constructed this controller.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Order matters: the width step sets splitBarExpansionRequired, which
                    // setSplitBarMax and setSplitBarProgress both read.
                    setSplitBarWidth();
                    setSplitBarMax();
                    setSplitBarProgress();
                    // Hints are placed from measured sizes, so they wait for the first pre-draw
                    // after invalidation. The listener removes itself so hints are checked once
                    // per load, and returning true lets that frame draw.
                    splitBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            splitBar.getViewTreeObserver().removeOnPreDrawListener(this);

                            checkForHints();

                            return true;
                        }
                    });
                    splitBar.invalidate();
                }
            });


            // progressDialog is created in loadStrokes, which must run before this response
            // arrives. If the pre-draw has not shown it yet it is cancelled at once; a shown
            // dialog stays 400 ms more before it is cancelled and cleared.
            if(!progressDialog.isShowing()){
                progressDialog.cancel();
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                    }
                }, 400L);
            }
        }
    }

    private void setSplitBarWidth() {
        int size = renderingView.getPathCount();
        // One tick spacing per path plus paddings and the tick itself, e.g. 40 paths at 30 px
        // spacing with 16 px paddings and a 4 px tick need 1236 px. Only when this exceeds the
        // scroll view is the bar widened and expansion mode used; otherwise the layout params stay
        // as they are.
        int splitBarWidth = splitBar.getSpaceBetween() * size + splitBar.getPaddingLeft() + splitBar.getPaddingRight() + splitBar.getTickSize();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) splitBar.getLayoutParams();
        if (splitBarWidth > sv.getWidth()) {
            splitBarExpansionRequired = true;
            params.width = splitBarWidth;
        } else {
            splitBarExpansionRequired = false;
        }
    }

    /**
     * splitBar always counts paths; seekBar counts paths only in expansion mode and otherwise
     * seekBarScale steps per path.
     */
    private void setSplitBarMax() {
        int size = renderingView.getPathCount();
        splitBar.setMax(size);

        if (splitBarExpansionRequired) {
            seekBar.setMax(size);
        } else {
            seekBar.setMax(size * seekBarScale);
        }

    }

    private void setSplitBarProgress() {
        // Without a restored value the whole note is selected, with every path visible.
        if (onRestoreProgress < 0) {
            splitBar.setProgress(splitBar.getMax());
            seekBar.setProgress(seekBar.getMax());
        } else {
            splitBar.setProgress(onRestoreProgress);
            if (splitBarExpansionRequired) {
                seekBar.setProgress(onRestoreProgress);
            } else {
                seekBar.setProgress(onRestoreProgress * seekBarScale);
            }
        }
    }

    private void setupGestures() {
        gestureManager = new GestureManager();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.split_overflow_menu_create_note: {
                if (DEBUG) Log.d(TAG, "splitting note");
                // saveStrokes assigns persistence, so it must run before the original note is
                // flagged, saved or deleted below.
                saveStrokes();
                // With an active cloud account the original is kept as a DELETED record. The save
                // is skipped while isUpdateInVectorData is set, and a failed save falls back to a
                // synchronous delete.
                if (CloudServiceProvider.getCloudService(getContext()).hasActiveAccount()) {
                    note.setFlags(DataPersistenceManager.SyncStatus.DELETED.getValue());
                    if (!isUpdateInVectorData) {
                        boolean deleteResult = persistence.save(note);
                        if (!deleteResult) {
                            persistence.deleteSyncronously(null, note);
                        }
                    }
                } else {
                    persistence.delete(null, note);
                }
                break;
            }
            case R.id.btn_close:
                listener.onCancel();
                break;
            case R.id.btn_overflow:
                createOverflowMenu();
                break;
        }
    }

    public android.view.GestureDetector.OnGestureListener getOnGestureListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(android.view.MotionEvent e) {
                // A long press switches to the wide split bar inside the scroll view, only while
                // the seek bar is held and expansion was needed.
                if (seekBar.isPressed() && splitBarExpansionRequired) {
                    isLongPressed = true;
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        seekBar.setVisibility(View.INVISIBLE);
                        sv.setVisibility(View.VISIBLE);
                        ev = e;
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                if (splitBarExpansionRequired) {
                                    splitBar.setProgress(seekBar.getProgress());
                                } else {
                                    splitBar.setProgress(seekBar.getProgress() / seekBarScale);
                                }
                                // Scrolls so the thumb centre lands under the finger, e.g. thumb
                                // centre 900 and raw x 300 give scroll x 600.
                                sv.setScrollX((int) (splitBar.getThumb().getBounds().centerX() - ev.getRawX()));
                            }
                        }, 100);
                    }
                }
            };
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        gestureDetector.onTouchEvent(event);

        // Without a long press the visible range follows the seek bar after 100 ms, converted to a
        // path count.
        if (!isLongPressed) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (splitBarExpansionRequired) {
                        renderingView.setVisiblePathsRange(0, seekBar.getProgress());
                    } else {
                        renderingView.setVisiblePathsRange(0, seekBar.getProgress() / seekBarScale);
                    }
                    renderingView.redrawPaths();
                }
            }, 100);

        } else {

            // In long-press mode touches drive the split bar; within split_bar_scroll_area of
            // either edge the view scrolls by half a tick spacing per event.
            splitBar.dispatchTouchEvent(event);

            if (splitBar.getWidth() > sv.getWidth()) {
                if (event.getRawX() < splitView.getX() + getContext().getResources().getDimension(R.dimen.split_bar_scroll_area)) {
                    sv.smoothScrollBy(-splitBar.getSpaceBetween() / 2, 0);
                } else if (event.getRawX() > splitView.getWidth() - getContext().getResources().getDimension(R.dimen.split_bar_scroll_area)) {
                    sv.smoothScrollBy(splitBar.getSpaceBetween() / 2, 0);
                }

            }

            if (sv.getScrollX() > 0) {
                splitBar.setProgress(splitBar.getProgress() + sv.getScrollX() / splitBar.getSpaceBetween());
            }
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_UP: {
                // Leaving long-press mode swaps the seek bar back and copies the split bar
                // position to it in seek bar units.
                if (isLongPressed) {
                    isLongPressed = false;
                    sv.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (splitBarExpansionRequired) {
                                seekBar.setProgress(splitBar.getProgress());
                            } else {
                                seekBar.setProgress(splitBar.getProgress() * seekBarScale);
                            }
                        }
                    }, 100);
                }
                break;
            }
        }

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The create button is enabled only when the split leaves paths on both sides. In
                // scaled mode any progress below seekBarScale counts as zero paths.
                if (splitBarExpansionRequired) {
                    if (seekBar.getProgress() == 0 || seekBar.getProgress() == seekBar.getMax()) {
                        createPageBtn.setEnabled(false);
                    } else {
                        createPageBtn.setEnabled(true);
                    }
                } else {
                    if (seekBar.getProgress() / seekBarScale == 0 || seekBar.getProgress() == seekBar.getMax()) {
                        createPageBtn.setEnabled(false);

                    } else {
                        createPageBtn.setEnabled(true);
                    }
                }

            }
        }, 100);

        return gestureManager.onTouchEvent(event);
    }

    public DialogInterface.OnDismissListener getOnOverFlowDismissListener() {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        };
    }

    private void createOverflowMenu() {

        ContextMenuHelper contextMenuHelper = new ContextMenuHelper(getContext());

        menuData = ListMenuFactory.getMenuData(getContext(), R.array.context_menu_split);
        for (int i = 0; i < menuData.getItemCount(); i++) {
            menuData.getDataAt(i).textCase = 3;
        }
        contextMenuHelper.setOnClickListener(this);

        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener());

        contextMenuHelper.showMenu(splitView.getOverFlowButton(), menuData, R.style.ContextMenu_OverFlow);
    }

    public void onEventAsync(CloudUpdatedNotesEvent event) {
        if (event.getCloudIds().contains(note.getSyncId())) {
            // Once set, isUpdateInVectorData stays true; otherwise it becomes true when the map
            // holds false for this note's sync id. The map value is unboxed, so the id must be in
            // the map whenever it is in the list.
            isUpdateInVectorData = isUpdateInVectorData ? isUpdateInVectorData : event.getCloudIdsMap().get(note.getSyncId()) ? false : true;
        }
        if (DEBUG) Log.d(TAG, "onEventAsync cloud updated notes is " + isUpdateInVectorData);

        if (!isUpdateInVectorData) {
            // The boxed Integer makes this call remove(Object), so the id itself is dropped; a
            // plain int would select remove(int) and remove by index. The shared list is changed,
            // so later subscribers of this event no longer see this note's id.
            event.getCloudIds().remove(new Integer(note.getSyncId()));

        }

    }



    private void saveStrokes() {

        saveStarted = true;
        progressDialog = createDialog(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        persistence = Persistence.getManager(getContext());
        splitIds = new long[2];
        long creationDate = note.getCreationDate();
        // The original order interval is cut in two. Without an update, start 10 and end 20 give
        // the leading note 10..15 and the trailing note 15..20. With isUpdateInVectorData,
        // oldIndex first moves to the midpoint and both intervals derive from it.
        float oldIndex = note.getOrderStartIndex();
        if (isUpdateInVectorData) {
            oldIndex += (note.getOrderEndIndex() - note.getOrderStartIndex()) * .5f;
        }

        Note newNote = new Note(creationDate, note.getOrientation());
        newNote.setFlags(DataPersistenceManager.SyncStatus.NOT_SYNCED.getValue());
        newNote.setOrderStartIndex(oldIndex);
        newNote.setOrderEndIndex(note.getOrderStartIndex() + (note.getOrderEndIndex() - oldIndex) * .5f);

        Note newOldNote = new Note(creationDate, note.getOrientation());
        newOldNote.setFlags(DataPersistenceManager.SyncStatus.NOT_SYNCED.getValue());
        float newIndex = oldIndex + (note.getOrderEndIndex() - oldIndex) * .5f;
        float newOldEndIndex = note.getOrderEndIndex();
        newOldNote.setOrderStartIndex(newIndex);
        newOldNote.setOrderEndIndex(newOldEndIndex);

        List<Stroke> visibleStrokes;
        List<Path> visiblePaths;
        Range splitRange = renderingView.getVisiblePathsRange();
        List<Path> paths = renderingView.getPaths();
        // Strokes [lower, upper) go to the leading note and [upper, size) to the trailing one.
        // subList returns views backed by strokes and paths, so those lists must not change size
        // until both save events are handled.
        visibleStrokes = strokes.subList(splitRange.getLower(), splitRange.getUpper());
        visiblePaths = paths.subList(splitRange.getLower(), splitRange.getUpper());

        EventBusProvider.getStrokeDataHanlingEventBus().post(new SaveSplitStrokesEvent(newNote, visibleStrokes, visiblePaths));

        visibleStrokes = strokes.subList(splitRange.getUpper(), strokes.size());
        visiblePaths = paths.subList(splitRange.getUpper(), paths.size());

        EventBusProvider.getStrokeDataHanlingEventBus().post(new SaveSplitStrokesEvent(newOldNote, visibleStrokes, visiblePaths));

    }

    private Context getContext() {
        return splitView.getContext();
    }

    public void onEventAsync(SaveSplitStrokesEvent event) {
        if (DEBUG) Log.d(TAG, "onEventAsync new strokes number to be saved " + event.visibleStrokes.size());
        StrokeSerializer serializer = new StrokeSerializer();
        pathResolver.setUris(event.newNote);
        serializer.serialize(pathResolver.getAbsoluteUri(event.newNote.getVectorsUri()), event.visibleStrokes);

        List<Path> paths = VectorDataRenderer.getInstance().getPaths(event.visibleStrokes);

        // If thumbnail generation fails, this note is not saved and no NoteAvailableEvent is
        // posted for it.
        if (!RasterCacheUtils.generateThumbnail(getContext(), paths, event.newNote.getThumbUri())) {
            Log.e(TAG, "Thumb image generation failed");
        } else {
            event.newNote.setFlags(DataPersistenceManager.SyncStatus.NOT_SYNCED.getValue());
            persistenceManager.save(event.newNote, new DatabaseTransactionListener<Note>() {

                @Override
                public void onTransactionCompleted(Note result, boolean success) {
                    // The trailing note's end index is copied unchanged from the original, so the
                    // exact float comparison picks it out and its id becomes lastNoteId.
                    if(success && result.getOrderEndIndex() == note.getOrderEndIndex()){
                        lastNoteId = result.getId();
                    }

                    // splitIds[0] is written only while lastNoteId is still -1, so the leading
                    // part must complete before the trailing one for both slots to be filled.
                    if (success) {
                        if (lastNoteId != -1) {
                            splitIds[1] = lastNoteId;
                        } else {
                            splitIds[0] = result.getId();
                        }
                    }
                    EventBusProvider.getAppEventBus().post(new NoteAvailableEvent(event.newNote));
                }
            });
        }

    }

    public void onEvent(NoteAvailableEvent event) {
        // Only the trailing note's availability ends the split: the dialog closes, a cloud sync
        // starts when an account is active, and both ids are reported.
        if(event.note.getId() == lastNoteId){
            if(progressDialog != null) progressDialog.dismiss();
            if(note.getId() == event.note.getId() && isUpdateInVectorData) {
                notifyNoteUpdated(event.note);
            }

            if(ZushiCloudService.getInstance(getContext()).hasActiveAccount()){
                ZushiCloudService.getInstance(getContext()).sync();
            }
            listener.onSave(splitIds);
        }

    }

    private void notifyNoteUpdated(Note note) {
        // Halves the order interval, e.g. 10..20 becomes 10..15.
        note.setOrderEndIndex(note.getOrderStartIndex()+ (note.getOrderEndIndex() - note.getOrderStartIndex()) * .5f);
        // The sticky event collects ids across calls: an existing one is extended and posted
        // again, so later subscribers receive every id.
        UpdatedThumbsIdsEvent updatedThumbsIdsEvent = EventBusProvider.getAppEventBus().getStickyEvent(UpdatedThumbsIdsEvent.class);
        if(updatedThumbsIdsEvent == null) {
            updatedThumbsIdsEvent = new UpdatedThumbsIdsEvent(new ArrayList<Long>());
        } 
        updatedThumbsIdsEvent.getUpdatedNotesIds().add(note.getId());
        EventBusProvider.getAppEventBus().postSticky(updatedThumbsIdsEvent);
        Persistence.getManager(getContext()).save(note);
    }

    public void showToast(int arrRes, View anchorView) {
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), arrRes);

        Rect viewRect = new Rect(splitView.getLeft(), splitView.getTop(), splitView.getRight(), splitView.getBottom());
        // The hint area ends at the anchor's left edge plus the side padding.
        viewRect.right = anchorView.getLeft() + getContext().getResources().getDimensionPixelSize(R.dimen.overflow_menu_side_padding);

        getToastMenuHelper().showMenu(anchorView, viewRect, menuData, R.style.ContextMenu_Hint);

    }

    public void showToast(int arrRes, int x, int y) {
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), arrRes);

        Rect viewRect = new Rect(splitView.getLeft(), splitView.getTop(), splitView.getRight(), splitView.getBottom());

        getToastMenuHelper().showMenu(x, y, viewRect, menuData, R.style.ContextMenu_Hint);

    }

    private ContextMenuHelper getToastMenuHelper() {
        ContextMenuHelper contextMenuHelper = new ContextMenuHelper(getContext());
        contextMenuHelper.setOnClickListener(getHintOnClickListener());
        contextMenuHelper.setOnDismissListener(getOnHintDismissListener());

        return contextMenuHelper;
    }

    private void checkForHints() {
        int arrRes = -1;
        View anchorView = null;

        // Stage 1 shows hint 2, stage 2 hint 4, and stage 3 hint 3 anchored on the overflow
        // button; any other stage shows nothing.
        switch (Preferences.getInstance(getContext()).getSplitHintShown()) {
            case 1:
                arrRes = R.array.split_hint_2;
                break;
            case 2:
                arrRes = R.array.split_hint_4;
                break;
            case 3:
                arrRes = R.array.split_hint_3;
                anchorView = splitView.getOverFlowButton();
                break;

            default:
                break;
        }

        if (arrRes != -1) {
            if (DEBUG) Log.d(TAG, "checkForHints show hint " + arrRes);
            if (anchorView != null) {
                showToast(arrRes, anchorView);
            } else {
                int y =  splitView.getHeight() - seekBar.getHeight() - seekBar.getPaddingTop() - seekBar.getBottom();
                int x = splitView.getRight();
                showToast(arrRes, x, y);
            }

        }

    }

    private int getNextShownHint() {
        int nextHint = 0;

        switch (Preferences.getInstance(getContext()).getSplitHintShown()) {
            case 1:
                nextHint = 2;
                break;
            case 2:
                nextHint = 3;
                break;
            case 3:
                nextHint = 4;
                break;
        }
        if (DEBUG) Log.d(TAG, "getNextShownHint " + nextHint);
        return nextHint;

    }

    public View.OnClickListener getHintOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleHintDismissed();
            }
        };
    }

    public void handleHintDismissed() {
        int newShownHint = getNextShownHint();
        if (DEBUG) Log.d(TAG, "handleHintDismissed " + newShownHint);
        // Each dismissal advances the stage 1→2→3→4 and shows the next hint at once; an unknown
        // stage is stored as 4, which ends the hints.
        Preferences.getInstance(getContext()).setKeySplitHintShown(newShownHint == 0 ? 4 : newShownHint);
        checkForHints();
    }

    public DialogInterface.OnDismissListener getOnHintDismissListener() {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                handleHintDismissed();
            }
        };
    }

    // Back navigation is consumed once saving has started
    @Override
    public boolean onBackPressed() {
        return saveStarted;
    }
}
