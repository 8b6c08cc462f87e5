/*
 * Works out how many thumbnail columns the library grid gets and how wide each cell is, for small
 * or big thumbnails in portrait or landscape. The constructor reads the item sizes, the side
 * margin and the item margins from dimension resources and computes all four span counts up front.
 * It takes the shorter screen side as the portrait width and the longer side as the landscape
 * width. Callers then set the orientation, then the thumbnail size, which picks one strategy;
 * getSpanCount, getChildSize and getPadding all answer for that strategy.
 */
package com.renreria.mate.view.library;

import android.content.Context;
import android.content.res.Configuration;
import androidx.annotation.IntDef;

import com.renreria.mate.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GridLayoutHelper {

    public static final int PORTRAIT_SMALL = 0;
    public static final int PORTRAIT_BIG = 1;

    public static final int LANDSCAPE_SMALL = 2;
    public static final int LANDSCAPE_BIG = 3;

    /**
     * Caps apply only to the small-thumbnail span counts; the big-thumbnail counts are left
     * uncapped.
     */
    private static final int MAX_SPAN_PORT = 7;
    private static final int MAX_SPAN_LAND = 11;
    private int orientation;
    private int height;
    private int width;
    private int spanSmallPort;
    private int spanBigPort;
    private int spanSmallLand;
    private int spanBigLand;
    //padding
    private int paddingSmall;
    private int paddingBig;
    private int sideMargin;
    /**
     * One of the four strategy constants; it stays PORTRAIT_SMALL (0) until setGridStrategy
     * matches one of its cases.
     */
    private int gridStrategy;

    public GridLayoutHelper(Context context, int screenWidth, int screenHeight) {
        int elementMinWidthSmall = (int) context.getResources().getDimensionPixelSize(R.dimen.library_item_small_size);
        int elementMinWidthBig = (int) context.getResources().getDimensionPixelSize(R.dimen.library_item_big_size);
        sideMargin = context.getResources().getDimensionPixelOffset(R.dimen.library_grid_side_margin);
        // Sorting the two sides gives the same spans whichever way round the screen size is
        // passed.
        width = Math.min(screenWidth, screenHeight);
        height = Math.max(screenWidth, screenHeight);
        paddingSmall = context.getResources().getDimensionPixelSize(R.dimen.library_small_item_margin);
        paddingBig = context.getResources().getDimensionPixelSize(R.dimen.library_big_item_margin);
        spanSmallPort = Math.min(calculateSpanCount(width, elementMinWidthSmall, sideMargin, paddingSmall),MAX_SPAN_PORT);
        spanBigPort = calculateSpanCount(width, elementMinWidthBig, sideMargin, paddingBig);
        spanSmallLand = Math.min(calculateSpanCount(height, elementMinWidthSmall, sideMargin, paddingSmall), MAX_SPAN_LAND);
        spanBigLand = calculateSpanCount(height, elementMinWidthBig, sideMargin, paddingBig);
    }

    /**
     * Fits as many minWidth columns as the width inside the side margins allows, then checks them
     * against the gaps. With 1080 px, side margin 16, minWidth 200 and margin 8: 1048/200 gives 5
     * columns. Five columns leave (1048-64)/5 = 196 px each, which is below 200. The count is then
     * redone on 984 px and becomes 4. This recount runs once.
     */
    private int calculateSpanCount(int screenWidth, int minWidth, int sideMargin, int marginSize) {
        int widthWithMargin = screenWidth - 2*sideMargin;
        int divided = widthWithMargin / minWidth;
        int spacesCount = divided - 1;
        int marginSizeSpace = spacesCount * (2 * marginSize);
        widthWithMargin = widthWithMargin - marginSizeSpace;
        int size = getChildSize(divided, screenWidth, sideMargin, marginSize);
        if (size < minWidth) {
            divided = widthWithMargin / minWidth;
        }
        return divided;
    }

    // thumbSize: 1 = small thumbnails, 2 = big thumbnails
    public void setGridStrategy(int thumbSize) {
        // Requires setOrientation to be called first, because the field starts at 0 and that
        // matches neither orientation constant. A thumbSize other than 1 or 2 also leaves the
        // previous strategy in place.
        if (orientation == Configuration.ORIENTATION_PORTRAIT && thumbSize == 1) {
            this.gridStrategy = PORTRAIT_SMALL;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && thumbSize == 2) {
            this.gridStrategy = PORTRAIT_BIG;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && thumbSize == 1) {
            this.gridStrategy = LANDSCAPE_SMALL;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && thumbSize == 2) {
            this.gridStrategy = LANDSCAPE_BIG;
        }
    }

    public int getChildSize() {
        int size = 0;
        switch (gridStrategy) {
            case PORTRAIT_SMALL:
                size = getChildSize(spanSmallPort, width, sideMargin, paddingSmall);
                break;
            case PORTRAIT_BIG:
                size = getChildSize(spanBigPort, width, sideMargin, paddingBig);
                break;
            case LANDSCAPE_SMALL:
                size = getChildSize(spanSmallLand, height, sideMargin, paddingSmall);
                break;
            case LANDSCAPE_BIG:
                size = getChildSize(spanBigLand, height, sideMargin, paddingBig);
                break;
        }
        return size;
    }

    /**
     * Each of the spanCount-1 gaps takes two margins. For example, span 4 on 1080 px with side
     * margin 16 and margin 8 gives (1048-48)/4 = 250 px.
     */
    private int getChildSize(int spanCount, int screenWidth, int sideMargin, int marginSize) {
        int widthWithMargin = screenWidth - 2*sideMargin;
        int spacesCount = spanCount - 1;
        int marginSizeSpace = spacesCount * (2 * marginSize);
        widthWithMargin = widthWithMargin - marginSizeSpace;
        return widthWithMargin / spanCount;
    }

    public int getSpanCount() {
        int spanCount = 0;
        switch (gridStrategy) {
            case PORTRAIT_SMALL:
                spanCount = spanSmallPort;
                break;
            case PORTRAIT_BIG:
                spanCount = spanBigPort;
                break;
            case LANDSCAPE_SMALL:
                spanCount = spanSmallLand;
                break;
            case LANDSCAPE_BIG:
                spanCount = spanBigLand;
                break;
        }
        return spanCount;
    }

    public int getPadding() {
        // Both small strategies use the small margin; both big strategies use the big one.
        if (gridStrategy == LANDSCAPE_SMALL || gridStrategy == PORTRAIT_SMALL) {
            return paddingSmall;
        } else return paddingBig;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Source-only annotation that lets lint check that an int is one of the four strategy
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PORTRAIT_SMALL, PORTRAIT_BIG, LANDSCAPE_SMALL, LANDSCAPE_BIG})
    public @interface GridStrategy {
    }
}
