/*
 * Lets the user split one stored note into two at a chosen stroke. The constructor loads the note;
 * loadStrokes posts its strokes and rendered paths, and the async response sizes the bars and
 * shows the first hint. Touches on the seek bar set how many leading paths the rendering view
 * shows. saveStrokes posts one save event for the strokes before the split and one for those after
 * it; each async save builds a thumbnail and announces the note, and once both parts are announced
 * the database replaces the original with them. The fields for the split, the dialog and the bar
 * mode are shared across the handler, async and main-thread callbacks.
 */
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
import com.renreria.mate.cloud.manager.CloudSameThreadListener;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.dialog.ContextMenuHelper;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;
import com.renreria.mate.event.LoadStrokesResponseEvent;
import com.renreria.mate.event.NoteAvailableEvent;
import com.renreria.mate.event.SaveSplitStrokesEvent;
import com.renreria.mate.gesture.GestureManager;
import com.renreria.mate.listener.OnBackPressedListener;
import com.renreria.mate.listener.SplitControllerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.Range;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.util.VectorDataRenderer;
import com.renreria.mate.view.CustomFadingProgressDialog;
import com.renreria.mate.view.SplitBar;
import com.renreria.mate.view.SplitView;
import com.renreria.mate.view.ZoomPanImageView;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class SplitController implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, OnBackPressedListener {

    private static final String TAG = SplitController.class.getSimpleName();

    private static final boolean DEBUG = false;

    private MenuData<MenuItemData> menuData;

    private GestureDetector gestureDetector;

    /**
     * splitBarExpansionRequired picks the seek bar's scale: true means one step per path, false
     * means seekBarScale steps per path. isLongPressed is true between a long press on the seek
     * bar and the next ACTION_UP; while it is set, touches drive the scrollable split bar instead.
     */
    private boolean splitBarExpansionRequired, isLongPressed;

    /**
     * Set when a save begins and read by onBackPressed; it is cleared only when a thumbnail fails
     * for a part of the current split.
     */
    private boolean saveStarted;

    private Handler handler;

    /**
     * The long-press event, kept so the delayed scroll can place the thumb under the finger's raw
     * x position.
     */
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
     * A restored split position counted in paths; -1 means none, so loading then puts both bars at
     * their maximum and shows every path.
     */
    private int onRestoreProgress = -1;

    private SplitControllerListener listener;
    private SplitView splitView;

    private List<Stroke> strokes;

    private DatabaseManager databaseManager;
    private int notePos;

    /**
     * Identifiers of the two new notes: index 0 is the leading part and index 1 the trailing part,
     * filled as each note is announced.
     */
    private String[] splitIds;
    /**
     * Compared by identity in the save callbacks to ignore events for notes that are not part of
     * the current split.
     */
    private Note leadingNote;
    private Note trailingNote;

    private CustomFadingProgressDialog progressDialog;

    private Note note;

    /**
     * The note at notePos in the current collection is the one to split. notePos is also passed to
     * splitNote, so it must still point at the same note when the save finishes.
     */
    public SplitController(SplitView splitView, SplitControllerListener listener, int notePos) {
        this.splitView = splitView;
        this.listener = listener;

        renderingView = splitView.getRenderingView();

        databaseManager = DatabaseManager.getInstance(splitView.getContext());
        this.notePos = notePos;

        note = databaseManager.getCurrentCollection().getNote(notePos);

        // With no note the error is reported but construction continues; the orientation is set
        // only for a loaded note, and loadStrokes does nothing without one.
        if (note == null) {
            listener.onNoteLoadingError();
            setupGestures();
        } else {
            this.listener = listener;
            this.splitView = splitView;

            renderingView = splitView.getRenderingView();
            databaseManager.loadFullNote(note);
            renderingView.setNoteOrientation(note.getOrientation());
            renderingView.setNoteSize(note.getWidthDPForOrientation(), note.getHeightDPForOrientation());
            setupGestures();
        }

        handler = new Handler();

        createPageBtn = splitView.findViewById(R.id.btn_overflow);

        // Splitting stays unavailable until a split point away from both ends is chosen.
        createPageBtn.setEnabled(false);

        splitBar = (SplitBar) splitView.findViewById(R.id.split_bar2);
        // Both bars start with a maximum of zero; setSplitBarMax sets the real ranges once the
        // paths arrive.
        splitBar.setMax(0);
        splitBar.setOnSeekBarChangeListener(this);
        sv = (ScrollView) splitView.findViewById(R.id.scroll_view);

        seekBar = (SeekBar) splitView.findViewById(R.id.split_bar);
        seekBar.setMax(0);
        // The seek bar reports raw touches to onTouch, while the split bar reports progress
        // changes to onProgressChanged.
        seekBar.setOnTouchListener(this);
        gestureDetector = new GestureDetector(splitView.getContext(), getOnGestureListener());

        renderingView.setUseZoomAndPanTransformation(false);
    }

    /**
     * Returns the position in paths in either mode, so it can be passed back to
     * setOnRestoreProgress. For example, with 7 paths and no expansion the maximum is 700, and
     * progress 350 returns 3.
     */
    public int getCurrentProgress() {
        int progress = splitBarExpansionRequired ? seekBar.getProgress() : seekBar.getProgress()/seekBarScale;
        if (DEBUG) Log.d(TAG, "saved progress " + progress);
        return progress;
    }

    public void setOnRestoreProgress(int onRestoreProgress) {
        if (DEBUG) Log.d(TAG, "setOnRestoreProgress " + onRestoreProgress);
        this.onRestoreProgress = onRestoreProgress;
        // Progress 0 would leave the leading part empty, and progress at the maximum would leave
        // the trailing part empty. Before loading, the split bar's maximum is 0, so any value
        // disables the button.
        if (onRestoreProgress == 0 || onRestoreProgress >= splitBar.getMax()) {
            createPageBtn.setEnabled(false);
        } else {
            createPageBtn.setEnabled(true);
        }
    }

    /**
     * Fires for the split bar, whose progress counts whole paths: progress 5 shows paths 0 through
     * 4.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        renderingView.setVisiblePathsRange(0, seekBar.getProgress());
        renderingView.redrawPaths();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Needs a loaded note and does nothing without one. It must run before the response is
     * handled, because that handler cancels the dialog created here.
     */
    public void loadStrokes(EventBus eventBus) {
        if (note == null) return;
        progressDialog = createDialog(true);
        // The dialog is shown on the next draw pass rather than at once, so it appears only after
        // the view is attached and laid out.
        splitView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            @Override
            public boolean onPreDraw() {
                splitView.getViewTreeObserver().removeOnPreDrawListener(this);
                
                if(progressDialog != null){
                    progressDialog.show();
                }
                
                // Returning false cancels this one draw pass, so the dialog is shown before the
                // view draws.
                return false;
            }
        });
        // Strokes are read and turned into paths on the calling thread; only applying them to the
        // views happens in the event handler.
        List<Stroke> strokes = databaseManager.getStrokes(note);
        eventBus.post(new LoadStrokesResponseEvent(strokes, VectorDataRenderer.getInstance(getContext()).getPaths(strokes)));
    }

    private CustomFadingProgressDialog createDialog(boolean exitOnBackPressed) {
        OnBackPressedListener onBackPressedListener = exitOnBackPressed ? this : null;
        return new CustomFadingProgressDialog(getContext(), R.style.ProgressOverlay_SplitNote, onBackPressedListener);
    }

    /**
     * Runs on an event-bus background thread. All view work is therefore posted to handler instead
     * of done here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(LoadStrokesResponseEvent event) {
        List<Stroke> strokes = event.getStrokes();
        final List<Path> paths = event.getPaths();

        // A null stroke list is treated as a failed load; the views and the dialog are left
        // untouched.
        if (strokes == null) {
            listener.onNoteLoadingError();
        } else {
            this.strokes = strokes;

            // Paths, view sizing, progress and the dialog are posted to handler, which is bound to
            // the looper of the thread that constructed this controller.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    renderingView.setPaths(paths);
                    setSplitBarWidth();
                    setSplitBarMax();
                    setSplitBarProgress();
                    // Hints are checked on the split bar's next draw, after its new width and
                    // progress are applied, because the hint position uses measured view sizes.
                    splitBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            splitBar.getViewTreeObserver().removeOnPreDrawListener(this);

                            checkForHints();

                            return true;
                        }
                    });
                    splitBar.invalidate();

                    // progressDialog is created in loadStrokes, which must run before this response
                    // arrives. If the pre-draw has not shown it yet it is cancelled and cleared at once, so
                    // the pre-draw shows nothing; a shown dialog stays 400 ms more before it is cancelled
                    // and cleared. A response that finds it already cleared leaves it so.
                    if(progressDialog != null && !progressDialog.isShowing()){
                        progressDialog.cancel();
                        progressDialog = null;
                    } else if (progressDialog != null) {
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
            });
        }
    }

    /**
     * Measures the width needed for all ticks. For example, 30 paths with spacing 40, paddings 16
     * and 16, and tick 8 give 1240; with a 1080-wide scroll view the bar is widened and expansion
     * mode is used. Otherwise the layout width is left unchanged.
     */
    private void setSplitBarWidth() {
        int size = renderingView.getPathCount();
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
     * The split bar always has one step per path. The seek bar is scaled by seekBarScale only when
     * the bar fits, which gives it finer steps: 7 paths give a maximum of 700.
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

    /**
     * Must run after setSplitBarMax, because it reads the new maximums and because
     * setOnRestoreProgress compares against the split bar's maximum when it updates the button.
     */
    private void setSplitBarProgress() {
        if (onRestoreProgress < 0) {
            splitBar.setProgress(splitBar.getMax());
            seekBar.setProgress(seekBar.getMax());
        } else {
            splitBar.setProgress(onRestoreProgress);
            setOnRestoreProgress(onRestoreProgress);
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
                saveStrokes();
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

    /**
     * A long press turns on expansion mode only while the seek bar is pressed and the split bar is
     * too wide to fit. The plain seek bar is hidden and the scrollable split bar is shown in its
     * place.
     */
    public android.view.GestureDetector.OnGestureListener getOnGestureListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(android.view.MotionEvent e) {
                if (seekBar.isPressed() && splitBarExpansionRequired) {
                    isLongPressed = true;
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        seekBar.setVisibility(View.INVISIBLE);
                        sv.setVisibility(View.VISIBLE);
                        ev = e;
                        // The 100 ms delay lets the newly visible scroll view and split bar settle
                        // before progress and scroll are set.
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                if (splitBarExpansionRequired) {
                                    splitBar.setProgress(seekBar.getProgress());
                                } else {
                                    splitBar.setProgress(seekBar.getProgress() / seekBarScale);
                                }
                                // Scrolls so the split bar's thumb lands under the finger. If the
                                // thumb center is at 900 and the finger at 300, scrollX becomes
                                // 600.
                                sv.setScrollX((int) (splitBar.getThumb().getBounds().centerX() - ev.getRawX()));
                            }
                        }, 100);
                    }
                }
            };
        };
    }

    /**
     * Every seek bar touch is handled here. The view updates and the button state are posted 100
     * ms later, so they read the progress after the seek bar has processed the same event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        gestureDetector.onTouchEvent(event);

        if (!isLongPressed) {
            // In normal mode the visible range follows the seek bar, converted to paths: scaled
            // progress 250 shows 2 paths.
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

            // In long-press mode the touch goes to the split bar, whose onProgressChanged redraws
            // the paths.
            splitBar.dispatchTouchEvent(event);

            // Near either edge, within split_bar_scroll_area, the scroll view moves by half a tick
            // spacing per touch event, so the finger can reach ticks that are off screen.
            if (splitBar.getWidth() > sv.getWidth()) {
                if (event.getRawX() < splitView.getX() + getContext().getResources().getDimension(R.dimen.split_bar_scroll_area)) {
                    sv.smoothScrollBy(-splitBar.getSpaceBetween() / 2, 0);
                } else if (event.getRawX() > splitView.getWidth() - getContext().getResources().getDimension(R.dimen.split_bar_scroll_area)) {
                    sv.smoothScrollBy(splitBar.getSpaceBetween() / 2, 0);
                }

            }

            // Adds the whole ticks scrolled past to the split bar's progress; a scroll of 120 with
            // spacing 40 adds 3.
            if (sv.getScrollX() > 0) {
                splitBar.setProgress(splitBar.getProgress() + sv.getScrollX() / splitBar.getSpaceBetween());
            }
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_UP: {
                // Releasing ends expansion mode. The seek bar is shown again and takes the split
                // bar's path position, scaled back up when the bar fits.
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

        // Same end rule as setOnRestoreProgress, applied to live progress. In scaled mode,
        // progress 99 divides to 0 paths, so the button is disabled until a whole path is
        // selected.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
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

        // The result returned to the seek bar comes from the gesture manager, not from the gesture
        // detector used above.
        return gestureManager.onTouchEvent(event);
    }

    public DialogInterface.OnDismissListener getOnOverFlowDismissListener() {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        };
    }

    /**
     * Builds the overflow menu from the split menu array on each call. Item clicks come back to
     * onClick, where the create-note item starts the save.
     */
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

    /**
     * Needs the strokes from a completed load, because it cuts the strokes and paths at the
     * rendering view's visible range. Both new notes copy the original's creation date,
     * orientation and size.
     */
    private void saveStrokes() {

        saveStarted = true;
        // Passing false gives the save dialog no back listener, and onBackPressed returns true
        // while saveStarted is set.
        progressDialog = createDialog(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        splitIds = new String[2];
        long creationDate = note.getCreationDate();

        Note newNote = new Note(creationDate, note.getOrientation(), note.getWidthDP(), note.getHeightDP());
        leadingNote = newNote;

        Note newOldNote = new Note(creationDate, note.getOrientation(), note.getWidthDP(), note.getHeightDP());
        trailingNote = newOldNote;

        List<Stroke> visibleStrokes;
        List<Path> visiblePaths;
        // With 10 strokes and a visible range of 0 to 4, the leading note gets strokes 0 to 3 and
        // the trailing note gets strokes 4 to 9.
        Range splitRange = renderingView.getVisiblePathsRange();
        List<Path> paths = renderingView.getPaths();
        visibleStrokes = strokes.subList(splitRange.getLower(), splitRange.getUpper());
        visiblePaths = paths.subList(splitRange.getLower(), splitRange.getUpper());

        // These are subList views of the shared lists; the async handler copies the strokes into
        // its own list before storing them.
        EventBusProvider.getStrokeDataHandlingEventBus().post(new SaveSplitStrokesEvent(newNote, visibleStrokes, visiblePaths));

        visibleStrokes = strokes.subList(splitRange.getUpper(), strokes.size());
        visiblePaths = paths.subList(splitRange.getUpper(), paths.size());

        EventBusProvider.getStrokeDataHandlingEventBus().post(new SaveSplitStrokesEvent(newOldNote, visibleStrokes, visiblePaths));

    }

    private Context getContext() {
        return splitView.getContext();
    }

    /**
     * Runs once for each part, on a background thread; the two parts may finish in either order.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SaveSplitStrokesEvent event) {
        if (DEBUG) Log.d(TAG, "onEventAsync new strokes number to be saved " + event.visibleStrokes.size());
        // The new note receives a single layer built from a copy of the strokes passed in the
        // event.
        event.newNote.addLayer(new Layer(event.newNote, new ArrayList<>(event.visibleStrokes)));

        if (!RasterCacheUtils.generateThumbnail(getContext(), event.newNote)) {
            Log.e(TAG, "Thumb image generation failed");
            final Note failedNote = event.newNote;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failure is handled only if it belongs to the current split. It closes the
                    // dialog and clears saveStarted so back works again; the other part may still
                    // complete.
                    if (failedNote != leadingNote && failedNote != trailingNote) return;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    saveStarted = false;
                }
            });
        } else {
            // Goes to the app bus; onEvent collects the note on the main thread.
            EventBusProvider.getAppEventBus().post(new NoteAvailableEvent(event.newNote));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoteAvailableEvent event) {
        // Once both parts are ready they are stored in the original's place, which they replace;
        // then the dialog closes and both ids are reported.
        if (event.note == leadingNote || event.note == trailingNote) {
            // Each part fills its own slot, so the arrival order does not matter; splitNote runs
            // once both slots hold an identifier.
            splitIds[event.note == leadingNote ? 0 : 1] = event.note.getIdentifier();
            if (splitIds[0] != null && splitIds[1] != null) {
                databaseManager.splitNote(notePos, leadingNote, trailingNote, new CloudSameThreadListener<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result, boolean success) {
                        if (progressDialog != null) progressDialog.dismiss();
                        listener.onSave(splitIds);
                    }
                });
            }
        }

    }

    /**
     * Shows a hint beside anchorView, limited to the split view's bounds, with the right edge cut
     * to the anchor's left plus the menu side padding.
     */
    public void showToast(int arrRes, View anchorView) {
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), arrRes);

        Rect viewRect = new Rect(splitView.getLeft(), splitView.getTop(), splitView.getRight(), splitView.getBottom());
        viewRect.right = anchorView.getLeft() + getContext().getResources().getDimensionPixelSize(R.dimen.overflow_menu_side_padding);

        getToastMenuHelper().showMenu(anchorView, viewRect, menuData, R.style.ContextMenu_Hint);

    }

    /**
     * Shows a hint at the point (x, y) within the split view's full bounds.
     */
    public void showToast(int arrRes, int x, int y) {
        MenuData<MenuItemData> menuData = ListMenuFactory.getMenuData(getContext(), arrRes);

        Rect viewRect = new Rect(splitView.getLeft(), splitView.getTop(), splitView.getRight(), splitView.getBottom());

        getToastMenuHelper().showMenu(x, y, viewRect, menuData, R.style.ContextMenu_Hint);

    }

    /**
     * Both a click and a dismiss of the hint move to the next hint stage.
     */
    private ContextMenuHelper getToastMenuHelper() {
        ContextMenuHelper contextMenuHelper = new ContextMenuHelper(getContext());
        contextMenuHelper.setOnClickListener(getHintOnClickListener());
        contextMenuHelper.setOnDismissListener(getOnHintDismissListener());

        return contextMenuHelper;
    }

    /**
     * The stored hint stage picks the hint to show: 1 shows split_hint_2, 2 shows split_hint_4,
     * and 3 shows split_hint_3 anchored to the overflow button. Any other stage shows nothing.
     */
    private void checkForHints() {
        int arrRes = -1;
        View anchorView = null;

        switch (Preferences.getAppPreferences(getContext()).getSplitHintShown()) {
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
                // Places an unanchored hint just above the seek bar, at the split view's right
                // edge.
                int y =  splitView.getHeight() - seekBar.getHeight() - seekBar.getPaddingTop() - seekBar.getBottom();
                int x = splitView.getRight();
                showToast(arrRes, x, y);
            }

        }

    }

    /**
     * Returns the stage after the stored one: 1 gives 2, 2 gives 3, and 3 gives 4. Any other stage
     * gives 0.
     */
    private int getNextShownHint() {
        int nextHint = 0;

        switch (Preferences.getAppPreferences(getContext()).getSplitHintShown()) {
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

    /**
     * Stores the next stage, or 4 when there is none, and then shows that stage's hint. Starting
     * at 1 the chain is hint_2, hint_4, hint_3, and it stops at 4 because checkForHints has no
     * hint for it.
     */
    public void handleHintDismissed() {
        int newShownHint = getNextShownHint();
        if (DEBUG) Log.d(TAG, "handleHintDismissed " + newShownHint);
        Preferences.getAppPreferences(getContext()).setKeySplitHintShown(newShownHint == 0 ? 4 : newShownHint);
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
