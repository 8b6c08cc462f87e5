/*
 * Holds fixed tuning values for stroke tools, plus static methods that apply them to ink path
 * builders, paints and boundary builders. Width ranges are multiplied by a caller-supplied
 * pixelsPerInch before going to setPropertyConfig, so the same constants yield pixel widths that
 * follow screen density. Two shared StrokePaint instances are created lazily under a lock on the
 * class and then reused. getPaints, by contrast, builds fresh PaintConfig objects on every call,
 * keyed by VECTOR_TOOL and RASTER_TOOL, and fills the raster one through setRasterPaintConfig.
 */
package com.renreria.mate.tools;

import static java.lang.Float.NaN;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathBuilder.PropertyFunction;
import com.renreria.ink.path.PathBuilder.PropertyName;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.path.SpeedPathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;
import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.mate.R;
import com.renreria.smartpad.enums.PenType;

public class ToolConfig {

    /**
     * These are the keys getPaints uses; RASTER_TOOL is also the brush id that
     * setRasterPaintConfig switches on.
     */
    public static final int VECTOR_TOOL = -1;
    public static final int RASTER_TOOL = 0;

    //Vector Pen types
    public static final int BALL_PEN = 1;
    /**
     * mapPenType returns these values, and the tool-taking setPressurePathBuilderPropertyConfig
     * gives GEL_PEN its own width range.
     */
    public static final int PENCIL = 2;
    public static final int GEL_PEN = 3;

    /**
     * createBoundaryBuilder passes this tolerance to every BoundaryBuilder it makes.
     */
    public static final float BOUNDARY_FLATTENING_TOLERANCE = 0.025f;
    public static final int DEFAULT_STROKE_COLOR = Color.BLACK;

    //Pressure normalization related values
    public static final float NORMALIZATION_MIN_COLUMBIA_PRESSURE = 334;
    public static final float NORMALIZATION_MAX_COLUMBIA_PRESSURE = 2047;
    /**
     * getSparkStrokePathBuilder passes this pair, 0 to 1024, as the raw pressure range to
     * normalize.
     */
    public static final float NORMALIZATION_MIN_DISCOVERY_PRESSURE = 0;
    public static final float NORMALIZATION_MAX_DISCOVERY_PRESSURE = 1024;
    public static final float NORMALIZATION_MIN_VIPER_PRESSURE = 150;
    public static final float NORMALIZATION_MAX_VIPER_PRESSURE = 8192;
    public static final float NORMALIZATION_MIN_PRESSURE = 0.0f;
    public static final float NORMALIZATION_MAX_PRESSURE = 1.0f;

    //Speed normalization related values
    public static final float NORMALIZATION_SPEED_MIN_VALUE = 100;
    public static final float NORMALIZATION_SPEED_MAX_VALUE = 4000;
    public static final float SPEED_MIN_MOVEMENT = 2.0f;

    //Pressure and Speed normalization related values
    public static final float NORMALIZATION_SPEED_MIN_VALUE_TOOL3 = 5;
    public static final float NORMALIZATION_SPEED_MAX_VALUE_TOOL3 = 1004;

    //Pressure min, max and start values
    public static final float PRESSURE_MIN_VALUE = 1.0f;
    /**
     * Scaled by pixelsPerInch, so at 264 ppi the default pen width runs from 264 to 528 pixels.
     */
    public static final float PRESSURE_MAX_VALUE = 2.0f;
    /**
     * NaN start and final values stay NaN after being multiplied by pixelsPerInch, so every
     * builder receives NaN for them.
     */
    public static final float PRESSURE_START_VALUE = NaN;
    public static final float PRESSURE_FINAL_VALUE = NaN;
    public static final float PRESSURE_FUNCTION_PARAMETER = 1.0f;
    public static final PropertyFunction PRESSURE_FUNCTION = PropertyFunction.Power;

    /**
     * GEL_PEN range: at 264 ppi this is 132 to 264 pixels, with a function parameter of 0.5
     * instead of 1.0.
     */
    public static final float PRESSURE_MIN_VALUE_TOOL3 = 0.5f;
    public static final float PRESSURE_MAX_VALUE_TOOL3 = 1.0f;
    public static final float PRESSURE_START_VALUE_TOOL3 = NaN;
    public static final float PRESSURE_FINAL_VALUE_TOOL3 = NaN;
    public static final float PRESSURE_FUNCTION_PARAMETER_TOOL3 = 0.5f;
    public static final PropertyFunction PRESSURE_FUNCTION_TOOL3 = PropertyFunction.Power;

