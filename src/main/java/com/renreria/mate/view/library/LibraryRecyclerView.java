/*
 * Feeds every touch to an optional scale detector before normal dispatch. On each scroll and
 * layout it sets a header label to the creation month of the first laid-out item. On request it
 * rebinds all items once after the next layout. The position helpers cast the layout manager to
 * GridLayoutManager.
 */
package com.renreria.mate.view.library;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;

/**
 * The library grid: pinches go to the scale detector, and a sticky header shows the month of the
 * first visible note.
 */
public class LibraryRecyclerView extends RecyclerView {

    private ScaleGestureDetector scaleGestureDetector;
    private TextView stickyHeader;
    private boolean layoutChanged;

    public LibraryRecyclerView(Context context) {
        super(context);
    }

    public LibraryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.scaleGestureDetector = scaleGestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (scaleGestureDetector != null) {
            // Seen before the children and the scroll handling, so a pinch is detected even when a
            // child or the grid consumes the events.
            scaleGestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public void setStickyHeader(TextView header) {
        stickyHeader = header;
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateStickyHeader();
            }
        });
    }

    public void setStickyHeaderVisibility(int visibility) {
        if (stickyHeader != null) {
            stickyHeader.setVisibility(visibility);
            updateStickyHeader();
        }
    }

    /** The month of the first note in view, as the library's sections were. */
    private void updateStickyHeader() {
        // The first child is the first laid-out item, which may sit partly above the top edge; its
        // position can be NO_POSITION, as for a child being removed, and the header then keeps its
        // text.
        int position = getChildCount() > 0 ? getChildAdapterPosition(getChildAt(0)) : NO_POSITION;
        if (stickyHeader != null && position != NO_POSITION && getAdapter() instanceof LibraryRecyclerViewAdapter) {
            long date = ((LibraryRecyclerViewAdapter) getAdapter()).getItemForPosition(position).getNote().getCreationDate();
            // Full month name and four-digit year of the note's creation time in milliseconds, in
            // the default locale.
            stickyHeader.setText(DateFormat.format("MMMM yyyy", date));
        }
    }

    /**
     * The next layout binds the shown items again, for example after the selection mode changed.
     */
    public void setOnLayoutChange(boolean layoutChanged) {
        this.layoutChanged = layoutChanged;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateStickyHeader();
        // The flag is cleared before the post, so one request gives one rebind even if several
        // layouts follow.
        if (layoutChanged && getAdapter() != null) {
            layoutChanged = false;
            // Posted because the adapter must not be notified while the RecyclerView is computing
            // a layout; the range covers every item, so each shown item is bound again.
            post(() -> getAdapter().notifyItemRangeChanged(0, getAdapter().getItemCount()));
        }
    }

    public int getFirstVisiblePosition() {
        return ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Keeps the item whose change is animated in view.
     */
    public void checkPosition(int adapterPosition) {
        GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
        // Scrolls only for an item not completely visible: with items 4 to 11 completely visible,
        // position 12 or 3 scrolls and 7 does not.
        if (adapterPosition != NO_POSITION && (adapterPosition < layoutManager.findFirstCompletelyVisibleItemPosition()
                || adapterPosition > layoutManager.findLastCompletelyVisibleItemPosition())) {
            scrollToPosition(adapterPosition);
        }
    }

    public void onMoveFinished(int adapterPosition) {
        checkPosition(adapterPosition);
    }
}
