/*
 * Checks hulls over the sample net. A concave hull around the vertices visited by a shortest-path
 * search must be a counter-clockwise ring of distinct visited vertices that encloses all of them,
 * and must write out as a closed GeoJSON polygon. The convex hull is checked on the 3x3 grid of
 * vertices 1 to 9 and on duplicate, collinear, single and empty input. signedArea and isInsideOrOn
 * are planar helpers with lon as x and lat as y.
 */
package de.cm.osm2po.hull;

import de.cm.osm2po.reflection.JsonParser;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.SampleNet;
import de.cm.osm2po.routing.VertexRouter;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ConcaveHullTest {

    @ClassRule
    public static final SampleNet net = new SampleNet();

    @Test
    public void concaveHullOfASearchIsARingAroundTheVisitedVertices() throws Exception {
        Graph g = net.graph;
        // The router records the vertices it visits, and those vertices are the hull's input.
        VertexRouter router = AbstractRouter.newRouter(VertexRouter.class, g, net.log);
        assertNotNull(router.findShortestPath(net.vertex(1), net.vertex(6)));
        int[] visited = router.getVisited();
        assertTrue(visited.length >= 3);

        int[] hull = new ConcaveHull(g, net.log).build(visited, 0.001f);
        assertTrue(hull.length >= 3);
        Set<Integer> visitedSet = new HashSet<Integer>();
        for (int vid : visited) visitedSet.add(vid);
        Set<Integer> hullSet = new HashSet<Integer>();
        for (int vid : hull) {
            assertTrue(visitedSet.contains(vid));
            assertTrue(hullSet.add(vid));
        }
        // A positive signed area means the ring runs counter-clockwise, with x = lon and y = lat.
        assertTrue(signedArea(g, hull) > 0);
        for (int vid : visited) {
            assertTrue("vertex " + vid + " outside", isInsideOrOn(g, hull, g.getLats()[vid], g.getLons()[vid]));
        }

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        RoutingResultWriter.writeVerticesAsPolygon(json, g, hull);
        Map<?, ?> feature = (Map<?, ?>) JsonParser.parse(new String(json.toByteArray(), StandardCharsets.UTF_8));
        Map<?, ?> geometry = (Map<?, ?>) feature.get("geometry");
        assertEquals("Polygon", geometry.get("type"));
        List<?> ring = (List<?>) ((List<?>) geometry.get("coordinates")).get(0);
        // A GeoJSON ring repeats its first point at the end, so it has one point more than the
        // hull.
        assertEquals(hull.length + 1, ring.size());
        assertEquals(ring.get(0), ring.get(hull.length));
    }

    @Test
    public void convexHullKeepsSidePointsOnceAndCollinearPointsAsALine() {
        Graph g = net.graph;
        ConvexHull convexHull = new ConvexHull(g, null);
        int[] grid = new int[9];
        for (int i = 0; i < 9; i++) grid[i] = net.vertex(i + 1);
        int[] hull = convexHull.build(grid);
        // All but the centre, counter-clockwise (x = lon, y = lat) from the south-west corner.
        int[] expected = {grid[0], grid[1], grid[2], grid[5], grid[8], grid[7], grid[6], grid[3]};
        assertEquals(expected.length, hull.length);
        int start = 0;
        while (hull[start] != grid[0]) start++;
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], hull[(start + i) % hull.length]);
        }

        // Every vertex twice, one of them at a corner's coordinates: each corner once.
        int[] all = new int[(g.getLats().length - 1) * 2];
        for (int i = 0; i < all.length; i++) all[i] = 1 + i % (g.getLats().length - 1);
        int[] hullAll = convexHull.build(all);
        // Duplicates are dropped, giving the same 8 points and the same area as the grid hull.
        assertEquals(8, hullAll.length);
        assertEquals(signedArea(g, hull), signedArea(g, hullAll), 1e-12);

        // Collinear input 6, 3, 0, 6 collapses to its two end points, listed from grid[0].
        assertArrayEquals(new int[]{grid[0], grid[6]}, convexHull.build(new int[]{grid[6], grid[3], grid[0], grid[6]}));
        // A repeated single vertex gives one point, and empty input gives an empty array.
        assertArrayEquals(new int[]{grid[2]}, convexHull.build(new int[]{grid[2], grid[2]}));
        assertEquals(0, convexHull.build(new int[0]).length);
    }

    /**
     * The shoelace formula in doubles sums lon_p*lat_q − lon_q*lat_p over each edge p→q and halves
     * the result. It is positive for counter-clockwise rings.
     */
    private static double signedArea(Graph g, int[] ring) {
        float[] lats = g.getLats(), lons = g.getLons();
        double a = 0;
        for (int i = 0; i < ring.length; i++) {
            int p = ring[i], q = ring[(i + 1) % ring.length];
            a += (double) lons[p] * lats[q] - (double) lons[q] * lats[p];
        }
        return a / 2;
    }

    private static boolean isInsideOrOn(Graph g, int[] ring, double lat, double lon) {
        float[] lats = g.getLats(), lons = g.getLons();
        boolean inside = false;
        // Even-odd ray casting over the edges j→i, where j trails i by one and starts at the last
        // point.
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double yi = lats[ring[i]], xi = lons[ring[i]], yj = lats[ring[j]], xj = lons[ring[j]];
            // cross is near zero when the point lies on the line through the edge, and with the
            // bounding-box test this counts points on the border as inside.
            double cross = (xj - xi) * (lat - yi) - (yj - yi) * (lon - xi);
            boolean between = Math.min(xi, xj) - 1e-9 <= lon && lon <= Math.max(xi, xj) + 1e-9
                    && Math.min(yi, yj) - 1e-9 <= lat && lat <= Math.max(yi, yj) + 1e-9;
            if (Math.abs(cross) < 1e-12 && between) return true;
            // Toggles when the edge straddles lat and meets that latitude east of the point. The
            // straddle test also keeps yj - yi from being zero in the division.
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }
}
