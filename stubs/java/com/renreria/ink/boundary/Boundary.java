// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.boundary;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Iterator;
import java.util.List;

/**
 * The outline of one or more paths: a list of closed parts, each a list of edges {from, to}.
 * All parts run the same way round, so filling them together never leaves a hole.
 */
public class Boundary implements Iterable<Iterable<PointF[]>> {

    private final List<Iterable<PointF[]>> parts;

    Boundary(List<Iterable<PointF[]>> parts) {
        this.parts = parts;
    }

    @Override
    public Iterator<Iterable<PointF[]>> iterator() {
        return parts.iterator();
    }

    public Path createPath() {
        Path path = new Path();
        for (Iterable<PointF[]> part : parts) {
            boolean first = true;
            for (PointF[] edge : part) {
                if (first) {
                    path.moveTo(edge[0].x, edge[0].y);
                    first = false;
                }
                path.lineTo(edge[1].x, edge[1].y);
            }
            path.close();
        }
        return path;
    }
}
