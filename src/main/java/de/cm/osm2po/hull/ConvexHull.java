package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * Convex hull of graph vertices, counter-clockwise with x = lon and y = lat. Vertices on a hull
 * side are part of it; of vertices at the same coordinate only one is. Collinear vertices give
 * the two ends of their line.
 */
public class ConvexHull {

    private final float[] lats;
    private final float[] lons;
    private final Log log;

    public ConvexHull(Graph graph, Log log) {
        this.lats = graph.getLats();
        this.lons = graph.getLons();
        this.log = null == log ? Log.empty() : log;
    }

    /**
     * @return the hull's vertex ids in counter-clockwise order, the ring not closed
     */
    public int[] build(int[] vids) {
        // Boxed because Arrays.sort takes a comparator only for objects.
        Integer[] sorted = new Integer[vids.length];
        for (int i = 0; i < vids.length; i++) {
            sorted[i] = vids[i];
        }
        // Sorted by lon, then lat; equal coordinates end up next to each other.
        Arrays.sort(sorted, (a, b) -> lons[a] != lons[b] ? Float.compare(lons[a], lons[b]) : Float.compare(lats[a], lats[b]));

        // One id per coordinate.
        int[] pts = new int[sorted.length];
        int n = 0;
        for (Integer vid : sorted) {
            // Keeps the first id of each run of equal coordinates.
            if (0 == n || lons[pts[n - 1]] != lons[vid] || lats[pts[n - 1]] != lats[vid]) {
                pts[n++] = vid;
            }
        }
        // Zero, one or two points are returned as they are; for collinear points the sort puts the
        // two ends first and last.
        if (n < 3 || isCollinear(pts, n)) {
            return n < 3 ? Arrays.copyOf(pts, n) : new int[]{pts[0], pts[n - 1]};
        }

        // Monotone chain; only right turns are dropped, so points on a side stay on the hull.
        int[] hull = new int[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) { // lower chain
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], pts[i]) < 0) k--;
            hull[k++] = pts[i];
        }
        // lower stops the upper chain from popping points of the lower one; it starts at n-2
        // because pts[n-1] already ends the lower chain.
        for (int i = n - 2, lower = k + 1; i >= 0; i--) { // upper chain
            while (k >= lower && cross(hull[k - 2], hull[k - 1], pts[i]) < 0) k--;
            hull[k++] = pts[i];
        }
        // The last point repeats the first.
        int[] result = Arrays.copyOf(hull, k - 1);
        log.debug("Convex hull of " + vids.length + " vertices has " + result.length + " points");
        return result;
    }

    private boolean isCollinear(int[] pts, int n) {
        for (int i = 1; i < n - 1; i++) {
            if (cross(pts[0], pts[n - 1], pts[i]) != 0) return false;
        }
        return true;
    }

    /**
     * @return &gt; 0 if o-a-b turns left (counter-clockwise)
     */
    private double cross(int o, int a, int b) {
        double ox = lons[o], oy = lats[o];
        // Computed in double from the float coordinates.
        return (lons[a] - ox) * (lats[b] - oy) - (lats[a] - oy) * (lons[b] - ox);
    }
}
