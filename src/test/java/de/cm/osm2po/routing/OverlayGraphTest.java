/*
 * Checks routing over an OverlayGraph, which adds virtual nodes snapped into the middle of edges
 * of the one Graph that the SampleNet class rule builds for the whole class. Each test builds a
 * fresh OverlayGraph over net.graph and inserts snapped nodes to get source and target ids. It
 * then runs one or more router classes through AbstractRouter.newAbstractRouter and turns the
 * returned int path into OverlayEdge pieces with translatePath, to check lengths, times and
 * chains. All tests read the same base graph, and one test compares its edge arrays before and
 * after inserting nodes to show the overlay leaves them unchanged.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.reflection.JsonParser;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OverlayGraphTest {

    /**
     * As a class rule, the OSM conversion and graph loading in SampleNet.before run once before
     * the first test, and the graph is closed after the last one.
     */
    @ClassRule
    public static final SampleNet net = new SampleNet();

    /**
     * These routers are run against an OverlayGraph in the loops below, starting and ending at
     * inserted virtual nodes; the first test also runs vertex routers on the plain Graph.
     */
    private static final List<Class<? extends AbstractRouter<?>>> OVERLAY_ROUTERS =
            Arrays.<Class<? extends AbstractRouter<?>>>asList(OverlayVertexRouter.class, OverlayEdgeRouter.class,
                    OverlayMultilevelEdgeRouter.class);

    /**
     * Expected lengths below are sums of these legs, because each sample street runs straight
     * between its grid nodes.
     */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        return GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
    }

    /**
     * Creates a new router of the given class on the overlay and returns the int path that
     * translatePath, calcPathLength and calcPathTime read; the 0 passed to findPath is the bound
     * that the last test sets to a positive value.
     */
    private static int[] route(Class<? extends AbstractRouter<?>> routerClass, OverlayGraph og, int s, int t,
                               RouterParameters params) {
        AbstractRouter<?> router = AbstractRouter.newAbstractRouter(routerClass, og, net.log);
        return router.findPath(s, t, 0, params);
    }

    /**
     * Asserts the pieces form one connected chain: the first starts at s, each piece starts where
     * the previous one ended, and the last ends at t; an empty array fails with an index exception
     * on route[0] rather than an assertion.
     */
    private static void assertChain(OverlayEdge[] route, int s, int t) {
        assertEquals(s, route[0].getSourceId());
        for (int i = 1; i < route.length; i++) {
            assertEquals(route[i - 1].getTargetId(), route[i].getSourceId());
        }
        assertEquals(t, route[route.length - 1].getTargetId());
    }

    /**
     * Routes with six routers between two points that lie inside edges; overlay routers start and
     * end at the virtual nodes, so their length includes partial pieces, while vertex routers use
     * the nearest real vertices; the unchecked cast of each Class<?> entry is why the warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void everyRouterFindsThePathBetweenPointsInsideEdges() throws Exception {
        Graph g = net.graph;
        // South street between nodes 1 and 2, north street between 8 and 9 (north of the grid).
        double[] src = {52.49995, 13.4005};
        // The source is 0.00005 degrees south of the street at lat 52.5 and snaps onto it at lon
        // 13.4005; the target is 0.00005 north of Nordallee at 52.504 and snaps between nodes 8
        // and 9 at lon 13.4028.
        double[] tgt = {52.50405, 13.4028};
        // Overlay: east to 2, north on the one-way to 8, east to the point.
        double overlayKm = km(52.5, 13.4005, 52.5, 13.402) + km(52.5, 13.402, 52.504, 13.402) + km(52.504, 13.402, 52.504, 13.4028);
        // Static: closest vertices 1 and 8.
        double staticKm = km(52.5, 13.4, 52.5, 13.402) + km(52.5, 13.402, 52.504, 13.402);

        // graphClassOf tells the overlay routers from the vertex routers, so each gets a graph and
        // ids it accepts.
        Class<?>[] routerClasses = {VertexRouter.class, OverlayVertexRouter.class, BidiVertexRouter.class,
                SimpleVertexRouter.class, OverlayEdgeRouter.class, OverlayMultilevelEdgeRouter.class};
        for (Class<?> rc : routerClasses) {
            Class<? extends AbstractRouter<?>> routerClass = (Class<? extends AbstractRouter<?>>) rc;
            Class<?> graphClass = AbstractRouter.graphClassOf(routerClass);
            boolean overlay = graphClass == OverlayGraph.class;
            // A fresh overlay per router keeps one run's virtual nodes out of the next; it is
            // built for vertex routers too, because translatePath and the length and time sums are
            // read from og in every case.
            OverlayGraph og = new OverlayGraph(g);
            int s, t;
            if (overlay) {
                s = og.insertNode(net.snap(src[0], src[1])).getId();
                t = og.insertNode(net.snap(tgt[0], tgt[1])).getId();
            } else {
                // Lon 13.4005 is 0.0005 degrees from node 1 against 0.0015 from node 2, and
                // 13.4028 is 0.0008 from node 8 against 0.0012 from node 9, which gives the
                // vertices the static expectation uses.
                s = g.findClosestVertexId((float) src[0], (float) src[1]);
                t = g.findClosestVertexId((float) tgt[0], (float) tgt[1]);
            }
            AbstractRouter<?> router = AbstractRouter.newAbstractRouter(routerClass, overlay ? og : g, net.log);
            int[] path = router.findPath(s, t, 0, new RouterParameters().setFindShortestPath(true));
            String name = rc.getSimpleName();
            assertNotNull(name, path);

            OverlayEdge[] route = og.translatePath(path);
            assertChain(route, s, t);
            double km = og.calcPathLength(path);
            double h = og.calcPathTime(path);
            assertEquals(name, overlay ? overlayKm : staticKm, km, 0.002);
            // Residential streets: 30 km/h, pieces included.
            assertEquals(name, km / 30, h, 1e-5);
            if (overlay) {
                // Only an overlay route starts with a partial piece, from lon 13.4005 to node 2 at
                // 13.402, so its km must equal that leg and not the full edge 1 -> 2.
                assertEquals(name, km(52.5, 13.4005, 52.5, 13.402), route[0].getKm(), 0.001);
            }
        }
    }

    /**
     * Writes one overlay route as CSV and as a GeoJSON FeatureCollection and checks that both
     * carry the same pieces, lengths and street names.
     */
    @Test
    public void routeIsWrittenAsCsvAndGeoJsonWithStreetNames() throws Exception {
        Graph g = net.graph;
        OverlayGraph og = new OverlayGraph(g);
        int s = og.insertNode(net.snap(52.49995, 13.4005)).getId();
        int t = og.insertNode(net.snap(52.50405, 13.4028)).getId();
        // Same source and target as the first test, so the pieces run along Südstraße,
        // Einbahnstraße and Nordallee, the three names expected below.
        OverlayEdge[] route = og.translatePath(route(OverlayEdgeRouter.class, og, s, t, null));

        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        RoutingResultWriter.writePathAsCsv(csv, g, route);
        String[] lines = csv.toString("UTF-8").split("\n");
        assertEquals("seq,idx,edgeIdx,sourceId,targetId,km,h,name", lines[0]);
        // String.split drops trailing empty strings, so a final newline adds no line: the header
        // plus one row per piece.
        assertEquals(route.length + 1, lines.length);
        Set<String> csvNames = new HashSet<String>();
        for (int i = 1; i < lines.length; i++) {
            // The limit of 8 keeps the last field, the quoted name, whole even if it contains a
            // comma.
            String[] f = lines[i].split(",", 8);
            assertEquals(String.valueOf(i - 1), f[0]);
            assertEquals(route[i - 1].getKm(), Double.parseDouble(f[5]), 1e-6);
            assertTrue(f[7].startsWith("\"") && f[7].endsWith("\""));
            // Strips the quotes; the set merges several pieces of one street, such as the two
            // Einbahnstraße edges 2 -> 5 and 5 -> 8, into one name.
            csvNames.add(f[7].substring(1, f[7].length() - 1));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Südstraße", "Einbahnstraße", "Nordallee")), csvNames);

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        RoutingResultWriter.writePathAsFeatureCollection(json, g, route);
        // Decoded explicitly as UTF-8 because names such as Südstraße contain non-ASCII
        // characters.
        Map<?, ?> fc = (Map<?, ?>) JsonParser.parse(new String(json.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("FeatureCollection", fc.get("type"));
        List<?> features = (List<?>) fc.get("features");
        assertEquals(route.length, features.size());
        Set<String> jsonNames = new HashSet<String>();
        double km = 0;
        for (Object o : features) {
            Map<?, ?> f = (Map<?, ?>) o;
            Map<?, ?> geometry = (Map<?, ?>) f.get("geometry");
            assertEquals("LineString", geometry.get("type"));
            assertTrue(((List<?>) geometry.get("coordinates")).size() >= 2);
            Map<?, ?> p = (Map<?, ?>) f.get("properties");
            jsonNames.add((String) p.get("name"));
            // Going through String.valueOf parses km whether JsonParser returns it as a number or
            // as a string.
            km += Double.parseDouble(String.valueOf(p.get("km")));
        }
        assertEquals(csvNames, jsonNames);
        // The feature km values must add up to the piece lengths within 1e-4 km, so no feature is
        // dropped or doubled.
        assertEquals(sum(route), km, 1e-4);
    }

    private static double sum(OverlayEdge[] route) {
        double km = 0;
        for (OverlayEdge oe : route) km += oe.getKm();
        return km;
    }

    /**
     * Inserts two virtual nodes on edge 1 -> 2 and checks that the edge and its reverse each
     * become three pieces, while the base graph's edge arrays stay as they were.
     */
    @Test
    public void aSecondNodeOnAnEdgeResplitsItAndTheGraphStaysUntouched() {
        Graph g = net.graph;
        // Copies are compared at the end, so any in-place change to the arrays the getters return
        // would show up.
        int[] sources = g.getEdgeSourceIds().clone();
        int[] targets = g.getEdgeTargetIds().clone();
        float[] costs = g.getEdgeCostsKm().clone();
        int v1 = net.vertex(1), v2 = net.vertex(2);
        // The loop keeps the last outgoing edge of node 1 that ends at node 2; e stays 0 if there
        // is none.
        int e = 0;
        for (int idx : g.findOutgoingEdges(v1)) {
            if (g.getEdgeTargetIds()[idx] == v2) e = idx;
        }
        // Südstraße is two-way, so r is the edge 2 -> 1.
        int r = g.findReverseEdge(e);

        OverlayGraph og = new OverlayGraph(g);
        // east is inserted first, so inserting west has to split a piece already cut by east,
        // which is the resplitting under test.
        OverlayNode east = og.insertNode(net.snap(52.5, 13.4015));
        OverlayNode west = og.insertNode(net.snap(52.5, 13.4005));
        // Snapping the same point again returns the existing node object instead of adding a third
        // virtual vertex, so exactly two virtual ids exist.
        assertSame(east, og.insertNode(net.snap(52.5, 13.4015)));
        assertEquals(og.getFirstVirtualVertexId() + 1, og.getLastVirtualVertexId());
        // A point 0.000003 degrees north of node 2 snaps onto the vertex itself, and inserting it
        // returns the real id of node 2.
        OverlayNode onVertex = net.snap(52.500003, 13.402);
        assertTrue(onVertex.isOnVertex());
        assertEquals(v2, og.insertNode(onVertex).getId());

        // 1 -> west -> east -> 2, and back 2 -> east -> west -> 1, all along e or its reverse.
        OverlayEdge ramp = og.getEdgeRamp(e);
        // The ramp of e is its first piece, from node 1 to the nearer virtual node west; the next
        // pieces, west -> east and east -> 2, carry the same edge index e.
        assertEquals(v1, ramp.getSourceId());
        assertEquals(west.getId(), ramp.getTargetId());
        OverlayEdge mid = find(og.getOutgoingOverlayEdges(west.getId()), e);
        assertEquals(east.getId(), mid.getTargetId());
        OverlayEdge last = find(og.getOutgoingOverlayEdges(east.getId()), e);
        assertEquals(v2, last.getTargetId());
        // Splitting twice must keep the total: the three pieces add up to the original edge cost
        // within 1e-5 km.
        assertEquals(costs[e], ramp.getKm() + mid.getKm() + last.getKm(), 1e-5);
        OverlayEdge rampBack = og.getEdgeRamp(r);
        assertEquals(v2, rampBack.getSourceId());
        assertEquals(east.getId(), rampBack.getTargetId());
        assertEquals(west.getId(), find(og.getOutgoingOverlayEdges(east.getId()), r).getTargetId());
        assertEquals(v1, find(og.getOutgoingOverlayEdges(west.getId()), r).getTargetId());
        // Node 5's edges hold no virtual node, so they have no ramp and getEdgeRamp returns null.
        assertEquals(null, og.getEdgeRamp(g.findOutgoingEdges(net.vertex(5))[0]));

        assertArrayEquals(sources, g.getEdgeSourceIds());
        assertArrayEquals(targets, g.getEdgeTargetIds());
        assertArrayEquals(costs, g.getEdgeCostsKm(), 0f);
    }

    /**
     * Returns the first outgoing piece with the given base edge index, or fails the test with an
     * AssertionError if none exists.
     */
    private static OverlayEdge find(OverlayEdge[] edges, int edgeIdx) {
        for (OverlayEdge oe : edges) {
            if (oe.getEdgeIdx() == edgeIdx) return oe;
        }
        throw new AssertionError("no piece of edge " + edgeIdx);
    }

    /**
     * Both nodes lie on the one-way edge 2 -> 5 with the target behind the source, so a legal
     * route must go around a block; with one-ways ignored, the single backward piece is taken
     * instead.
     */
    @Test
    public void anOverlayNodeOnAOneWayIsNotLeftAgainstItsDirection() {
        Graph g = net.graph;
        double direct = km(52.5015, 13.402, 52.5005, 13.402);
        for (Class<? extends AbstractRouter<?>> rc : OVERLAY_ROUTERS) {
            OverlayGraph og = new OverlayGraph(g);
            // Both on the one-way 2 -> 5 (north), the target south of the source.
            int s = og.insertNode(net.snap(52.5015, 13.40205)).getId();
            int t = og.insertNode(net.snap(52.5005, 13.40205)).getId();
            int[] path = route(rc, og, s, t, new RouterParameters().setFindShortestPath(true));
            for (OverlayEdge oe : og.translatePath(path)) {
                // isWrongWay on the base edge id flags a piece driven against the one-way; no
                // piece may be one.
                assertFalse(rc.getSimpleName(), Graph.isWrongWay(g.getEdgeIds()[oe.getEdgeIdx()]));
            }
            // Around a block: north to 5, west or east, south, back along the south street.
            assertTrue(rc.getSimpleName(), og.calcPathLength(path) > 0.5);

            // Ignoring one-ways lets every router go straight south from s to t along a single
            // piece of length direct.
            int[] against = route(rc, og, s, t, new RouterParameters().setFindShortestPath(true).setIgnoreOneWays(true));
            assertEquals(1, against.length);
            assertEquals(direct, og.calcPathLength(against), 0.001);
        }
    }

    @Test
    public void theCheaperEdgeIntoATargetsStreetIsKept() {
        // 5 is reached over the one-way from 2 first; Mittelweg from 4 arrives later and costlier.
        double km = km(52.5, 13.4005, 52.5, 13.402) + km(52.5, 13.402, 52.502, 13.402) + km(52.502, 13.402, 52.502, 13.4035);
        for (Class<? extends AbstractRouter<?>> rc : OVERLAY_ROUTERS) {
            OverlayGraph og = new OverlayGraph(net.graph);
            int s = og.insertNode(net.snap(52.5, 13.4005)).getId();
            // The target lies on Mittelweg between 5 and 6; the expected legs are 0.0015 degrees
            // of lon to node 2, 0.002 of lat up the one-way to node 5, and 0.0015 of lon east to
            // the target.
            int t = og.insertNode(net.snap(52.502, 13.4035)).getId();
            int[] path = route(rc, og, s, t, new RouterParameters().setFindShortestPath(true));
            assertEquals(rc.getSimpleName(), km, og.calcPathLength(path), 0.001);
        }
    }

    @Test
    public void sourceAndTargetOnTheSameEdge() {
        Graph g = net.graph;
        double piece = km(52.5, 13.4005, 52.5, 13.4015);
        for (Class<? extends AbstractRouter<?>> rc : OVERLAY_ROUTERS) {
            OverlayGraph og = new OverlayGraph(g);
            int a = og.insertNode(net.snap(52.5, 13.4005)).getId();
            // Lat 52.49998 snaps back onto the street at 52.5, so b lies at lon 13.4015, 0.001
            // degrees east of a.
            int b = og.insertNode(net.snap(52.49998, 13.4015)).getId();
            for (int[] st : new int[][]{{a, b}, {b, a}}) {
                int[] path = route(rc, og, st[0], st[1], new RouterParameters().setFindShortestPath(true));
                // One piece means the router joins the two virtual nodes directly, not through
                // node 1 or node 2.
                assertEquals(rc.getSimpleName(), 1, path.length);
                OverlayEdge[] route = og.translatePath(path);
                assertChain(route, st[0], st[1]);
                assertEquals(piece, og.calcPathLength(path), 0.001);
                // The piece between two inserted nodes carries only its two end points as
                // geometry.
                assertEquals(2, route[0].getGeometry().getSize());
                // a bound below the piece's cost leaves the target out of reach
                assertNull(rc.getSimpleName(), AbstractRouter.newAbstractRouter(rc, og, net.log).findPath(st[0], st[1],
                        piece / 2, new RouterParameters().setFindShortestPath(true)));
            }
        }
    }
}
