/*
 * Converts a small OSM net through the main process once per class, loads the graph file written
 * to the work directory and checks loading, look-ups and routing on it. convertThroughMain writes
 * nodes placed by kilometre offsets and tagged ways to an OSM file, runs the conversion and opens
 * one Graph that every test shares; close releases it after the last test. Routing tests run
 * VertexRouter, BidiVertexRouter and SimpleVertexRouter between vertices found by nearest-vertex
 * search at node positions and compare the edge names along each path.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.MainProcess;
import de.cm.osm2po.OsmXml;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static de.cm.osm2po.OsmXml.restriction;
import static de.cm.osm2po.OsmXml.way;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A small net converted by Main (tjsgp), loaded and routed on. Coordinates are km east/north of
 * 50N 8E. A: a slow direct street and a longer fast road between the same two vertices.
 * B: a one-way and a longer back road. C: 21 to 24 straight through 22 and 23 is shortest, but a
 * no_straight_on at 22 sends it over 26; 23 has an unnamed dead end. D: an only_straight_on at 32
 * into the dead end 33 bars the short side street from 31 to 34; the long way is left.
 */
public class GraphTest {

    /**
     * One folder for the whole class, matching the static graph shared by all tests.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Each row is node id, km east and km north of the origin.
     */
    private static final double[][] NODES = {
            {1, 0, 0}, {2, 1, 0}, {3, 0, 0.5}, {4, 1, 0.5},
            {11, 0, -3}, {12, 0.7, -3}, {13, 0.7, -3.1}, {14, 0, -3.1},
            {21, 3, 0}, {22, 3, 0.45}, {23, 3, 0.5}, {24, 3, 1}, {25, 3.2, 0.5}, {26, 2.45, 0.5},
            {31, -2, 0}, {32, -2, 0.1}, {33, -2, 0.2}, {34, -1.2, 0.1}, {36, -1.6, 0.1}, {37, -1.6, -1}};

    /**
     * Residential tags with the name still to be appended; way 123 has no name.
     */
    private static final String R = "highway=residential,name=";

    /**
     * way takes an id, its tags and node ids in order; restriction takes an id, its type, the from
     * way, the via node and the to way.
     */
    private static final String[] WAYS = {way(101, R + "Slow Street,maxspeed=10", 1, 2),
            way(102, "highway=primary,name=Fast Road,maxspeed=100", 1, 3, 4, 2),
            way(111, R + "One Way,oneway=yes", 11, 12), way(112, R + "Back Road", 12, 13, 14, 11),
            way(121, R + "Turn Street", 21, 22), way(122, R + "North Street", 22, 23, 24),
            way(123, "highway=residential", 23, 25), way(124, R + "West Street", 21, 26),
            way(125, R + "West Street", 26, 24), restriction(1, "no_straight_on", 121, 22, 122),
            way(131, R + "Entry", 31, 32), way(132, R + "Ahead", 32, 33), way(133, R + "Side Street", 32, 36),
            way(134, R + "Side Street", 36, 34), way(135, R + "Long Way", 31, 37),
            way(136, R + "Long Way", 37, 34),
            restriction(2, "only_straight_on", 131, 32, 132)};

    private static File osmFile;
    private static File graphFile;
    private static Graph graph;

    @BeforeClass
    public static void convertThroughMain() throws Exception {
        List<String> osm = new ArrayList<>();
        for (double[] n : NODES) {
            osm.add(OsmXml.node((int) n[0], lat(n), lon(n)));
        }
        osm.addAll(Arrays.asList(WAYS));
        osmFile = OsmXml.write(new File(TMP.getRoot(), "net.osm"), osm.toArray(new String[0]));

        File workDir = new File(TMP.getRoot(), "osm");
        // runOk converts the OSM file into workDir.
        MainProcess.runOk(TMP.getRoot(), "workDir=" + workDir.getPath(), osmFile.getPath());

        // The converter writes the graph as osm_2po.gph in the work directory.
        graphFile = new File(workDir, "osm_2po.gph");
        // 0xFF & ~0x40 = 0xBF: every support bit of the low byte except 0x40.
        graph = new Graph(graphFile, Log.empty(), 0xFF & ~0x40, false, null);
    }

    @AfterClass
    public static void close() {
        graph.close();
    }

    private static double lat(double[] n) {
        // One degree of latitude is taken as 111.195 km, so 1 km north is about 0.008993 degrees.
        return 50 + n[2] / 111.195;
    }

    private static double lon(double[] n) {
        // A degree of longitude shrinks by cos 50 degrees, about 0.643, so 1 km east is about
        // 0.01399 degrees.
        return 8 + n[1] / (111.195 * Math.cos(Math.toRadians(50)));
    }

