/*
 * Turns integer pen samples from a smart pad into smoothed stroke paths and stores each finished
 * stroke in a layer. Each sample is mapped through the device transform, filtered against the
 * previous point, and fed to the active pressure path builder. Any new path part is smoothed and
 * written back into that same builder. setTool picks one of two builder and smoothener pairs plus
 * a paint, and setDeviceConfig sets normalization and the transform. Calls run onStrokeStart, then
 * onStrokePoint any number of times, then onStrokeEnd, which needs a layer set through setLayer.
 */
package com.renreria.mate.controller;

import android.graphics.Matrix;
import android.util.SparseArray;

import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.smooth.MultiChannelSmoothener;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.tools.PaintConfig;
import com.renreria.mate.tools.ToolConfig;
import com.renreria.smartpad.enums.DeviceType;

import java.nio.FloatBuffer;

public class SparkDataProcessor {

    private static final boolean DEBUG = false;
    private static final String TAG = SparkDataProcessor.class.getSimpleName();

    /**
     * Paint configurations keyed by paintIndex; only the entries -1 and 0 are looked up here.
     */
    private SparseArray<PaintConfig> paints;
    private int paintIndex;
    private StrokePaint paint;
    private PressurePathBuilder vectorPathBuilder;
    private PressurePathBuilder rasterPathBuilder;
    /**
     * Whichever of the two builders setTool chose last; smoothener is always the matching pair.
     */
    private PressurePathBuilder pathBuilder;
    private MultiChannelSmoothener smoothener;
    /**
     * Last point handed to the builder, in transformed coordinates; each new point is compared
     * with it, and it keeps its value across strokes.
     */
    private float[] transformedXY;
    private float[] sourceXY;
    private Matrix transform;
    private Layer layer;
    private Stroke lastStroke;
    private final MultiChannelSmoothener vectorSmoothener;
    private final MultiChannelSmoothener rasterSmoothener;

    private static final float MIN_POINT_DELTA = 0.01f;

    /**
     * Both builder and smoothener pairs are built up front, so setTool only switches references.
     * The paint is configured from entry -1, then setTool(1) takes the default branch and
     * configures the vector builder and paint -1 again.
     */
    public SparkDataProcessor() {
        transform = new Matrix();
        transformedXY = new float[2];
        sourceXY = new float[2];
        vectorPathBuilder = ToolConfig.getSparkStrokePathBuilder();
        ToolConfig.setPressurePathBuilderPropertyConfig(vectorPathBuilder, 1, 1);
        rasterPathBuilder = ToolConfig.getSparkStrokePathBuilder();
        ToolConfig.setRasterPressurePathBuilderPropertyConfig(2, rasterPathBuilder, 1);
        // Each smoothener is sized by its builder's stride; the vector one smooths channel 2 only,
        // the raster one channels 2 and 3.
        vectorSmoothener = new MultiChannelSmoothener(vectorPathBuilder.getStride());
        vectorSmoothener.enableChannel(2);
        rasterSmoothener = new MultiChannelSmoothener(rasterPathBuilder.getStride());
        rasterSmoothener.enableChannel(2);
        rasterSmoothener.enableChannel(3);
        paint = new StrokePaint();
        paints = ToolConfig.getPaints();
        PaintConfig paintConfig = paints.get(-1);
        paintConfig.configure(paint);
        setTool(1);
    }

