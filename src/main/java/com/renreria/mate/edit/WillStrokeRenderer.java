/*
 * Edits a note's strokes from touch input. The pen builds a pressure path into a new stroke. The
 * eraser removes strokes of one layer that its moving segment touches. The lasso selects strokes
 * of the selected layer that it mostly encloses, and these can then be moved, deleted or pasted.
 * beginStroke, continueStroke and endStroke run in that order for one gesture, and
 * abortStrokeAndUpdate drops a gesture half done. View pixels become note units before any tool
 * sees them. Each change goes to the undo listener as the operation that reverses it, and
 * redrawPaths rebuilds the drawn and selected path lists from all layers.
 */
package com.renreria.mate.edit;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.gesture.InputSample;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.tools.ToolConfig;
import com.renreria.mate.tools.ToolManager;
import com.renreria.mate.undo.UndoRedoStateListener;
import com.renreria.mate.undo.operation.Operation;
import com.renreria.mate.undo.operation.OperationsChain;
import com.renreria.mate.view.InkView;
import com.renreria.mate.view.PathRenderingView;
import com.renreria.mate.view.SelectionView;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's engine: turns the tool's input (view pixels) into the note's strokes (note units)
 * on the selected layer. The pen writes strokes, the eraser takes away the strokes it touches,
 * the lasso selects strokes, which can then be moved, deleted or pasted. Every change is handed
 * to the undo history as the operation that takes it back.
 */
public class WillStrokeRenderer implements ZoomAndPanGestureListener.TransformationListener {

    /**
     * Given to callers through getMoveThreshold; nothing in this class applies it.
     */
    private static final float MOVE_THRESHOLD = 2f;
    /**
     * In note units; continueStroke maps it to pixels for the caller, and touches adds half a
     * stroke's width to it.
     */
    private static final float ERASER_RADIUS = ToolConfig.ERASER_MIN_VALUE;

    private final InkView inkView;
    private final PathRenderingView pathRenderingView;
    private final SelectionView selectionView;
    private final UndoRedoStateListener undoRedoStateListener;
    private final LayerManipulator layerManipulator;
    private final Note note;
    private final BoundaryBuilder boundaryBuilder = ToolConfig.createBoundaryBuilder();
    /**
     * Boundary paths cached per stroke instance, not per equal stroke; moved or pasted strokes are
     * new instances and get paths of their own. releaseResources empties it.
     */
    private final Map<Stroke, Path> paths = new IdentityHashMap<>();
    private PathRenderingView.NotificationsListener notificationsListener;
    private ToolManager.ToolType selectedTool = ToolManager.ToolType.PEN;

    /**
     * Set by beginStroke and cleared by endStroke and abortStrokeAndUpdate; while it is false,
     * continueStroke and endStroke do nothing.
     */
    private boolean inStroke;
    private PressurePathBuilder pathBuilder;
    /**
     * Layer taken when erasing began; the strokes it loses during one gesture gather in
     * erasedStrokes, so one command covers the whole gesture.
     */
    private Layer erasedLayer;
    private final List<Stroke> erasedStrokes = new ArrayList<>();
    /**
     * Previous eraser point in note units, so each step tests the segment swept since then.
     */
    private final float[] lastPoint = new float[2];
    /**
     * Flat x, y pairs in note units.
     */
    private final List<Float> lassoPoints = new ArrayList<>();

    /**
     * Layer, outline and strokes of the current selection; an empty selectedStrokes means no
     * selection, and dismissSelection resets all of them.
     */
    private Layer selectionLayer;
    private Stroke selectionStroke;
    private final List<Stroke> selectedStrokes = new ArrayList<>();
    private boolean selectionHasMoved;
    private final float[] moveStart = new float[2];

    public WillStrokeRenderer(InkView inkView, UndoRedoStateListener undoRedoStateListener, LayerManipulator layerManipulator, Note note) {
        this.inkView = inkView;
        this.pathRenderingView = inkView.getPathRenderingView();
        this.selectionView = inkView.getSelectionView();
        this.undoRedoStateListener = undoRedoStateListener;
        this.layerManipulator = layerManipulator;
        this.note = note;
    }

    public void setNotificationsListener(PathRenderingView.NotificationsListener notificationsListener) {
        this.notificationsListener = notificationsListener;
    }

    public ToolManager.ToolType getSelectedTool() {
        return selectedTool;
    }

