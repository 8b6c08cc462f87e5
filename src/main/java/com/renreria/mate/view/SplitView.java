/*
 * A ToolbarView for the split screen. Once the layout is inflated, onFinishInflate finds the
 * stroke rendering view and the transparent toolbar, then inflates the split menu into that
 * toolbar. A caller then sends rendering-view touches and toolbar item clicks to its own listeners
 * through the two delegate methods.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.renreria.mate.R;

public class SplitView extends ToolbarView {

    private ZoomPanImageView strokeRenderingView;
    private Toolbar toolbar;

    public SplitView(Context context) {
        super(context);
    }

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SplitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        strokeRenderingView = (ZoomPanImageView) findViewById(R.id.split_note_stroke_rendering_view);


        toolbar = (Toolbar) findViewById(R.id.toolbar_transparent);

        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_layout_split, toolbar, true);
    }

    /**
     * Works only after onFinishInflate; until then the rendering view is null.
     */
    public void delegateTouchHandling(View.OnTouchListener onTouchListener) {
        getRenderingView().setOnTouchListener(onTouchListener);
    }

    public void delegateMenuClickHandling(View.OnClickListener onClickListener) {
        setToolbarItemsListener(onClickListener);
    }

    public ZoomPanImageView getRenderingView() {
        return strokeRenderingView;
    }
}
