/*
 * Sizes and places an intent-chooser list inside a full-width layout. Screen size and resource
 * values are read at construction, and the child views are found in onFinishInflate.
 * setRecyclerViewAdapter then drives everything else: it records the item count,
 * calculateDimensions turns that into a list height and width, and initLayoutParams applies them
 * to the spacer and list and wires the dismiss click. Because that sizing chain uses the child
 * views, the adapter must be set only after inflation has finished.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renreria.mate.R;
import com.renreria.mate.intent.CustomIntentChooserDismissListener;
import com.renreria.mate.intent.IntentChooserViewHolderAdapter;
import com.renreria.mate.view.settings.CustomIntentChooserRecyclerView;
import com.renreria.mate.view.settings.CustomIntentChooserTopSpace;

public class CustomIntentChooserView extends LinearLayout {

    private int width;
    private int height;
    private int rowHeight;
    private int itemsPerRow;
    private int itemsMargin;
    private int itemsInList;
    private int visibleHeightOfRecyclerView;
    private boolean isTablet = false;
    private CustomIntentChooserRecyclerView intentChoicerRecyclerView;
    private CustomIntentChooserTouchHolder layoutTouchHolder;
    private CustomIntentChooserTopSpace layoutTopSpacing;
    private CustomIntentChooserDismissView recyclerViewHolder;
    private int intentChooserWidth;
    private int intentChooserHeight;
    private CustomIntentChooserDismissListener dismissListener;

    public CustomIntentChooserView(Context context) {
        super(context);
        getInfo();
    }

    public CustomIntentChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getInfo();
    }

    public CustomIntentChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        getInfo();
    }

    @TargetApi(21)
    public CustomIntentChooserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getInfo();
    }

    public void setDismissListener(CustomIntentChooserDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Reads screen pixels and chooser resource values once; nothing in this class refreshes them,
     * so they describe the configuration at construction time.
     */
    private void getInfo() {

        width = getContext().getResources().getDisplayMetrics().widthPixels;
        height = getContext().getResources().getDisplayMetrics().heightPixels;
        visibleHeightOfRecyclerView = getContext().getResources().getDimensionPixelSize(R.dimen.intent_chooser_shown_part_height);
        rowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.intent_chooser_row_height);
        itemsPerRow = getContext().getResources().getInteger(R.integer.intent_chooser_items_per_row);

        isTablet = getContext().getResources().getBoolean(R.bool.isTablet);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These casts expect the inflated layout to hold these ids with these exact view types; a
        // wrong type throws ClassCastException, and a missing id leaves null and fails on the next
        // line.
        layoutTouchHolder = (CustomIntentChooserTouchHolder) findViewById(R.id.layout_touch_holder);
        layoutTopSpacing = (CustomIntentChooserTopSpace) findViewById(R.id.layout_top_spacing);
        recyclerViewHolder = (CustomIntentChooserDismissView) findViewById(R.id.recycler_view_holder_layout);
        intentChoicerRecyclerView = (CustomIntentChooserRecyclerView) findViewById(R.id.intent_chooser_recycler_view);

        // The touch holder gets the list and the dismiss area, so its scroll and dismiss handling
        // act on these two views.
        layoutTouchHolder.setChildView(intentChoicerRecyclerView);
        layoutTouchHolder.setDismissView(recyclerViewHolder);
    }

    private void calculateDimensions() {

        // The shorter screen side, used only for the tablet width.
        int min = width < height ? width : height;

        itemsMargin = getContext().getResources().getDimensionPixelSize(R.dimen.intent_chooser_title_padding_start);
        // Ceiling division giving the number of rows: 7 items at 4 per row gives 1 + 1 = 2 rows,
        // and 8 items give exactly 2; an itemsPerRow of zero would throw ArithmeticException.
        int rowsCount = itemsInList / itemsPerRow + (itemsInList % itemsPerRow != 0 ? 1 : 0);
        // Each row takes its height plus one margin: rowHeight 100 and margin 16 with 2 rows gives
        // 232 px.
        intentChooserHeight = (rowHeight + itemsMargin) * rowsCount;


        // On tablets the row-based height is kept, capped at the screen height, and the width is
        // 60% of the shorter side (min 1200 gives 720). On phones scrollability is judged from the
        // row-based height, and then the list takes the full screen height and the shorter-side
        // width.
        if (isTablet) {
            checkIsChidedScrollable();
            intentChooserWidth = (int) (min * 0.6);
        } else {
            checkIsChidedScrollable();
            intentChooserWidth = min;
            intentChooserHeight = height;

        }

        initLayoutParams();
    }

    /**
     * Caps the list height at the screen height and tells the touch holder whether the content
     * overflows and must scroll.
     */
    private void checkIsChidedScrollable() {

        if (intentChooserHeight > height) {

            intentChooserHeight = height;
            layoutTouchHolder.setListIsScrollable(true);

        } else {
            layoutTouchHolder.setListIsScrollable(false);
        }

    }

    public void initLayoutParams() {

        // Space above the visible strip of the list, for example 1920 − 600 = 1320 px.
        int topSpace = height - visibleHeightOfRecyclerView;

        layoutTopSpacing.getLayoutParams().height = topSpace;
        layoutTopSpacing.getLayoutParams().width = width;

        if (isTablet) {

            // On tablets the scroll offset is the list height less its visible part; on phones it
            // equals the top spacer height.
            layoutTouchHolder.setScrollTop(intentChooserHeight - visibleHeightOfRecyclerView);

        } else {

            layoutTouchHolder.setScrollTop(topSpace);

        }

        // Layout params are changed in place, so this must run after the list has layout params
        // from inflation.
        intentChoicerRecyclerView.getLayoutParams().height = intentChooserHeight;
        intentChoicerRecyclerView.getLayoutParams().width = intentChooserWidth;

        setDismissAction();
    }

    /**
     * Replaces any earlier click listener on the holder; a click calls dismissListener only if one
     * has been set, so it can be set before or after this runs.
     */
    public void setDismissAction() {

        recyclerViewHolder.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dismissListener != null) {

                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * The item count is read once here, so later changes to the adapter's data do not resize the
     * list unless this is called again.
     */
    public void setRecyclerViewAdapter(IntentChooserViewHolderAdapter adapter) {

        intentChoicerRecyclerView.setAdapter(adapter);
        itemsInList = adapter.getItemCount();
        calculateDimensions();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {

        intentChoicerRecyclerView.setLayoutManager(layoutManager);
    }
}