    private static double[] node(int id) {
        for (double[] n : NODES) {
            // Ids are whole numbers, so comparing the double with the int is exact.
            if (n[0] == id) return n;
        }
        throw new IllegalArgumentException();
    }

    private static int vertex(Graph g, int node) {
        double[] n = node(node);
        // Vertices are found by position, snapping the node's float coordinates to the nearest
        // vertex.
        return g.findClosestVertexId((float) lat(n), (float) lon(n));
    }

    private static List<String> names(int[] path) {
        assertNotNull(path);
        List<String> names = new ArrayList<>();
        for (int edgeIdx : path) {
            // Names are collected in path order, which the routing assertions compare.
            names.add(graph.lookupEdgeName(edgeIdx).toString());
        }
        return names;
    }

    @Test
    public void mainWritesAGraphThatLoads() {
        // Only the converted graph file counts; the OSM file, a missing file and a directory do
        // not.
        assertTrue(Graph.isGraphFile(graphFile));
        assertFalse(Graph.isGraphFile(osmFile));
        assertFalse(Graph.isGraphFile(new File(TMP.getRoot(), "missing.gph")));
        assertFalse(Graph.isGraphFile(TMP.getRoot()));

        // 20 nodes give 16 vertices (way ends and junctions), 16 segments give 32 edges
        assertEquals(17, graph.getLats().length);
        // getEdgeEntries has as many slots as getLats.
        assertEquals(17, graph.getEdgeEntries().length);
        assertEquals(34, graph.getEdgeIds().length);
        assertEquals(lat(node(24)), graph.getMaxLat(), 1e-5);
        assertEquals(lat(node(11)), graph.getMinLat(), 1e-5); // 13 and 14 lie inside the back road
        // The easternmost vertex is node 25 at 3.2 km.
        assertEquals(lon(node(25)), graph.getMaxLon(), 1e-5);

        int v1 = vertex(graph, 1), v2 = vertex(graph, 2);
        // Both edges leaving vertex 1 reach vertex 2: Slow Street, 1 km at 10 km/h, costs 0.1 h;
        // Fast Road, 0.5 + 1 + 0.5 = 2 km at 100 km/h, costs 0.02 h.
        for (int e : graph.findOutgoingEdges(v1)) {
            String name = graph.lookupEdgeName(e).toString();
            assertEquals(v2, graph.getEdgeTargetIds()[e]);
            double km = "Fast Road".equals(name) ? 2 : 1;
            assertEquals(km, graph.getEdgeCostsKm()[e], 0.01);
            assertEquals(km / ("Fast Road".equals(name) ? 100 : 10), graph.getEdgeCostsH()[e], 1e-3);
            LatLons geometry = graph.lookupGeometry(e);
            // The geometry includes both end points: 4 coordinates for Fast Road via 3 and 4, 2
            // for Slow Street.
            assertEquals("Fast Road".equals(name) ? 4 : 2, geometry.getSize());
            assertEquals(lat(node(1)), LatLon.latOf(geometry.getCoord(0)), 1e-6);
            assertEquals(lon(node(2)), LatLon.lonOf(geometry.getCoord(geometry.getSize() - 1)), 1e-6);
        }
    }

    @Test
    public void lookUps() {
        // A second graph opened with support bit 1 only and no log; its answers must match the
        // shared graph's.
        Graph scan = new Graph(graphFile, null, 1, false, null);
        try {
            double[] n22 = node(22);
            // 0.0001 degrees north is about 11 m, while node 23 is 50 m further north, so the
            // point still snaps to 22.
            assertEquals(vertex(graph, 22), scan.findClosestVertexId((float) lat(n22) + 0.0001f, (float) lon(n22)));

            // 50 m around the middle of the slow street: its two edges only, scan and raster alike
            float midLat = (float) lat(node(1)), midLon = (float) ((lon(node(1)) + lon(node(2))) / 2);
            // The radius is in metres; Fast Road runs 0.5 km north, outside it, so only the two
            // directions of Slow Street remain.
            int[] close = graph.findCloseEdges(midLat, midLon, 50);
            assertArrayEquals(close, scan.findCloseEdges(midLat, midLon, 50));
            assertEquals(2, close.length);
            for (int e : close) {
                assertEquals("Slow Street", graph.lookupEdgeName(e).toString());
            }
        } finally {
            scan.close();
        }
    }

