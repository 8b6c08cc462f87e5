/*
 * Exposes the preview screen's pager and toolbar buttons to its controller and carries out
 * page-level effects. These are jumping between pages, resetting zoom, fading buttons, and a
 * quarter-turn animation that ends with the adapter rendering the page again. Pages are found by
 * tag, so each lookup relies on the adapter having tagged its page views with PAGE_TAG followed by
 * the position. A page that is not attached yields null. inRotationAnimation is true from the
 * start of a rotation until it ends or is cancelled.
 */
package com.renreria.mate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renreria.mate.R;
import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.cloud.manager.Note;

/**
 * The preview screen: its toolbar and the pager of note pages.
 */
public class PreviewView extends ToolbarView {

    public interface OnAnimationRotationFinishedListener {
        void onAnimationFinishedSuccessful();

        void onAnimationFailed();
    }

    private static final long ROTATION_DURATION_MS = 250;
    /**
     * Alpha of disabled toolbar buttons; enabled ones are fully opaque.
     */
    private static final float INACTIVE_ALPHA = 0.43f;

    private ViewPager viewPager;
    private boolean inRotationAnimation;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Found after inflation. Every pager method here assumes the layout provides this view.
        viewPager = findViewById(R.id.preview_pager);
    }

    public ViewPager getNotesViewPager() {
        return viewPager;
    }

    public View getOverflowButton() {
        return findViewById(R.id.btn_overflow);
    }

    public View getOverFlowShareButton() {
        return findViewById(R.id.btn_share);
    }

    public View getSemanticOverflowButton() {
        return findViewById(R.id.btn_semantic_ink);
    }

    public View getInkToActionButton() {
        return findViewById(R.id.btn_ink_to_action);
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public void setCurrentPage(int page) {
        // Jumps to the page without the sliding animation.
        viewPager.setCurrentItem(page, false);
    }

    public void setOffscreenPageLimit(int limit) {
        viewPager.setOffscreenPageLimit(limit);
    }

    public void setPagerPageMargin(int dimenRes) {
        // Takes a dimension resource id rather than pixels and converts it for the current screen.
        viewPager.setPageMargin(getResources().getDimensionPixelSize(dimenRes));
    }

    public void delegatePageChangeHandling(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public OverlayPhotoViewContainer getOverlayViewForPage(int position) {
        // findViewWithTag returns null when no attached page carries the tag.
        return viewPager.findViewWithTag(PreviewPagerAdapter.PAGE_TAG + position);
    }

    public boolean isInRotationAnimation() {
        return inRotationAnimation;
    }

    /**
     * Turns the current page a quarter turn, then draws it again in the note's (new) orientation.
     */
    public void animateToCurrentNoteOrientation(final Note note, final PreviewPagerAdapter adapter,
                                                final OnAnimationRotationFinishedListener listener) {
        final OverlayPhotoViewContainer page = getOverlayViewForPage(getCurrentPage());
        // With no attached page there is nothing to turn, so failure is reported at once and the
        // flag is never set.
        if (page == null) {
            listener.onAnimationFailed();
            return;
        }
        inRotationAnimation = true;
        // rotationBy adds 90 degrees to the page's current rotation over 250 ms.
        page.animate().rotationBy(90).setDuration(ROTATION_DURATION_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view's animator is shared, so its listener is cleared first; otherwise later
                // animations of this page would call back here again.
                page.animate().setListener(null);
                // The turn is only visual: rotation returns to 0 and the page is rendered again
                // for the note.
                page.setRotation(0);
                adapter.renderPage(page, note);
                // Cleared before notifying, so the listener already sees the animation as over.
                inRotationAnimation = false;
                listener.onAnimationFinishedSuccessful();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                page.animate().setListener(null);
                // A cancelled turn leaves the page unrotated and does not render it again.
                page.setRotation(0);
                inRotationAnimation = false;
                listener.onAnimationFailed();
            }
        }).start();
    }

    public void resetCurrentPageZoom() {
        resetZoomOfPreviousView(getCurrentPage());
    }

    public void resetZoomOfPreviousView(int position) {
        OverlayPhotoViewContainer page = getOverlayViewForPage(position);
        // A scale of 1 is the unzoomed image. Pages that are not attached are skipped.
        if (page != null) page.getPhotoView().setScale(1f);
    }

    public void refreshNote(PreviewPagerAdapter adapter, int position, Note note, View itemView) {
        // Only overlay container page views are rendered; any other view is ignored.
        if (itemView instanceof OverlayPhotoViewContainer) {
            adapter.renderPage((OverlayPhotoViewContainer) itemView, note);
        }
    }

    /** Toolbar buttons other than back are drawn faded and ignore clicks while disabled. */
    public void enableContextMenuItems(boolean enable) {
        int[] ids = {R.id.btn_rotate, R.id.btn_share, R.id.btn_overflow, R.id.btn_tag_manager, R.id.btn_semantic_ink};
        for (int id : ids) {
            View button = findViewById(id);
            // Buttons absent from the layout are skipped.
            if (button != null) {
                button.setEnabled(enable);
                button.setAlpha(enable ? 1f : INACTIVE_ALPHA);
            }
        }
    }

    public void setSelectedTextViewText(String text) {
        TextView date = findViewById(R.id.preview_date);
        if (date != null) date.setText(text);
    }

    public void showTagManager(boolean show) {
        View button = findViewById(R.id.btn_tag_manager);
        // GONE removes the button from the toolbar's layout instead of leaving a gap.
        if (button != null) button.setVisibility(show ? VISIBLE : GONE);
    }
}
