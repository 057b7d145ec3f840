/*
 * Collects points in a Builder and turns them into an immutable polygon whose contains test uses
 * ray casting. build copies the builder's list, so vertices added later do not change polygons
 * already built.
 */
package com.ralnevel.android.eventedge.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon of image map points that answers whether a point lies inside it (even-odd rule).
 */
public class Polygon {

    private final List<Point> vertices;

    private Polygon(List<Point> vertices) {
        this.vertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public boolean contains(Point point) {
        boolean inside = false;
        int n = vertices.size();
        // j trails i by one vertex, starting at the last one, so each pass tests edge (i, j) and
        // the closing edge from the last vertex back to the first is included.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            // An edge counts only if it straddles the point's y, which also rules out horizontal
            // edges, so b.y never equals a.y in the division. Example: for square
            // (0,0),(2,0),(2,2),(0,2) and point (1,1), only the edge at x=2 lies to the right, so
            // one crossing gives inside.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {

        private final List<Point> vertices = new ArrayList<>();

        public Builder() {
        }

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        public Builder addPoints(List<Point> points) {
            vertices.addAll(points);
            return this;
        }

        public Polygon build() {
            return new Polygon(new ArrayList<>(vertices));
        }
    }
}