    @Test
    public void supportBitsOff() {
        // With support bits 4 only, BidiVertexRouter's constructor must throw
        // IllegalStateException.
        Graph bare = new Graph(graphFile, null, 4, false, null);
        try {
            new BidiVertexRouter(bare, Log.empty());
            fail("reverse routing needs bit 8");
        } catch (IllegalStateException expected) {
        } finally {
            bare.close();
        }
    }

    private static List<AbstractRouter<Graph>> routers() {
        // Fresh routers on each call keep one test's search state out of the next.
        return Arrays.asList(new VertexRouter(graph, Log.empty()), new BidiVertexRouter(graph, Log.empty()),
                new SimpleVertexRouter(graph, Log.empty()));
    }

    private static void assertNoWrongWay(int[] path) {
        for (int e : path) {
            // isWrongWay on an edge id marks travel against a one-way; no returned path may use
            // such an edge.
            assertFalse(Graph.isWrongWay(graph.getEdgeIds()[e]));
        }
    }

    @Test
    public void shortestAndFastestDiffer() {
        int v1 = vertex(graph, 1), v2 = vertex(graph, 2);
        for (AbstractRouter<Graph> router : routers()) {
            String r = router.getClass().getSimpleName();
            // Shortest picks Slow Street, 1 km against 2; fastest picks Fast Road, 0.02 h against
            // 0.1 h. findPath with default parameters returns the fastest route, in both
            // directions.
            assertEquals(r, Arrays.asList("Slow Street"), names(router.findShortestPath(v1, v2)));
            assertEquals(r, Arrays.asList("Fast Road"), names(router.findFastestPath(v1, v2)));
            assertEquals(r, Arrays.asList("Fast Road"), names(router.findPath(v2, v1, 0, new RouterParameters())));
            assertEquals(r, Arrays.asList("Slow Street"),
                    names(router.findPath(v2, v1, 0, new RouterParameters().setFindShortestPath(true))));
            // The third argument bounds the cost: 0.5 is below the 1 km of Slow Street, so no
            // path; 1.1 admits it; 0 sets no bound.
            assertNull(r, router.findPath(v1, v2, 0.5, new RouterParameters().setFindShortestPath(true)));
            assertEquals(r, Arrays.asList("Slow Street"),
                    names(router.findPath(v1, v2, 1.1, new RouterParameters().setFindShortestPath(true))));
        }
    }

    /**
     * @return the sum of the path's edge costs, -1 without a path
     */
    private static double cost(int[] path, float[] edgeCosts) {
        // A missing path gives -1, so it only matches when both routers find none.
        if (null == path) {
            return -1;
        }
        double cost = 0;
        for (int e : path) {
            cost += edgeCosts[e];
        }
        return cost;
    }

    @Test
    public void bidiCostsEqualVertexRouterCosts() {
        VertexRouter vertexRouter = new VertexRouter(graph, Log.empty());
        BidiVertexRouter bidiRouter = new BidiVertexRouter(graph, Log.empty());
        for (boolean shortest : new boolean[] {true, false}) {
            // With restrictions ignored, both routers work on the same edge costs, so for every
            // ordered pair of distinct vertices the summed costs must agree within 1e-9.
            RouterParameters params = new RouterParameters().setFindShortestPath(shortest).setIgnoreRestrictions(true);
            float[] edgeCosts = shortest ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();
            // Vertex ids run from 1 to getLats().length - 1.
            for (int s = 1; s < graph.getLats().length; s++) {
                for (int t = 1; t < graph.getLats().length; t++) {
                    if (s != t) {
                        assertEquals(s + "-" + t, cost(vertexRouter.findPath(s, t, 0, params), edgeCosts),
                                cost(bidiRouter.findPath(s, t, 0, params), edgeCosts), 1e-9);
                    }
                }
            }
        }
    }

    @Test
    public void visitedOnAOneStreetGraph() throws Exception {
        // Two nodes 0.01 degrees apart in longitude joined by one way, converted into a work
        // directory of its own.
        File osm = OsmXml.write(new File(TMP.getRoot(), "one.osm"), OsmXml.node(1, 50, 8), OsmXml.node(2, 50, 8.01),
                way(1, R + "Only Street", 1, 2));
        File workDir = new File(TMP.getRoot(), "one");
        MainProcess.runOk(TMP.getRoot(), "workDir=" + workDir.getPath(), osm.getPath());
        // The same support bits as the shared graph.
        Graph one = new Graph(new File(workDir, "osm_2po.gph"), Log.empty(), 0xFF & ~0x40, false, null);
        try {
            for (AbstractRouter<?> router : Arrays.asList(new VertexRouter(one, Log.empty()),
                    new BidiVertexRouter(one, Log.empty()), new SimpleVertexRouter(one, Log.empty()),
                    new OverlayVertexRouter(new OverlayGraph(one), Log.empty()))) {
                // Ids 1 and 2 are used directly, for the two ends of the only way.
                assertNotNull(router.findShortestPath(1, 2));
                // BidiVertexRouter appends the vertices of its reverse search
                int[] visited = ((VisitedVerticesAware) router).getVisited();
                // Every router lists visited vertices in search order from the source, so the
                // first two are 1 then 2.
                assertArrayEquals(router.getClass().getSimpleName(), new int[] {1, 2}, Arrays.copyOf(visited, 2));
            }
        } finally {
            one.close();
        }
    }