    //Speed min, max and start values
    public static final float SPEED_MIN_VALUE = 1.0f;
    public static final float SPEED_MAX_VALUE = 2.0f;
    public static final float SPEED_START_VALUE = NaN;
    public static final float SPEED_FINAL_VALUE = NaN;
    public static final float SPEED_FUNCTION_PARAMETER = 1.0f;
    /**
     * This is the same Power function as pressure, and ALPHA_FUNCTION below reuses it too.
     */
    public static final PropertyFunction SPEED_FUNCTION = PRESSURE_FUNCTION;

    //Alpha initial, final, max and min values
    public static final float ALPHA_MIN_VALUE = NaN;
    /**
     * Every alpha bound is NaN, so the Alpha property set on raster builders gets NaN for min,
     * max, start and final.
     */
    public static final float ALPHA_MAX_VALUE = NaN;
    public static final float ALPHA_START_VALUE = NaN;
    public static final float ALPHA_FINAL_VALUE = NaN;
    /**
     * Alpha function parameter, used to determine the shape of the Alpha curve
     */
    public static final float ALPHA_FUNCTION_PARAMETER = 1.0f;
    /**
     * Alpha function value, used to determine the shape of the Alpha curve
     */
    public static final PropertyFunction ALPHA_FUNCTION = PRESSURE_FUNCTION;

    //Eraser initial, final, max and min values
    public static final float ERASER_MIN_VALUE = 5;
    /**
     * At 264 ppi the eraser speed width runs from 1320 to 13200 pixels.
     */
    public static final float ERASER_MAX_VALUE = 50;
    public static final float ERASER_START_VALUE = NaN;
    public static final float ERASER_FINAL_VALUE = NaN;

    //Raster Pen pressure, initial, final, max and min values.
    public static final float RASTER_PRESSURE_MIN_VALUE = 3.0f;
    /**
     * At 264 ppi the raster width runs from 792 to 1584 pixels.
     */
    public static final float RASTER_PRESSURE_MAX_VALUE = 6.0f;
    public static final float RASTER_PRESSURE_START_VALUE = NaN;
    public static final float RASTER_PRESSURE_FINAL_VALUE = NaN;
    public static final float RASTER_PRESSURE_FUNCTION_PARAMETER = 1.0f;
    public static final PropertyFunction RASTER_PRESSURE_FUNCTION = PropertyFunction.Power;

    /**
     * These fields are volatile so the unlocked null check in the lazy getters sees a fully built
     * paint published by another thread.
     */
    private static volatile StrokePaint strokePaint;
    private static volatile StrokePaint eraserPaint;

    public static PressurePathBuilder getSparkStrokePathBuilder() {
        // Unlike the setters below, this width range of 1.0 to 2.0 is not multiplied by
        // pixelsPerInch.
        PressurePathBuilder pressurePathBuilder = new PressurePathBuilder();
        pressurePathBuilder.setNormalizationConfig(NORMALIZATION_MIN_DISCOVERY_PRESSURE, NORMALIZATION_MAX_DISCOVERY_PRESSURE);
        pressurePathBuilder.setPropertyConfig(PropertyName.Width, PRESSURE_MIN_VALUE, PRESSURE_MAX_VALUE, PRESSURE_START_VALUE, PRESSURE_FINAL_VALUE, PRESSURE_FUNCTION, PRESSURE_FUNCTION_PARAMETER, false);
        return pressurePathBuilder;
    }

    public static StrokePaint getStrokePaint() {
        // Double-checked locking: once the paint is set, the fast path skips the lock, and the
        // second check inside the lock stops two threads from each creating a paint.
        if (strokePaint != null)
            return strokePaint;
        else {
            synchronized (ToolConfig.class) {
                if (strokePaint == null) {
                    // The paint is fully set up in a local variable before it is assigned, so
                    // other threads never see it half configured.
                    StrokePaint paint = new StrokePaint(new SolidColorBrush());

                    paint.setColor(DEFAULT_STROKE_COLOR);
                    paint.setWidth(NaN);
                    strokePaint = paint;
                }
            }
            return strokePaint;
        }
    }

    public static SparseArray<PaintConfig> getPaints() {
        // Each call returns a new map and new config objects, so callers do not share them.
        SparseArray<PaintConfig> paints = new SparseArray<PaintConfig>();

        synchronized (ToolConfig.class) {
            RasterPaintConfig rasterPaintConfig = new RasterPaintConfig(RASTER_TOOL);
            PaintConfig vecPaintConfig = new PaintConfig(VECTOR_TOOL);

            // Only the raster entry gets settings; the vector PaintConfig is used as constructed.
            setRasterPaintConfig(rasterPaintConfig);

            paints.put(VECTOR_TOOL, vecPaintConfig);
            paints.put(RASTER_TOOL, rasterPaintConfig);

            return paints;
        }
    }

