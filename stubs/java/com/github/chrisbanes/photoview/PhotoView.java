/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, a zoomable ImageView), which no registry
 * here serves: an ImageView that fits its image into the view and zooms by a set scale. Pinch and
 * double-tap zoom are not rebuilt.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public float getScale() {
        return getScaleX();
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
