package com.renreria.mate.view.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;

/**
 * The library grid: pinches go to the scale detector, and a sticky header shows the date of the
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

    private void updateStickyHeader() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        TextView date = first != null ? first.findViewById(R.id.library_item_date) : null;
        if (stickyHeader != null && date != null) {
            stickyHeader.setText(date.getText());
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
        if (layoutChanged && getAdapter() != null) {
            layoutChanged = false;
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
        if (adapterPosition != NO_POSITION && (adapterPosition < layoutManager.findFirstCompletelyVisibleItemPosition()
                || adapterPosition > layoutManager.findLastCompletelyVisibleItemPosition())) {
            scrollToPosition(adapterPosition);
        }
    }

    public void onMoveFinished(int adapterPosition) {
        checkPosition(adapterPosition);
    }
}