    public void setSelectedTool(ToolManager.ToolType selectedTool) {
        this.selectedTool = selectedTool;
    }

    /** Pointer moves shorter than this, in pixels, add no point. */
    public float getMoveThreshold() {
        return MOVE_THRESHOLD;
    }

    public boolean beginStroke(InputSample input) {
        // Converted first, so every tool works in note units.
        float[] point = toNote(input.x, input.y);
        switch (selectedTool) {
            case PEN:
                // A fresh builder for each pen stroke; endStroke reads its buffer and then drops
                // it.
                pathBuilder = new PressurePathBuilder();
                pathBuilder.setNormalizationConfig(ToolConfig.NORMALIZATION_MIN_PRESSURE, ToolConfig.NORMALIZATION_MAX_PRESSURE);
                ToolConfig.setPressurePathBuilderPropertyConfig(pathBuilder, 1f);
                addPenPoint(PathUtils.Phase.BEGIN, point, input.pressure);
                break;
            case ERASER:
                // The layer is fixed for the whole gesture, even if the selected layer changes
                // midway.
                erasedLayer = layerManipulator.getSelectedLayer();
                erasedStrokes.clear();
                // The first erase tests a zero-length segment at the touch point itself.
                lastPoint[0] = point[0];
                lastPoint[1] = point[1];
                erase(point);
                break;
            case SELECTION:
                // Starting a lasso drops any earlier selection.
                dismissSelection();
                lassoPoints.clear();
                addLassoPoint(point);
                break;
        }
        inStroke = true;
        return true;
    }

    /** @return the eraser's radius in pixels, 0 for the other tools */
    public float continueStroke(InputSample input) {
        if (!inStroke) {
            return 0;
        }
        float[] point = toNote(input.x, input.y);
        switch (selectedTool) {
            case PEN:
                addPenPoint(PathUtils.Phase.MOVE, point, input.pressure);
                break;
            case ERASER:
                erase(point);
                // mapRadius scales the note-unit radius by the view's zoom; for example, a radius
                // of 5 at 2x zoom gives 10 pixels.
                return pathRenderingView.getPathTransformation().mapRadius(ERASER_RADIUS);
            case SELECTION:
                addLassoPoint(point);
                break;
        }
        return 0;
    }

    public void endStroke(InputSample input) {
        if (!inStroke) {
            return;
        }
        float[] point = toNote(input.x, input.y);
        switch (selectedTool) {
            case PEN:
                addPenPoint(PathUtils.Phase.END, point, input.pressure);
                Layer layer = layerManipulator.getSelectedLayer();
                List<Stroke> stroke = new ArrayList<>();
                // Built on the layer selected now, from the whole pen path, with the same NaN
                // width the live preview in addPenPoint uses.
                stroke.add(new StrokeBuilder().setParent(layer)
                        .setPaintIndex(ToolConfig.VECTOR_TOOL)
                        .setColor(ToolConfig.DEFAULT_STROKE_COLOR)
                        .setWidth(Float.NaN)
                        .setStride(pathBuilder.getStride())
                        .setPoints(pathBuilder.getPathBuffer())
                        .setPointsSize(pathBuilder.getPathSize())
                        .setInterval(0, 1)
                        .build());
                // perform adds the stroke and returns the removing operation, and that returned
                // operation is the command stored.
                undoRedoStateListener.addCommand(new StrokesOperation(layer, stroke, true).perform());
                pathBuilder = null;
                break;
            case ERASER:
                erase(point);
                if (!erasedStrokes.isEmpty()) {
                    // Not performed: the strokes are already gone, so the command is the add that
                    // brings them back. The list is copied because erasedStrokes is cleared next.
                    undoRedoStateListener.addCommand(new StrokesOperation(erasedLayer, new ArrayList<>(erasedStrokes), true));
                }
                erasedStrokes.clear();
                break;
            case SELECTION:
                addLassoPoint(point);
                // select fills selectedStrokes, so the redrawPaths below draws those strokes as
                // selected.
                select();
                break;
        }
        inStroke = false;
        // For every tool, the live path preview is removed.
        selectionView.setCurrentPath(null, 0);
        redrawPaths();
    }