    @Test
    public void oneWaysAreKeptUnlessIgnored() {
        // The one-way runs 0.7 km from 11 to 12; the back road returns over 0.1 + 0.7 + 0.1 = 0.9
        // km.
        int v11 = vertex(graph, 11), v12 = vertex(graph, 12);
        RouterParameters shortest = new RouterParameters().setFindShortestPath(true);
        RouterParameters ignore = new RouterParameters().setFindShortestPath(true).setIgnoreOneWays(true);
        for (AbstractRouter<Graph> router : routers()) {
            String r = router.getClass().getSimpleName();
            assertEquals(r, Arrays.asList("One Way"), names(router.findPath(v11, v12, 0, shortest)));
            int[] path = router.findPath(v12, v11, 0, shortest);
            assertEquals(r, Arrays.asList("Back Road"), names(path));
            assertNoWrongWay(path);
            // SimpleVertexRouter has no such option
            String expected = router instanceof SimpleVertexRouter ? "Back Road" : "One Way";
            // Ignoring one-ways lets the 0.7 km one-way be driven against its direction instead of
            // the 0.9 km back road.
            assertEquals(r, Arrays.asList(expected), names(router.findPath(v12, v11, 0, ignore)));
        }
    }

    @Test
    public void turnRestrictionsAreKeptUnlessIgnored() {
        int v21 = vertex(graph, 21), v24 = vertex(graph, 24);
        RouterParameters shortest = new RouterParameters().setFindShortestPath(true);
        RouterParameters ignore = new RouterParameters().setFindShortestPath(true).setIgnoreRestrictions(true);
        // Via 26 each leg is sqrt(0.55^2 + 0.5^2), about 0.743 km, about 1.49 km in all.
        List<String> around = Arrays.asList("West Street", "West Street");
        // Straight on is 1 km, 23 splitting North Street into two edges because the unnamed way
        // 123 branches there.
        List<String> straight = Arrays.asList("Turn Street", "North Street", "North Street");
        // 22 lies about halfway, where BidiVertexRouter's two searches meet
        for (AbstractRouter<Graph> router : routers()) {
            // At the loop's end, 31 to 34 via the side street is 0.1 + 0.4 + 0.4 = 0.9 km, but
            // only_straight_on at 32 forces Entry onward to the dead end 33, so the 1.08 + 1.17 km
            // Long Way is left.
            String r = router.getClass().getSimpleName();
            // no_straight_on from Turn Street onto North Street at 22 forces the 1.49 km way
            // round; ignoring restrictions gives the 1 km straight route, and from 24 back to 21
            // the straight route is taken anyway.
            assertEquals(r, around, names(router.findPath(v21, v24, 0, shortest)));
            // SimpleVertexRouter has no such option
            assertEquals(r, router instanceof SimpleVertexRouter ? around : straight,
                    names(router.findPath(v21, v24, 0, ignore)));
            // the restriction binds one direction only
            assertEquals(r, Arrays.asList("North Street", "North Street", "Turn Street"),
                    names(router.findShortestPath(v24, v21)));
            // not on to 33 and straight back
            assertEquals(r, Arrays.asList("Long Way", "Long Way"),
                    names(router.findShortestPath(vertex(graph, 31), vertex(graph, 34))));
        }
        // searching back from 24 to 21 reads the mirrored bits
        Properties request = new Properties();
        // RouterParameters can also be built from Properties with the same option names.
        request.setProperty("findReverse", "true");
        request.setProperty("findShortestPath", "true");
        VertexRouter reverse = new VertexRouter(graph, Log.empty());
        // With findReverse, findPath from 24 to 21 gives the same route as the forward search from
        // 21 to 24, honouring the restriction.
        assertEquals(around, names(reverse.findPath(v24, v21, 0, new RouterParameters(request))));
        request.setProperty("ignoreRestrictions", "true");
        // Once restrictions are ignored, the reverse search also goes straight through 22.
        assertEquals(straight, names(reverse.findPath(v24, v21, 0, new RouterParameters(request))));
    }
}