    public static Paint getStrokePathPaint() {
        Paint strokePathPaint = new Paint();
        // Returns a new android Paint on each call, in the default stroke color with
        // anti-aliasing.
        strokePathPaint.setColor(DEFAULT_STROKE_COLOR);
        strokePathPaint.setAntiAlias(true);
        return strokePathPaint;
    }

    public static StrokePaint getEraserPaint() {
        if (eraserPaint != null)
            return eraserPaint;
        else {
            synchronized (ToolConfig.class) {
                if (eraserPaint == null) {
                    StrokePaint paint = new StrokePaint(new SolidColorBrush());

                    // This paint differs from getStrokePaint only in its color, red instead of
                    // black.
                    paint.setColor(Color.RED);
                    paint.setWidth(NaN);
                    eraserPaint = paint;
                }
            }
            return eraserPaint;
        }
    }

    public static BoundaryBuilder createBoundaryBuilder() {
        BoundaryBuilder boundaryBuilder = new BoundaryBuilder();
        boundaryBuilder.setFlatteningTolerance(BOUNDARY_FLATTENING_TOLERANCE);
        return boundaryBuilder;
    }

    // Raster Pens configuration
    public static void setRasterPaintConfig(RasterPaintConfig paintConfig) {
        // Only the RASTER_TOOL id is configured; any other id leaves the config at its field
        // defaults of zero, false and null.
        switch (paintConfig.getBrushId()) {
            case RASTER_TOOL:
                paintConfig.setRandomizeFill(true);
                paintConfig.setRotationMode(RotationMode.RANDOM);
                paintConfig.setScattering(0.15f);
                paintConfig.setSpacing(0.15f);
                paintConfig.setBlendMode(BlendMode.BLENDMODE_MAX);
                // Both resources must decode, because createBrush reads the size of the first fill
                // texture.
                paintConfig.setShapeTexturesId(new int[]{R.drawable.essential_shape_16});
                paintConfig.setFillTextureId(R.drawable.essential_fill_16);
                break;
        }
    }

    /**
     * This gives the same result as the three-argument overload does for any tool other than
     * GEL_PEN.
     */
    public static void setPressurePathBuilderPropertyConfig(PressurePathBuilder pressurePathBuilder, float pixelsPerInch) {
        pressurePathBuilder.setPropertyConfig(PropertyName.Width, PRESSURE_MIN_VALUE * pixelsPerInch, PRESSURE_MAX_VALUE * pixelsPerInch, PRESSURE_START_VALUE * pixelsPerInch, PRESSURE_FINAL_VALUE * pixelsPerInch, PRESSURE_FUNCTION, PRESSURE_FUNCTION_PARAMETER, false);
    }

    /**
     * Only GEL_PEN is handled separately; every other value, including BALL_PEN and PENCIL, takes
     * the default range.
     */
    public static void setPressurePathBuilderPropertyConfig(PressurePathBuilder pressurePathBuilder, float pixelsPerInch, int tool) {
        switch (tool) {
            case GEL_PEN:
                pressurePathBuilder.setPropertyConfig(PropertyName.Width, PRESSURE_MIN_VALUE_TOOL3 * pixelsPerInch, PRESSURE_MAX_VALUE_TOOL3 * pixelsPerInch, PRESSURE_START_VALUE_TOOL3 * pixelsPerInch, PRESSURE_FINAL_VALUE_TOOL3 * pixelsPerInch, PRESSURE_FUNCTION_TOOL3, PRESSURE_FUNCTION_PARAMETER_TOOL3, false);
                break;
            default:
                pressurePathBuilder.setPropertyConfig(PropertyName.Width, PRESSURE_MIN_VALUE * pixelsPerInch, PRESSURE_MAX_VALUE * pixelsPerInch, PRESSURE_START_VALUE * pixelsPerInch, PRESSURE_FINAL_VALUE * pixelsPerInch, PRESSURE_FUNCTION, PRESSURE_FUNCTION_PARAMETER, false);
                break;
        }
    }

