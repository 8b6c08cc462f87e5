/*
 * Drives the library screen's views, which it looks up by id on every call instead of caching, so
 * the calls follow the toolbar when its children are swapped out. Many of the toolbar helpers skip
 * views missing from the current layout, because the main and selection toolbars hold different
 * buttons. The list setters forward to the recycler view and rely on order: an adapter must be set
 * before an observer is registered, and a GridLayoutManager before the span count is changed.
 */
package com.renreria.mate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.event.cloud.SyncStatusEvent;
import com.renreria.mate.view.library.LibraryRecyclerView;

/**
 * The library screen: its toolbar (main or selection), the grid of notes, the empty library, the
 * view for a tag filter that matches nothing, and the progress shown while notes migrate.
 */
public class LibraryView extends ToolbarView {

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryRecyclerView getLibraryRecyclerView() {
        return findViewById(R.id.library_recycler_view);
    }

    public View getEmptyLayout() {
        return findViewById(R.id.library_empty_layout);
    }

    public void showNoMatchView(boolean show) {
        findViewById(R.id.library_no_match_view).setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Fades the toolbar's views out and takes them away, then tells the listener, which puts the
     * next ones in. A menu item that changed the toolbar has closed its menu by then.
     */
    public void removeAllToolbarViews(Animator.AnimatorListener listener) {
        // The toolbar is captured once so its alpha can be restored on the same view after the
        // fade.
        View toolbar = getToolbar();
        // Fades alpha from 1 to 0 using the animator's default duration.
        ObjectAnimator fade = ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1, 0);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getToolbar().removeAllViews();
                // Alpha goes back to 1 before the listener runs, so the views it adds appear at
                // full opacity.
                toolbar.setAlpha(1);
                // Only onAnimationEnd is passed on, so a listener's start, cancel and repeat
                // callbacks never run, and the listener must not be null.
                listener.onAnimationEnd(animation);
            }
        });
        fade.start();
    }

    public FrameLayout.LayoutParams getRecyclerViewLayoutParams() {
        return (FrameLayout.LayoutParams) getLibraryRecyclerView().getLayoutParams();
    }

    public void setRecyclerViewLayoutParams(FrameLayout.LayoutParams layoutParams) {
        getLibraryRecyclerView().setLayoutParams(layoutParams);
    }

    public void setStickyHeader() {
        // The header view must be in the layout; it is handed straight to the recycler view.
        getLibraryRecyclerView().setStickyHeader(findViewById(R.id.library_sticky_header));
    }

    public void setLibraryRecyclerViewLayoutManager(RecyclerView.LayoutManager layoutManager) {
        getLibraryRecyclerView().setLayoutManager(layoutManager);
    }

    public void setLibraryRecyclerViewItemDecorator(RecyclerView.ItemDecoration decoration) {
        RecyclerView recyclerView = getLibraryRecyclerView();
        // Every existing decoration is removed first, so repeated calls replace the spacing
        // instead of stacking it.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        recyclerView.addItemDecoration(decoration);
    }

    public void setLibraryRecyclerViewItemAnimator(RecyclerView.ItemAnimator animator) {
        getLibraryRecyclerView().setItemAnimator(animator);
    }

    public void setLibraryRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        getLibraryRecyclerView().setAdapter(adapter);
    }

    public void registerRecyclerViewAdapterObservable(RecyclerView.AdapterDataObserver observer) {
        // Throws if no adapter has been set yet, since getAdapter then returns null.
        getLibraryRecyclerView().getAdapter().registerAdapterDataObserver(observer);
    }

    public void setEdgeEffectColor(int colorRes) {
        // The colour resource is resolved once, here; each edge effect the factory creates later
        // gets that same colour.
        int color = ContextCompat.getColor(getContext(), colorRes);
        getLibraryRecyclerView().setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(color);
                return edgeEffect;
            }
        });
    }

    /**
     * The layout manager must be a GridLayoutManager; any other type makes the cast throw, and
     * null makes the call throw.
     */
    public void setSpanCount(int spanCount) {
        ((GridLayoutManager) getLibraryRecyclerView().getLayoutManager()).setSpanCount(spanCount);
    }

    public void scrollToPosition(int position) {
        // A negative position, such as -1, is ignored, so no scroll happens.
        if (position >= 0) {
            getLibraryRecyclerView().scrollToPosition(position);
        }
    }

    public void setCreateNoteListener(View.OnClickListener listener) {
        findViewById(R.id.btn_create_note).setOnClickListener(listener);
    }

    public View getOverflowButton() {
        return findViewById(R.id.btn_overflow);
    }

    public View getOverFlowShareButton() {
        return findViewById(R.id.btn_share);
    }

    public View getTagMenuButton() {
        return findViewById(R.id.btn_tag_manager);
    }

    public View getLiveModeButton() {
        return findViewById(R.id.btn_live_mode);
    }

    public TextView getSelectedItemsTextView() {
        return findViewById(R.id.library_selected_items_text);
    }

    public void setSelectedTextViewText(String text) {
        TextView textView = getSelectedItemsTextView();
        // The text view exists only in some toolbar layouts, so a missing one is skipped.
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void resetSelectedItemsTextView() {
        // A null text empties the label.
        setSelectedTextViewText(null);
    }

    /**
     * The selection toolbar's buttons act on the selected notes, so they work only with a selection.
     */
    public void enableContextMenuItems(boolean enable) {
        // Each of the four buttons is looked up separately, so one missing from the current
        // toolbar is skipped and the rest are still set.
        for (int id : new int[] {R.id.btn_delete, R.id.btn_rotate, R.id.btn_share, R.id.btn_tag_manager}) {
            View button = findViewById(id);
            if (button != null) {
                button.setEnabled(enable);
            }
        }
        // The collaboration button follows the same enabled state as the other four.
        enableCollaborationItem(enable);
    }

    public void enableCollaborationItem(boolean enable) {
        setEnabled(R.id.btn_collaboration, enable);
    }

    /**
     * Hides what the account can't use: sharing with others in the selection toolbar, the text
     * search in the main one.
     */
    public void hidePremiumFeatures(boolean inSelection) {
        // This only hides a view and never shows it; showTextSearch(true) or a new toolbar layout
        // brings the search button back.
        setShown(inSelection ? R.id.btn_collaboration : R.id.btn_search, false);
    }

    public void changeSyncStatusIcon(SyncStatusEvent.CloudServiceStatus status) {
        View button = findViewById(R.id.btn_inkspace_options);
        if (button != null) {
            // Activated only when the status is SYNCED, and selected for every status but
            // LOGGED_OUT. So SYNCED sets both flags, LOGGED_OUT sets neither, and any other status
            // sets only the selected flag.
            button.setActivated(status == SyncStatusEvent.CloudServiceStatus.SYNCED);
            button.setSelected(status != SyncStatusEvent.CloudServiceStatus.LOGGED_OUT);
        }
    }

    public void updateLiveModeButton(boolean show) {
        setShown(R.id.btn_live_mode, show);
    }

    public void showTagManager(boolean show) {
        setShown(R.id.btn_tag_manager, show);
    }

    public void showTextSearch(boolean show) {
        setShown(R.id.btn_search, show);
    }

    /**
     * Both helpers do nothing when the id is not in the current layout.
     */
    private void setShown(int id, boolean shown) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    private void setEnabled(int id, boolean enabled) {
        View view = findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