    /** Drops the stroke in progress; what the eraser took away comes back. */
    public void abortStrokeAndUpdate() {
        if (inStroke && selectedTool == ToolManager.ToolType.ERASER && !erasedStrokes.isEmpty()) {
            // No command was stored for this gesture yet, so putting the strokes back needs none.
            erasedLayer.addStrokes(erasedStrokes);
            erasedStrokes.clear();
        }
        if (inStroke && selectedTool == ToolManager.ToolType.SELECTION) {
            // Only the lasso drawn so far needs removing; beginStroke already dismissed any
            // earlier selection.
            selectionView.setSelectionContour(null, false);
        }
        inStroke = false;
        pathBuilder = null;
        selectionView.setCurrentPath(null, 0);
        redrawPaths();
    }

    /** Ends the tool's work before the note is saved or left. */
    public void finish() {
        if (inStroke) {
            abortStrokeAndUpdate();
        }
    }

    /** Clears the tool's drawing over the page. */
    public void clear() {
        selectionView.setCurrentPath(null, 0);
        // A live selection keeps its contour.
        if (!isSelectionActive()) {
            selectionView.setSelectionContour(null, false);
        }
    }

    public void redrawPaths() {
        // Strokes are split by identity against the selection, so a stroke equal to a selected one
        // but a different instance is drawn as unselected.
        List<CompoundStroke> drawn = new ArrayList<>();
        List<CompoundStroke> selected = new ArrayList<>();
        for (Layer layer : layerManipulator.getLayers()) {
            for (Stroke stroke : layer.getStrokes()) {
                CompoundStroke compoundStroke = new CompoundStroke(stroke, getPath(stroke));
                if (containsStroke(selectedStrokes, stroke)) {
                    selected.add(compoundStroke);
                } else {
                    drawn.add(compoundStroke);
                }
            }
        }
        pathRenderingView.setPaths(drawn, selected);
        pathRenderingView.redrawPaths();
        if (notificationsListener != null) {
            notificationsListener.onRenderingFinished();
        }
    }

    public void redrawPaths(RenderListener renderListener) {
        redrawPaths();
        if (renderListener != null) {
            renderListener.onRenderFinished();
        }
    }

    public void resetTransformation() {
        pathRenderingView.redrawPaths();
        selectionView.invalidate();
    }

    public boolean isSelectionActive() {
        return !selectedStrokes.isEmpty();
    }

    public boolean selectionHasMoved() {
        return selectionHasMoved;
    }

    public Stroke getSelectionStroke() {
        return selectionStroke;
    }

    public List<Stroke> getSelectedStrokes() {
        // A copy, so callers can't change the selection through it.
        return new ArrayList<>(selectedStrokes);
    }

    /** The selected strokes' bounds in note units. */
    public RectF getSelectedStrokesBounds() {
        return getBounds(selectedStrokes);
    }

    public void dismissSelection() {
        selectedStrokes.clear();
        selectionStroke = null;
        selectionLayer = null;
        selectionHasMoved = false;
        // The identity matrix drops any move preview set by continueMove.
        pathRenderingView.setSelectionTransformation(new Matrix());
        selectionView.setSelectionContour(null, false);
        redrawPaths();
    }

    public void deleteSelection() {
        if (isSelectionActive()) {
            // perform removes the strokes and returns the adding operation as the command; the
            // list is copied because dismissSelection clears selectedStrokes next.
            undoRedoStateListener.addCommand(new StrokesOperation(selectionLayer, new ArrayList<>(selectedStrokes), false).perform());
        }
        dismissSelection();
    }

    public void beginMove(int x, int y) {
        // Start point in note units; continueMove and endMove measure from it.
        float[] point = toNote(x, y);
        moveStart[0] = point[0];
        moveStart[1] = point[1];
    }

    public void continueMove(int x, int y) {
        // Only previews the move through the view; the strokes stay unchanged until endMove.
        pathRenderingView.setSelectionTransformation(getMove(x, y));
        selectionView.invalidate();
    }

    /** The moved strokes take the place of the selected ones, as one command. */
    public void endMove(int x, int y) {
        Matrix move = getMove(x, y);
        pathRenderingView.setSelectionTransformation(new Matrix());
        // A release with no movement, or with no selection, changes nothing and stores no command.
        if (!move.isIdentity() && isSelectionActive()) {
            List<Stroke> moved = transform(selectedStrokes, selectionLayer, move);
            replaceSelection(moved);
            // The lasso outline moves by the same translation, so the contour follows the strokes.
            selectionStroke = new StrokeBuilder().setStroke(selectionStroke).setTransformation(move).build();
            selectionView.setSelectionContour(createContour(selectionStroke), true);
            selectionHasMoved = true;
        }
        redrawPaths();
    }