    public static void setRasterPressurePathBuilderPropertyConfig(int toolType, PressurePathBuilder rasterPressurePathBuilder, float pixelsPerInch) {
        rasterPressurePathBuilder.setPropertyConfig(PropertyName.Width, RASTER_PRESSURE_MIN_VALUE * pixelsPerInch, RASTER_PRESSURE_MAX_VALUE * pixelsPerInch, RASTER_PRESSURE_START_VALUE * pixelsPerInch, RASTER_PRESSURE_FINAL_VALUE * pixelsPerInch, RASTER_PRESSURE_FUNCTION, RASTER_PRESSURE_FUNCTION_PARAMETER, false);
        // Alpha is set on the same builder after Width, with all-NaN bounds.
        rasterPressurePathBuilder.setPropertyConfig(PropertyName.Alpha, ALPHA_MIN_VALUE * pixelsPerInch, ALPHA_MAX_VALUE * pixelsPerInch, ALPHA_START_VALUE * pixelsPerInch, ALPHA_FINAL_VALUE * pixelsPerInch, ALPHA_FUNCTION, ALPHA_FUNCTION_PARAMETER, false);
    }

    public static void setRasterSpeedPathBuilderPropertyConfig(SpeedPathBuilder rasterSpeedPathBuilder, float pixelsPerInch) {
        // The ranges match the raster pressure setter, but the last argument is true here.
        rasterSpeedPathBuilder.setPropertyConfig(PropertyName.Width, RASTER_PRESSURE_MIN_VALUE * pixelsPerInch, RASTER_PRESSURE_MAX_VALUE * pixelsPerInch, RASTER_PRESSURE_START_VALUE * pixelsPerInch, RASTER_PRESSURE_FINAL_VALUE * pixelsPerInch, RASTER_PRESSURE_FUNCTION, RASTER_PRESSURE_FUNCTION_PARAMETER, true);
        rasterSpeedPathBuilder.setPropertyConfig(PropertyName.Alpha, ALPHA_MIN_VALUE * pixelsPerInch, ALPHA_MAX_VALUE * pixelsPerInch, ALPHA_START_VALUE * pixelsPerInch, ALPHA_FINAL_VALUE * pixelsPerInch, ALPHA_FUNCTION, ALPHA_FUNCTION_PARAMETER, true);
    }

    public static void setSpeedPathBuilderPropertyConfig(SpeedPathBuilder speedPathBuilder, float pixelsPerInch) {
        speedPathBuilder.setPropertyConfig(PropertyName.Width, SPEED_MIN_VALUE * pixelsPerInch, SPEED_MAX_VALUE * pixelsPerInch, SPEED_START_VALUE * pixelsPerInch, SPEED_FINAL_VALUE * pixelsPerInch, SPEED_FUNCTION, SPEED_FUNCTION_PARAMETER, true);
    }

    public static void setEraserPressurePathBuilderPropertyConfig(PressurePathBuilder eraserPressurePathBuilder, float pixelsPerInch) {
        // Min and max are scaled by an extra factor of 10, so at 264 ppi the range is 2640 to 5280
        // pixels; start and final are not scaled by it and stay NaN.
        eraserPressurePathBuilder.setPropertyConfig(PropertyName.Width, PRESSURE_MIN_VALUE * pixelsPerInch * 10, PRESSURE_MAX_VALUE * pixelsPerInch * 10, PRESSURE_START_VALUE * pixelsPerInch, PRESSURE_FINAL_VALUE * pixelsPerInch, PRESSURE_FUNCTION, PRESSURE_FUNCTION_PARAMETER, false);
    }

    public static void setEraserSpeedPathBuilderPropertyConfig(SpeedPathBuilder eraserSpeedPathBuilder, float pixelsPerInch) {
        eraserSpeedPathBuilder.setPropertyConfig(PropertyName.Width, ERASER_MIN_VALUE * pixelsPerInch, ERASER_MAX_VALUE * pixelsPerInch, ERASER_START_VALUE * pixelsPerInch, ERASER_FINAL_VALUE * pixelsPerInch, SPEED_FUNCTION, SPEED_FUNCTION_PARAMETER, false);
    }

    /**
     * Convert the Renreria Pen type enum into the ToolConfig integer representation.
     */
    public static int mapPenType(PenType penType) {
        // The case labels are PenType constants and the assignments use this class's int constants
        // of the same names; any other PenType yields BALL_PEN.
        int penTypeConfigValue = BALL_PEN;
        switch (penType) {
            case PENCIL:
                penTypeConfigValue = PENCIL;
                break;
            case GEL_PEN:
                penTypeConfigValue = GEL_PEN;
                break;
        }
        return penTypeConfigValue;
    }
}
