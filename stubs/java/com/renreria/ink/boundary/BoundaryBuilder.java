// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.boundary;

import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Outlines paths given as points (x, y, then width when the path carries it). Each path is drawn
 * as a polyline with round caps and joins: a disc at every point and a quad along every segment.
 */
public class BoundaryBuilder {

    private float tolerance = 0.25f;
    private List<Iterable<PointF[]>> parts = new ArrayList<>();

    public BoundaryBuilder() {
    }

    /** Largest gap, in path units, between a disc's outline and its polygon. */
    public void setFlatteningTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Adds a path of size floats. A positive width is used for every point; otherwise the third
     * value of each point is its width, or 1 when points carry no width. ts and tf (the start and
     * end of the first and last segment) are taken as the whole segments.
     */
    public void addPath(FloatBuffer points, int size, int stride, float width, float ts, float tf) {
        int count = size / stride;
        float px = 0, py = 0, pr = 0;
        for (int i = 0; i < count; i++) {
            int at = i * stride;
            float x = points.get(at);
            float y = points.get(at + 1);
            float w = width > 0 ? width : (stride > 2 ? points.get(at + 2) : 1f);
            float r = w / 2;
            if (r <= 0 || Float.isNaN(r)) continue;
            parts.add(disc(x, y, r));
            if (i > 0 && (x != px || y != py)) {
                parts.add(segment(px, py, pr, x, y, r));
            }
            px = x;
            py = y;
            pr = r;
        }
    }

    public Boundary getBoundary(boolean merge) {
        return getBoundary();
    }

    /** Hands out the outline of the paths added since the last call. */
    public Boundary getBoundary() {
        Boundary boundary = new Boundary(parts);
        parts = new ArrayList<>();
        return boundary;
    }

    private List<PointF[]> disc(float cx, float cy, float r) {
        double step = 2 * Math.acos(Math.max(0, 1 - Math.min(tolerance, r) / r));
        int n = Math.max(8, Math.min(64, (int) Math.ceil(2 * Math.PI / Math.max(step, 1e-3))));
        PointF[] ring = new PointF[n];
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n;
            ring[k] = new PointF(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)));
        }
        return edges(ring);
    }

    private List<PointF[]> segment(float x0, float y0, float r0, float x1, float y1, float r1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        float nx = -dy / len, ny = dx / len;
        return edges(new PointF[]{
                new PointF(x0 + nx * r0, y0 + ny * r0), new PointF(x1 + nx * r1, y1 + ny * r1),
                new PointF(x1 - nx * r1, y1 - ny * r1), new PointF(x0 - nx * r0, y0 - ny * r0)});
    }

    /** The closed polygon as edges, all polygons turned the same way round. */
    private static List<PointF[]> edges(PointF[] ring) {
        float area = 0;
        for (int k = 0; k < ring.length; k++) {
            PointF a = ring[k], b = ring[(k + 1) % ring.length];
            area += a.x * b.y - b.x * a.y;
        }
        List<PointF[]> edges = new ArrayList<>(ring.length);
        for (int k = 0; k < ring.length; k++) {
            PointF a = ring[k], b = ring[(k + 1) % ring.length];
            edges.add(area >= 0 ? new PointF[]{a, b} : new PointF[]{b, a});
        }
        if (area < 0) java.util.Collections.reverse(edges);
        return edges;
    }
}
