/*
 * Runs Tsp2po on a sample road net, once through an overlay graph of snapped points and once
 * through the plain graph's vertices. createMatrix builds the paths and costs between every pair
 * of stops. solve then orders the stops under each chain string, as an open tour and as a ring.
 * The results are checked for shape, for never being worse than the initial tour, and against a
 * brute-force optimum from best and permute. A second test feeds hand-made cost matrices to cover
 * unreachable stations, zero costs and a two-point tour.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.SampleNet;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class Tsp2poTest {

    @ClassRule
    public static final SampleNet net = new SampleNet();

    @Test
    public void matrixOfLegsAndToursOpenAndAsRingForEveryChain() throws Exception {
        // Inside edges: south, north, east, west and middle street.
        double[][] points = {{52.49995, 13.401}, {52.50405, 13.4025}, {52.501, 13.40395}, {52.503, 13.40005},
                {52.50195, 13.403}};
        // Snapped points become overlay nodes so their ids can serve as stations; vertexIds below
        // names the same places on the plain graph.
        OverlayGraph og = new OverlayGraph(net.graph);
        int[] overlayIds = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            overlayIds[i] = og.insertNode(net.snap(points[i][0], points[i][1])).getId();
        }
        int[] vertexIds = {net.vertex(1), net.vertex(8), net.vertex(3), net.vertex(7), net.vertex(5)};

        for (AbstractGraph graph : new AbstractGraph[]{og, net.graph}) {
            int[] ids = graph == og ? overlayIds : vertexIds;
            // Costs are path time scaled by 100000, so the check below allows a difference of 2
            // for rounding to long.
            Tsp2po.Matrix mx = Tsp2po.createMatrix(graph, ids, Double.MAX_VALUE, net.log, null, 100000);
            for (int i = 0; i < ids.length; i++) {
                for (int j = 0; j < ids.length; j++) {
                    if (i == j) continue;
                    // Paths from both graphs go through the overlay graph's translation, so the
                    // first edge must leave stop i and the last must reach stop j.
                    OverlayEdge[] leg = og.translatePath(mx.paths[i][j]);
                    assertEquals(ids[i], leg[0].getSourceId());
                    assertEquals(ids[j], leg[leg.length - 1].getTargetId());
                    assertEquals(og.calcPathTime(mx.paths[i][j]) * 100000, mx.costs[i][j], 2);
                }
            }
            for (boolean ring : new boolean[]{false, true}) {
                // The cost of the unimproved starting tour is the bound every chain has to meet or
                // beat.
                long initial = TspUtils.calcTourCosts(TspUtils.createInitialTour(mx.costs, ring), mx.costs);
                Map<String, Long> costs = new HashMap<String, Long>();
                for (String chain : new String[]{null, "G", "S", "a", "i", "s", "t", "u", "x"}) {
                    int[] tour = Tsp2po.solve(mx, net.log, ring, 0, chain);
                    String what = graph.getClass().getSimpleName() + " ring=" + ring + " chain=" + chain;
                    assertNotNull(what, tour);
                    // Every tour starts at stop 0; an open tour ends at the last stop, and a ring
                    // returns to 0 and so has n+1 entries.
                    assertEquals(what, 0, tour[0]);
                    assertEquals(what, ring ? 0 : ids.length - 1, tour[tour.length - 1]);
                    Set<Integer> stops = new HashSet<Integer>();
                    for (int stop : tour) stops.add(stop);
                    // The set's size equals the stop count, so no stop is left out even though a
                    // ring repeats stop 0.
                    assertEquals(what, ids.length, stops.size());
                    assertEquals(what, ring ? ids.length + 1 : ids.length, tour.length);
                    costs.put(chain, TspUtils.calcTourCosts(tour, mx.costs));
                    assertTrue(what, costs.get(chain) <= initial);
                }
                // The default chain and TspA find the best order, TspX (made for rings) the best
                // ring; 2-opt and insertion improve the initial tour.
                String what = graph.getClass().getSimpleName() + " ring=" + ring;
                long best = best(mx.costs, ring);
                assertEquals(what, best, (long) costs.get(null));
                assertEquals(what, best, (long) costs.get("a"));
                if (ring) {
                    assertEquals(what, best, (long) costs.get("x"));
                }
                assertTrue(what, costs.get("t") < initial);
                assertTrue(what, costs.get("i") < initial);
                // Tolerance 1 prunes most orders after the given one, but the tour that insertion
                // and 2-opt make of the given order is kept.
                long local = TspUtils.calcTourCosts(TspUtils.improveTwoOpt(mx.costs,
                        TspUtils.improveInsertion(mx.costs, TspUtils.createInitialTour(mx.costs, ring))), mx.costs);
                // Even with tolerance 1, chains "a" and "x" must reach at most the cost of the
                // locally improved initial tour.
                for (String chain : new String[]{"a", "x"}) {
                    assertTrue(what + " chain=" + chain, TspUtils.calcTourCosts(Tsp2po.solve(mx, net.log, ring, 1, chain), mx.costs) <= local);
                }
            }
        }
    }

    @Test(timeout = 20000)
    public void unreachableStationsZeroCostsAndTwoPoints() {
        long oo = TspUtils.INFINITY;
        // Station 0 reaches no other one; the greedy ring still starts and ends there.
        long[][] unreachable = {{0, oo, oo}, {1, 0, 1}, {1, 1, 0}};
        // Although station 0 reaches no other station, the greedy chain still visits 1 and 2 in
        // index order and closes the ring at 0.
        assertArrayEquals(new int[]{0, 1, 2, 0}, Tsp2po.solve(new Tsp2po.Matrix(unreachable, null), net.log, true, 0, "G"));
        // Stations 1 and 2 are both at infinite distance from 0, and the expected result keeps
        // them in index order.
        assertArrayEquals(new int[]{0, 1, 2}, TspUtils.sortStationsByDistanceFrom(unreachable, 0));
        TspUtils.multiplyMx(unreachable, 2);
        assertEquals(1, unreachable[1][0]);

        // The ring 0, 2, 1, 3 costs 0, the given order 15.
        long[][] zero = {{0, 5, 0, 5}, {5, 0, 5, 0}, {5, 0, 0, 5}, {0, 5, 5, 0}};
        // Chain "u" must find the ring of cost 0 rather than keep the given order.
        assertEquals(0, TspUtils.calcTourCosts(Tsp2po.solve(new Tsp2po.Matrix(zero, null), net.log, true, 0, "u"), zero));

        // An open tour of two points keeps them.
        assertArrayEquals(new int[]{0, 1}, Tsp2po.solve(new Tsp2po.Matrix(new long[][]{{0, 1}, {1, 0}}, null), net.log, false, 0, null));
    }

    /**
     * @return the cost of the best tour by trying every order, the first point fixed and, for an
     * open tour, the last one too
     */
    private static long best(long[][] costs, boolean ring) {
        // The first stop is fixed, and for an open tour so is the last. For a ring of 5 stops,
        // positions 1 to 4 are permuted, giving 24 orders, with 0 appended at the end.
        int n = costs.length;
        int[] tour = new int[ring ? n + 1 : n];
        for (int i = 0; i < n; i++) tour[i] = i;
        if (ring) tour[n] = 0;
        return permute(costs, tour, 1, ring ? n - 1 : n - 2);
    }

    private static long permute(long[][] costs, int[] tour, int from, int to) {
        // When from reaches to, at most one free position is left, so the order is complete and
        // its cost is returned.
        if (from >= to) {
            return TspUtils.calcTourCosts(tour, costs);
        }
        long best = Long.MAX_VALUE;
        for (int i = from; i <= to; i++) {
            // Swapping position i into from and back afterwards restores the array, so each loop
            // pass starts from the same order.
            int z = tour[from]; tour[from] = tour[i]; tour[i] = z;
            best = Math.min(best, permute(costs, tour, from + 1, to));
            z = tour[from]; tour[from] = tour[i]; tour[i] = z;
        }
        return best;
    }
}