    /** Pastes the strokes (note units) with their top-left corner at the view point, selected. */
    public void pasteSelection(int x, int y, Stroke pastedSelectionStroke, List<Stroke> strokes) {
        dismissSelection();
        Layer layer = layerManipulator.getSelectedLayer();
        float[] point = toNote(x, y);
        // Example: strokes whose bounds start at (10, 20) and a touch that maps to (100, 50) give
        // a translation of (90, 30), which puts their top-left corner at the touch.
        RectF bounds = getBounds(strokes);
        Matrix move = new Matrix();
        move.setTranslate(point[0] - bounds.left, point[1] - bounds.top);
        List<Stroke> pasted = transform(strokes, layer, move);
        // The pasted copies are added now, and the stored command removes them.
        undoRedoStateListener.addCommand(new StrokesOperation(layer, pasted, true).perform());
        selectionLayer = layer;
        selectedStrokes.addAll(pasted);
        selectionStroke = new StrokeBuilder().setStroke(pastedSelectionStroke).setParent(layer).setTransformation(move).build();
        selectionView.setSelectionContour(createContour(selectionStroke), true);
        redrawPaths();
    }

    public void releaseResources() {
        paths.clear();
        selectedStrokes.clear();
        notificationsListener = null;
    }

    @Override
    public void onTransformationStart(Matrix matrix) {
    }

    @Override
    public void onTransformation(Matrix matrix) {
        selectionView.invalidate();
    }

    @Override
    public void onTransformationEnd(Matrix matrix) {
        selectionView.invalidate();
    }

    private float[] toNote(float x, float y) {
        float[] point = {x, y};
        // The inverse maps view pixels to note units; at 2x zoom with no pan, the pixel (40, 60)
        // becomes (20, 30).
        pathRenderingView.getInversePathTransformation().mapPoints(point);
        return point;
    }

    private void addPenPoint(PathUtils.Phase phase, float[] point, float pressure) {
        // Touches without pressure (-1) write at half pressure.
        FloatBuffer part = pathBuilder.addPoint(phase, point[0], point[1], pressure < 0 ? 0.5f : pressure);
        // The new part joins the builder's path, and the whole path so far is then turned into a
        // boundary again for the live preview.
        pathBuilder.addPathPart(part, pathBuilder.getPathPartSize());
        boundaryBuilder.addPath(pathBuilder.getPathBuffer(), pathBuilder.getPathSize(), pathBuilder.getStride(), Float.NaN, 0, 1);
        selectionView.setCurrentPath(boundaryBuilder.getBoundary(true).createPath(), ToolConfig.DEFAULT_STROKE_COLOR);
    }

    /** Takes away the strokes of the eraser's layer within its radius of the path it moved along. */
    private void erase(float[] point) {
        List<Stroke> hit = new ArrayList<>();
        for (Stroke stroke : erasedLayer.getStrokes()) {
            if (touches(stroke, lastPoint[0], lastPoint[1], point[0], point[1])) {
                hit.add(stroke);
            }
        }
        if (!hit.isEmpty()) {
            // Hit strokes leave the layer at once, so the effect shows during the gesture; they
            // are kept for the command or for an abort.
            removeStrokes(erasedLayer, hit);
            erasedStrokes.addAll(hit);
            redrawPaths();
        }
        // Updated even with no hit, so the next step tests only the segment from this point.
        lastPoint[0] = point[0];
        lastPoint[1] = point[1];
    }

    private boolean touches(Stroke stroke, float ax, float ay, float bx, float by) {
        FloatBuffer points = stroke.getPoints();
        // Each point starts with its x, y values at the start of each stride; a stride below 2 is
        // treated as 2.
        int stride = Math.max(2, stroke.getStride());
        for (int i = 0; i + 1 < stroke.getSize(); i += stride) {
            // A positive stroke width is used as it is; otherwise the third value of each point is
            // its width, and a point with only x and y counts as width 1.
            float width = stroke.getWidth() > 0 ? stroke.getWidth() : (stride > 2 ? points.get(i + 2) : 1f);
            // The stroke's piece from this point to the next (or the point alone, at its end).
            int next = i + stride + 1 < stroke.getSize() ? i + stride : i;
            if (distanceBetweenSegments(points.get(i), points.get(i + 1), points.get(next), points.get(next + 1),
                    ax, ay, bx, by) <= ERASER_RADIUS + width / 2) {
                return true;
            }
        }
        return false;
    }

