package com.renreria.mate.util;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Surface;

/**
 * A note's orientation is one of the Surface.ROTATION_* values; the note turns clockwise by its
 * degrees.
 */
public class OrientationUtils {

    /** The orientation a quarter turn clockwise (0..3, one step a quarter turn). */
    public static int getNextOrientationCW(int orientation) {
        return (orientation + 1) % 4;
    }

    public static int getNextOrientationCCW(int orientation) {
        return (orientation + 3) % 4;
    }

    public static boolean isInLandscape(int orientation) {
        return orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
    }

    public static float getDegrees(int orientation) {
        switch (orientation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Scales a note and turns it by its orientation, so that it lands in the target from (0, 0)
     * on. noteWidth x noteHeight is the note's size as shown, after turning.
     */
    public static void getNoteTransformation(int orientation, int noteWidth, int noteHeight, float scale, Matrix matrix) {
        matrix.setScale(scale, scale);
        rotateIntoPlace(orientation, noteWidth * scale, noteHeight * scale, matrix);
    }

    /**
     * Like getNoteTransformation, for the part of the note inside selection (note units): the
     * selection's corner lands on (0, 0).
     */
    public static void getScreenshotSelectionTransformation(int orientation, int noteWidth, int noteHeight, float scale, Matrix matrix, RectF selection) {
        matrix.setTranslate(-selection.left, -selection.top);
        matrix.postScale(scale, scale);
        boolean turned = isInLandscape(orientation);
        rotateIntoPlace(orientation, (turned ? selection.height() : selection.width()) * scale, (turned ? selection.width() : selection.height()) * scale, matrix);
    }

    private static void rotateIntoPlace(int orientation, float width, float height, Matrix matrix) {
        matrix.postRotate(getDegrees(orientation));
        switch (orientation) {
            case Surface.ROTATION_90:
                matrix.postTranslate(width, 0);
                break;
            case Surface.ROTATION_180:
                matrix.postTranslate(width, height);
                break;
            case Surface.ROTATION_270:
                matrix.postTranslate(0, height);
                break;
        }
    }

    /**
     * Turns a width x height template upside down for a note written in reverse portrait; else
     * leaves it as it is.
     */
    public static Matrix getBackgroundFlipTransformation(int width, int height, boolean flipped) {
        Matrix matrix = new Matrix();
        if (flipped) {
            matrix.setRotate(180, width / 2f, height / 2f);
        }
        return matrix;
    }

    /**
     * The orientation button for a stored position: 0 portrait, 1 landscape, 2 reverse portrait,
     * 3 reverse landscape.
     */
    public static int getConfigurationButtonId(int orientation) {
        switch (orientation) {
            case 1:
                return com.renreria.mate.R.id.btnOrientationLandscape;
            case 2:
                return com.renreria.mate.R.id.btnOrientationReversePortrait;
            case 3:
                return com.renreria.mate.R.id.btnOrientationReverseLandscape;
            default:
                return com.renreria.mate.R.id.btnOrientationPortrait;
        }
    }
}
