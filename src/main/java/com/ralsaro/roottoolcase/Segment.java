/*
 * Tests whether two line segments meet by using orientation to place each endpoint of one segment
 * against the other segment's line. Touching at an endpoint and overlapping collinear segments
 * count as intersecting.
 */
package com.ralsaro.roottoolcase;

public class Segment {
    double x1, y1, x2, y2;

    public Segment(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
    }

    // Side of point (px, py) relative to the segment's line; collinear points give
    // -1 before the segment's start, 1 past its end and 0 on it.
    public static int orientation(double x1,
                                  double y1,
                                  double x2,
                                  double y2,
                                  double px,
                                  double py)
    {
        // The cross product's sign gives the side; at 0, dot products with the direction place the
        // point, e.g. for (0,0) to (2,0), (1,0) gives 0, (3,0) gives 1 and (-1,0) gives -1.
        double orientation = (px - x1) * (y2 - y1) - (py - y1) * (x2 - x1);
        if (orientation == 0)
        {
            orientation = (px - x1) * (x2 - x1) + (py - y1) * (y2 - y1);
            if (orientation > 0)
            {
                orientation = (px - x2) * (x2 - x1) + (py - y2) * (y2 - y1);
                if (orientation < 0) orientation = 0;
            }
        }

        return (orientation < 0) ? -1 : ((orientation > 0) ? 1 : 0);
    }

    public static boolean segmentsIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4){
        int d1 = orientation(x3, y3, x4, y4, x1, y1);
        int d2 = orientation(x3, y3, x4, y4, x2, y2);
        int d3 = orientation(x1, y1, x2, y2, x3, y3);
        int d4 = orientation(x1, y1, x2, y2, x4, y4);
        // Each segment's endpoints must lie on opposite sides of, or on, the other's line; a
        // product of 0 counts, so (0,0)-(2,0) meets (1,0)-(3,0) but not (3,0)-(4,0).
        return (d1 * d2 <= 0) && (d3 * d4 <= 0);
    }

    public static boolean intersects(Segment s1, Segment s2){
        return segmentsIntersect(s1.x1, s1.y1, s1.x2, s1.y2, s2.x1, s2.y1, s2.x2, s2.y2);
    }
}