    /**
     * Value 2 selects the raster builder, raster smoothener and paint 0. Every other value selects
     * the vector builder with paint -1 and passes the tool value into its property config.
     * Resetting the smoothener keeps state from an earlier stroke out of the next one.
     */
    public void setTool(int tool) {
        switch (tool) {
            case 2:
                ToolConfig.setRasterPressurePathBuilderPropertyConfig(tool, rasterPathBuilder, 1);
                pathBuilder = rasterPathBuilder;
                smoothener = rasterSmoothener;
                paintIndex = 0;
                break;
            default:
                ToolConfig.setPressurePathBuilderPropertyConfig(vectorPathBuilder, 1, tool);
                pathBuilder = vectorPathBuilder;
                smoothener = vectorSmoothener;
                paintIndex = -1;
                break;
        }
        PaintConfig paintConfig = paints.get(paintIndex);
        paintConfig.configure(paint);
        smoothener.reset();
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public void setDeviceConfig(DeviceType deviceType, Matrix matrix) {
        updatePathBuilderNormalizationConfig(deviceType);
        transform.set(matrix);
    }

    public void getCurrentPathChunk(PathChunk pathChunk) {
        pathBuilder.getCurrentPathChunk(pathChunk);
    }

    /**
     * Both builders get the same normalization, so a later tool switch keeps it; a null device
     * type leaves the previous settings untouched.
     */
    private void updatePathBuilderNormalizationConfig(DeviceType deviceType) {
        if (deviceType != null) {
            switch (deviceType) {
                case VIPER:
                    vectorPathBuilder.setNormalizationConfig(150, 8192);
                    rasterPathBuilder.setNormalizationConfig(150, 8192);
                    break;
                case COLUMBIA_CONSUMER:
                case COLUMBIA_CREATIVE:
                    vectorPathBuilder.setNormalizationConfig(334, 2047);
                    rasterPathBuilder.setNormalizationConfig(334, 2047);
                    break;
                default:
                    vectorPathBuilder.setNormalizationConfig(0, 1024);
                    rasterPathBuilder.setNormalizationConfig(0, 1024);
                    break;
            }
        }
    }

    /**
     * Only the target layer is cleared; builder, transform and tool stay, so setLayer must be
     * called again before the next onStrokeEnd.
     */
    public void reset() {
        layer = null;
    }

    public void onStrokeStart(int x, int y, int pressure) {
        smoothener.reset();
        addPoint(PathUtils.Phase.BEGIN, x, y, pressure);
    }

    private void addPoint(PathUtils.Phase phase, int x, int y, int pressure) {
        sourceXY[0] = x;
        sourceXY[1] = y;
        // The previous point is read before mapPoints overwrites transformedXY.
        float lastX = transformedXY[0];
        float lastY = transformedXY[1];
        transform.mapPoints(transformedXY, sourceXY);
        // Points too close to the previous one are skipped while moving, or nudged at the end
        if (Math.abs(transformedXY[0] - lastX) < MIN_POINT_DELTA && Math.abs(transformedXY[1] - lastY) < MIN_POINT_DELTA) {
            // Example: with the previous point at (10.000, 5.000) and a new one at (10.004,
            // 5.008), both deltas are below 0.01. A MOVE is dropped, while an END is shifted to
            // (10.014, 5.018) so the stroke still gets a distinct last point. BEGIN passes through
            // unchanged, so a stroke start is never dropped.
            switch (phase) {
                case MOVE:
                    return;
                case END:
                    transformedXY[0] += MIN_POINT_DELTA;
                    transformedXY[1] += MIN_POINT_DELTA;
                    break;
            }
        } else {
            sourceXY[0] = x;
            sourceXY[1] = y;
        }
        // getPathPartSize tells how many floats of the returned buffer form the new part, and only
        // a non-empty part is smoothed. The END flag lets the smoothener finish the tail, and its
        // output is handed back as the builder's path part.
        FloatBuffer points = pathBuilder.addPoint(phase, transformedXY[0], transformedXY[1], pressure);
        int size = pathBuilder.getPathPartSize();
        if (size > 0) {
            MultiChannelSmoothener.SmoothingResult smoothingResult = smoothener.smooth(points, size, phase == PathUtils.Phase.END);
            pathBuilder.addPathPart(smoothingResult.getSmoothedPoints(), smoothingResult.getSize());
        }
    }

    public void onStrokePoint(int x, int y, int pressure) {
        addPoint(PathUtils.Phase.MOVE, x, y, pressure);
    }

    /**
     * Adds the final point, then builds a Stroke from the builder's whole path buffer, path size
     * and stride, plus the paint's color and width. It records the paint index setTool chose and
     * adds the stroke to the layer, which must be non-null here.
     */
    public void onStrokeEnd(int x, int y, int pressure) {
        addPoint(PathUtils.Phase.END, x, y, pressure);
        Stroke stroke = new StrokeBuilder().setParent(layer).
                setInterval(0, 1).
                setPaintIndex(paintIndex).
                setBlendMode(BlendMode.BLENDMODE_NORMAL).
                setColor(paint.getColor()).
                setWidth(paint.getWidth()).
                setStride(pathBuilder.getStride()).
                setPoints(pathBuilder.getPathBuffer()).
                setPointsSize(pathBuilder.getPathSize()).
                build();
        layer.addStroke(stroke);
        lastStroke = stroke;
    }

    public Stroke getLastStroke() {
        return lastStroke;
    }
}
