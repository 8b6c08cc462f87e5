/*
 * Handles touch on the library list. A tap opens a note preview or, in selection mode, toggles an
 * item's selection, and a long press shows a floating quick preview. While that preview is up, the
 * class acts as the RecyclerView's item-touch listener: dragging moves the preview to whichever
 * non-header item is under the finger, and lifting the finger dismisses it and opens the full
 * preview for that item. Selected adapter positions are kept in a list, their count is posted on
 * the app bus after each toggle, and the selection can be saved to and restored from a Bundle.
 * setRecyclerView and setAdapter must be called before touch or click handling, which use both
 * fields.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.dialog.QuickPreviewHelper;
import com.renreria.mate.event.SelectionItemEvent;
import com.renreria.mate.listener.LibraryControllerListener;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.library.ItemClickHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemManipulator implements RecyclerView.OnItemTouchListener,ItemClickHelper, SelectionHelper {

    private static final String SELECTIONS_STATE = "state";
    private static final String SELECTION_POSITIONS = "position";

    private static final String TAG = ItemManipulator.class.getSimpleName();
    private static final boolean DEBUG = false;

    private RecyclerView recyclerView;
    private boolean isSelection;
    /**
     * Set true only by the dialog's show callback and false only in dismissQuickPreview. It gates
     * all touch tracking, so moves are ignored until the preview has actually appeared.
     */
    private boolean quickPreviewShowed;
    /**
     * Holds adapter positions, not library indices, in the order they were selected.
     */
    private List<Integer> selectedPosition = new ArrayList<>();
    private long lastClickTime;
    private LibraryControllerListener listener;
    private LibraryRecyclerViewAdapter adapter;
    private QuickPreviewHelper quickPreviewHelper;
    /**
     * Adapter position of the item now previewed, or -1 for none. It keeps a drag within one item
     * from rebuilding the preview on every move.
     */
    private int lastQuickPreviewIndex = -1;

    public ItemManipulator(Context context, LibraryControllerListener listener) {
        this.listener = listener;
        quickPreviewHelper = new QuickPreviewHelper(context, R.layout.quickpreview_layout);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Registers this object so it sees touch events before the list's children and the list's
        // own handling.
        this.recyclerView.addOnItemTouchListener(this);
    }

    public void setAdapter(LibraryRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        boolean intercept = false;

        if(quickPreviewShowed) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Intercepting moves while the dialog shows sends later events of the gesture
                    // to onTouchEvent instead of the RecyclerView's own handling, such as
                    // scrolling.
                    intercept = quickPreviewHelper.isShowing();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The finger may lift before any move was intercepted, so release is handled
                    // here too. Once dismissQuickPreview clears the flag, a repeat call from
                    // onTouchEvent does nothing.
                    dismissQuickPreview(e);
                    break;
            }
        }

        return intercept;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if(quickPreviewShowed) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    updateQuickPreview(e);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    dismissQuickPreview(e);
                    break;
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private void showQuickPreview(View touchedView, int position) {
        this.lastQuickPreviewIndex = position;
        LibraryNote note = adapter.getItemForPosition(position);

        quickPreviewHelper.showQuickPreview(new QuickPreviewHelper.QuickPreviewBuilder()
                .setText(Utils.getDateStringFromMillis(note.getNote().getCreationDate()))
                .setRotation(OrientationUtils.getDegrees(note.getNote().getOrientation()))
                .setNoteId(note.getNote().getIdentifier())
                .setAnchor(touchedView)
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // This callback is what enables drag tracking in the touch handlers.
                        if (!quickPreviewShowed) {
                            quickPreviewShowed = true;
                        }
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }));
    }

    private void updateQuickPreview(MotionEvent e) {
        if (quickPreviewShowed) {
            View itemTouched = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (itemTouched != null) {
                int position = recyclerView.getChildAdapterPosition(itemTouched);
                // The preview is rebuilt only when the finger reaches a different non-header item:
                // moving from position 3 to 4 shows 4, while staying on 4 does nothing.
                if (isQuickPreviewShowable(position) && lastQuickPreviewIndex != position) {
                    lastQuickPreviewIndex = position;
                    showQuickPreview(itemTouched, position);
                }
            } else {
                // Over empty space the dialog closes but quickPreviewShowed stays true, so moving
                // back onto an item shows its preview again.
                lastQuickPreviewIndex = -1;
                quickPreviewHelper.dismiss();
            }
        }
    }

    private void dismissQuickPreview(MotionEvent e) {
        if (quickPreviewShowed) {
            View itemTouched = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // The flag is cleared before dismissing, so the rest of this gesture is ignored.
            quickPreviewShowed = false;
            quickPreviewHelper.dismiss();
            if (itemTouched != null) {
                int position = recyclerView.getChildAdapterPosition(itemTouched);
                // Releasing over a header closes the preview without opening anything.
                if (!adapter.isItemHeader(position)) {
                    lastQuickPreviewIndex = -1;
                    if (listener != null) {
                        listener.startPreviewActivity(itemTouched, adapter.getLibraryIndex(position));
                    }
                }
            }
        }
    }

    private boolean isQuickPreviewShowable(int position) {
        return !adapter.isItemHeader(position);
    }

    @Override
    public void setSelectionMode(boolean isSelection) {
        this.isSelection = isSelection;
    }

    @Override
    public boolean isSelectionMode() {
        return this.isSelection;
    }

    @Override
    public boolean onLongPress(RecyclerView.ViewHolder holder, int position) {
        boolean consumed = false;

        // A long press is consumed outside selection mode even on a header, where no preview is
        // shown, and is never consumed in selection mode.
        if(holder != null && !isSelection) {
            consumed = true;

            if (isQuickPreviewShowable(position)) {
                showQuickPreview(holder.itemView, position);
            }
        }

        return consumed;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
        // A second tap within 500 ms outside selection mode goes to the selection toggle instead
        // of opening the note.
        if(!isSelection && !isDoubleClick()) {
            startNotePreview(holder.itemView, position);
        } else {
            checkSelection(holder, position);
        }
    }

    private boolean isDoubleClick() {
        long delay = 500;
        // lastClickTime is refreshed on every call, so taps at 1000, 1300 and 1700 ms give false,
        // true, true.
        boolean isDouble = (SystemClock.elapsedRealtime() - lastClickTime < delay);
        lastClickTime = SystemClock.elapsedRealtime();
        return isDouble;
    }

    private void startNotePreview(final View v, int position) {
        // Header rows have no note behind them, so taps on them are ignored.
        if(v == null || adapter.isItemHeader(position)) { return;}

        listener.startPreviewActivity(v, adapter.getLibraryIndex(position));
    }

    private void checkSelection(RecyclerView.ViewHolder holder, int position) {
        // The view's selected state decides whether this tap adds or removes the position.
        boolean isSelected = holder.itemView.isSelected();
        holder.itemView.setSelected(!isSelected);
        if(!isSelected) {
            selectedPosition.add(position);
        } else {
            // Boxing makes remove delete the matching value; remove with a plain int would delete
            // by index.
            selectedPosition.remove(Integer.valueOf(position));
        }

        // The count is posted after every toggle, including when it drops to zero.
        EventBusProvider.getAppEventBus().post(new SelectionItemEvent(selectedPosition.size()));
    }

    public void clearSelection() {
        RecyclerView.ViewHolder holder;

        for(int pos: selectedPosition) {
            // Only positions with a laid-out view holder are found and unmarked; the others just
            // leave the list when it is cleared.
            holder = recyclerView.findViewHolderForAdapterPosition(pos);
            if(holder != null && holder.itemView != null) {
                holder.itemView.setSelected(false);
            }
        }
        selectedPosition.clear();
    }

    public List<Integer> getSelectedPositions() {
        // Returns the live list, so callers see later changes and can alter it.
        return selectedPosition;
    }

    @Override
    public boolean isItemSelected(int position) {
        return selectedPosition.contains(position);
    }

    public int getSelectedPositionsCount() {
        return selectedPosition.size();
    }

    public Bundle saveSelectionStates() {
        Bundle information = new Bundle();
        // The cast holds because the field is created as an ArrayList.
        information.putIntegerArrayList(SELECTION_POSITIONS, (ArrayList<Integer>) getSelectedPositions());
        information.putBoolean(SELECTIONS_STATE, isSelection);
        return information;
    }

    public List<Integer> restoreSelectionStates(Bundle savedStates) {
        List<Integer> selectedPositions = savedStates.getIntegerArrayList(SELECTION_POSITIONS);
        // Only the positions and the mode flag come back; item views are not re-marked here. If
        // the Bundle holds no list, the current selection is kept.
        restoreSelections(selectedPositions);
        isSelection = savedStates.getBoolean(SELECTIONS_STATE);
        return selectedPositions;
    }

    private void restoreSelections(List<Integer> selected) {
        if(selected != null) {
            selectedPosition.clear();
            for (int i = 0; i < selected.size(); i++) {
                this.selectedPosition.add(selected.get(i));
            }
        }
    }
}
