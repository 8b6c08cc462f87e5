package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty view whose height is a fraction of its parent's height.
 */
public class FractionalSpacerView extends View {

    private float heightPercentage;

    public FractionalSpacerView(Context context) {
        super(context);
    }

    public FractionalSpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightPercentage(float heightPercentage) {
        this.heightPercentage = heightPercentage;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent is measured after its children, so its height is taken from the spec that
        // it hands down. The spacer comes first, so that is its whole height less its padding.
        View parent = (View) getParent();
        int parentHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(heightMeasureSpec)
                : parent != null ? parent.getMeasuredHeight() : 0;
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), (int) (parentHeight * heightPercentage));
    }
}