    private static float distanceBetweenSegments(float px, float py, float qx, float qy,
                                                 float ax, float ay, float bx, float by) {
        // The sign of each cross product tells which side of a segment a point lies on; strictly
        // opposite signs for both pairs mean the segments cross, so the distance is 0.
        if (cross(bx - ax, by - ay, px - ax, py - ay) * cross(bx - ax, by - ay, qx - ax, qy - ay) < 0
                && cross(qx - px, qy - py, ax - px, ay - py) * cross(qx - px, qy - py, bx - px, by - py) < 0) {
            return 0;
        }
        // Segments that don't cross have their closest pair at an endpoint of one of them, so the
        // least of the four endpoint-to-segment distances is exact.
        return Math.min(Math.min(distanceToSegment(px, py, ax, ay, bx, by), distanceToSegment(qx, qy, ax, ay, bx, by)),
                Math.min(distanceToSegment(ax, ay, px, py, qx, qy), distanceToSegment(bx, by, px, py, qx, qy)));
    }

    private static float cross(float ux, float uy, float vx, float vy) {
        return ux * vy - uy * vx;
    }

    private static float distanceToSegment(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        float lengthSquared = dx * dx + dy * dy;
        // t is p's projection onto the line, clamped to the segment, and a zero-length segment
        // gives t=0. Example: p (0, 1), a (-1, 0), b (1, 0) give t = 2/4 = 0.5, a closest point of
        // (0, 0) and a distance of 1.
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lengthSquared));
        return (float) Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    private void addLassoPoint(float[] point) {
        lassoPoints.add(point[0]);
        lassoPoints.add(point[1]);
        // After each point the lasso is shown closed, in the unselected style.
        selectionView.setSelectionContour(createContour(lassoValues(), lassoPoints.size()), false);
    }

    /** Selects the strokes of the selected layer with most of their points inside the lasso. */
    private void select() {
        float[] lasso = lassoValues();
        Layer layer = layerManipulator.getSelectedLayer();
        for (Stroke stroke : layer.getStrokes()) {
            int inside = 0;
            int count = 0;
            int stride = Math.max(2, stroke.getStride());
            for (int i = 0; i + 1 < stroke.getSize(); i += stride) {
                count++;
                if (isInsidePolygon(lasso, stroke.getPoints().get(i), stroke.getPoints().get(i + 1))) {
                    inside++;
                }
            }
            // A strict majority is needed: 3 of 5 points inside selects (6 > 5), but 2 of 4 does
            // not (4 > 4 fails).
            if (count > 0 && inside * 2 > count) {
                selectedStrokes.add(stroke);
            }
        }
        // With nothing selected, no contour stays and the selection layer and outline stay unset.
        if (selectedStrokes.isEmpty()) {
            selectionView.setSelectionContour(null, false);
            return;
        }
        selectionLayer = layer;
        // The lasso itself becomes the selection outline, as a stroke of plain x, y pairs.
        selectionStroke = new StrokeBuilder().setParent(layer).setStride(2)
                .setPoints(FloatBuffer.wrap(lasso)).setPointsSize(lasso.length).build();
        selectionView.setSelectionContour(createContour(lasso, lasso.length), true);
    }

    private static boolean isInsidePolygon(float[] polygon, float x, float y) {
        boolean inside = false;
        int n = polygon.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = polygon[2 * i];
            float yi = polygon[2 * i + 1];
            float xj = polygon[2 * j];
            float yj = polygon[2 * j + 1];
            // Even-odd ray casting: each edge that crosses the horizontal ray to the right of the
            // point flips inside. The first test makes yi and yj differ, so the division is never
            // by zero. Example: for the square (0,0), (2,0), (2,2), (0,2) and the point (1,1),
            // only the two vertical edges span y=1, and only the one at x=2 lies to the right, so
            // one flip gives inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    private float[] lassoValues() {
        float[] values = new float[lassoPoints.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = lassoPoints.get(i);
        }
        return values;
    }

    private static Path createContour(Stroke stroke) {
        float[] values = new float[stroke.getSize()];
        // duplicate lets the values be read without moving the stroke buffer's own position.
        stroke.getPoints().duplicate().get(values);
        return createContour(values, values.length);
    }

    private static Path createContour(float[] values, int size) {
        Path path = new Path();
        // Pairs are joined in order and closed back to the first; a trailing odd value is ignored.
        for (int i = 0; i + 1 < size; i += 2) {
            if (i == 0) {
                path.moveTo(values[i], values[i + 1]);
            } else {
                path.lineTo(values[i], values[i + 1]);
            }
        }
        path.close();
        return path;
    }

    private void replaceSelection(List<Stroke> replacement) {
        // Both returned inverses go into one chain, so the whole move is stored as a single
        // command.
        OperationsChain chain = new OperationsChain(null);
        chain.addOperation(new StrokesOperation(selectionLayer, new ArrayList<>(selectedStrokes), false).perform());
        chain.addOperation(new StrokesOperation(selectionLayer, replacement, true).perform());
        undoRedoStateListener.addCommand(chain);
        selectedStrokes.clear();
        selectedStrokes.addAll(replacement);
    }

    private static List<Stroke> transform(List<Stroke> strokes, Layer layer, Matrix matrix) {
        List<Stroke> result = new ArrayList<>(strokes.size());
        for (Stroke stroke : strokes) {
            // Each result is a new stroke on the given layer, so the originals stay unchanged for
            // the stored commands.
            result.add(new StrokeBuilder().setStroke(stroke).setParent(layer).setTransformation(matrix).build());
        }
        return result;
    }

    private Matrix getMove(int x, int y) {
        float[] point = toNote(x, y);
        Matrix move = new Matrix();
        // A translation only, in note units, from the beginMove point.
        move.setTranslate(point[0] - moveStart[0], point[1] - moveStart[1]);
        return move;
    }

    private static RectF getBounds(List<Stroke> strokes) {
        RectF bounds = null;
        for (Stroke stroke : strokes) {
            int stride = Math.max(2, stroke.getStride());
            for (int i = 0; i + 1 < stroke.getSize(); i += stride) {
                float x = stroke.getPoints().get(i);
                float y = stroke.getPoints().get(i + 1);
                if (bounds == null) {
                    bounds = new RectF(x, y, x, y);
                } else {
                    bounds.union(x, y);
                }
            }
        }
        // With no points the result is an empty rectangle at 0, 0.
        return bounds != null ? bounds : new RectF();
    }

    private Path getPath(Stroke stroke) {
        // Built once per instance and reused on every redraw.
        Path path = paths.get(stroke);
        if (path == null) {
            boundaryBuilder.addPath(stroke.getPoints(), stroke.getSize(), stroke.getStride(), stroke.getWidth(),
                    stroke.getStartValue(), stroke.getEndValue());
            path = boundaryBuilder.getBoundary(true).createPath();
            paths.put(stroke, path);
        }
        return path;
    }

    private static boolean containsStroke(List<Stroke> strokes, Stroke stroke) {
        for (Stroke candidate : strokes) {
            // Compared by identity, as the path cache is keyed.
            if (candidate == stroke) {
                return true;
            }
        }
        return false;
    }

    private static void removeStrokes(Layer layer, List<Stroke> strokes) {
        List<Stroke> layerStrokes = layer.getStrokes();
        for (Stroke stroke : strokes) {
            for (int i = 0; i < layerStrokes.size(); i++) {
                // Removes the first matching instance by identity, so equal but distinct strokes
                // stay.
                if (layerStrokes.get(i) == stroke) {
                    layerStrokes.remove(i);
                    break;
                }
            }
        }
    }

    /** Adds strokes to a layer or takes them away; its inverse does the opposite. */
    private class StrokesOperation implements Operation {

        private final Layer layer;
        private final List<Stroke> strokes;
        private final boolean add;

        StrokesOperation(Layer layer, List<Stroke> strokes, boolean add) {
            this.layer = layer;
            this.strokes = strokes;
            this.add = add;
        }

        @Override
        public Operation perform() {
            if (add) {
                layer.addStrokes(strokes);
            } else {
                removeStrokes(layer, strokes);
            }
            // Each perform redraws, so a change made through an operation shows at once.
            redrawPaths();
            // The inverse shares the same layer and list, so performing it and then its own
            // inverse flips the change back and forth.
            return new StrokesOperation(layer, strokes, !add);
        }
    }
}
