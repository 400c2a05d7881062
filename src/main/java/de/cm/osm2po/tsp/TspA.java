package de.cm.osm2po.tsp;

import java.util.Arrays;

/**
 * <p>Permute-and-prune functions to create or improve tours for the travelling salesman's problem.</p>
 */
public class TspA {

    // Prevent instantiation
    private TspA() {
    }

    public static TspResultLogger createPermuteAndPruneTour(long[][] mx, TspResultLogger.EventListener eventListener) {
        int[] initialTour = TspUtils.createGreedyRingTour(mx);
        return improvePermuteAndPrune(mx, initialTour, 0, eventListener);
    }

    public static TspResultLogger improvePermuteAndPrune(long[][] mx, int[] initialTour, double tolerance, TspResultLogger.EventListener eventListener) {
        return improvePermuteAndPrune(mx, initialTour, 0, tolerance, eventListener);
    }

    /**
     * A minCost of 0 or less is replaced by the cost of the initial tour.
     */
    public static TspResultLogger improvePermuteAndPrune(long[][] mx, int[] initialTour, long minCost, double tolerance, TspResultLogger.EventListener eventListener) {
        if (minCost <= 0) {
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }
        int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length);
        long initialBounds = calcInitialBounds(mx, minTour, 0)[mx.length];
        TspResultLogger tspResultLogger = new TspResultLogger(eventListener);
        tspResultLogger.onStart(minTour, minCost, initialBounds);
        // The first and last tour entries stay fixed; only positions 1 to length-2 are permuted.
        permuteAndPrune(1, tour.length - 2, mx, tour, 0, null, minTour, minCost, tolerance, tspResultLogger);
        tspResultLogger.onStop();
        return tspResultLogger;
    }

    private static long permuteAndPrune(int x1, int x2,
            long[][] mx,
            int[] tour,
            long cost,
            long[] bps,
            int[] mintour,
            long mincost,
            double tolerance,
            TspResultLogger trl) {
        trl.onPermutation(tour);
        if (2 == x1) {
            trl.onTopLevelProgress(tour);
        }
        if (x1 == x2) {
            // At the last free position, both edges into and out of it close the tour.
            cost += mx[tour[x1 - 1]][tour[x1]];
            cost += mx[tour[x1]][tour[x1 + 1]];
            // Using <= means tours of equal cost are also reported.
            if (cost <= mincost) {
                mincost = cost;
                System.arraycopy(tour, 0, mintour, 0, tour.length);
                trl.onAlternativeOrBetterTour(tour, cost);

                // Local improvement of each found tour can lower mincost early, which tightens
                // pruning for later branches.
                int[] randomTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                long randomCost = TspUtils.calcTourCosts(randomTour, mx);
                if (randomCost < mincost) {
                    mincost = randomCost;
                    System.arraycopy(randomTour, 0, mintour, 0, randomTour.length);
                    trl.onAlternativeOrBetterTour(randomTour, randomCost);
                    trl.onUpperBoundsReduced(randomTour, randomCost);
                }
            }
        } else if (TspUtils.isLast5TourOptimal(mx, tour, x1 - 1))
        {

            // At the top level calculate the bounds of the whole subtour.
            if (x1 < 2) {
                bps = calcInitialBounds(mx, tour, x1);
            }

            // As we're deep in recursion now we may use __cheap__ next bounds from previous bounds.
            else {
                bps = calcNextBounds(mx, bps, tour, x1);
            }
            long bounds = bps[mx.length];

            // The more parts to go the more tolerance we may concede
            if (tolerance > 0) {
                // Inflating the bound prunes more branches. For example, x2=10, x1=3 and
                // tolerance=0.01 give 1 + 6 * 0.01 / 10 = 1.006, and the factor grows with more
                // positions left.
                double overbound = 1.0 + (((x2 - x1 - 1) * tolerance) / x2);
                bounds = (long) (bounds * overbound);
            }

            // If the current (sub)path plus lower bounds of all unvisited nodes is better than mincost
            // it's worth trying and re-/permutating the remaining tour.
            for (int k = x1; k <= x2; k++) {
                long cc = cost + mx[tour[x1 - 1]][tour[k]];
                if (cc + bounds <= mincost) {
                    int c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                    // Swap, recurse, then swap back restores the order for the next k. The
                    // returned mincost carries any tighter bound forward.
                    mincost = permuteAndPrune(x1 + 1, x2, mx, tour, cc, bps, mintour, mincost, tolerance, trl);
                    c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                }
            }
        }
        return mincost;
    }

    /**
     * <p>Calculates minimal 'out' bounds for all unvisited vertices, the '<i>at least</i>' costs required to finish the tour.</p>
     * <p>Technical/packet details: The array index is the vertex id.<br/>
     * The lowest 54 bit are the minimal 'out costs' represented by (long)<br/>
     * The top 10 bit of the long are the minimum 'out vertex', also represented as (long).</p>
     * <p>The sum of all bounds is stored at <code>ret[mx.length]</code>.</p>
     * @param mx All <code>x</code> to all <code>x</code> costs.
     * @param tour The tour as vertice order.
     * @param offset At <code>tour[offset]</code> is where we are on tour.
     */
    private static long[] calcInitialBounds(long[][] mx, int[] tour, int offset) {
        // Slot mx.length holds the sum. Each vertex slot packs its cost in the low FINITY_BITS
        // bits and its cheapest target vertex above them, so vertex indices must fit the top bits.
        long[] bps = new long[mx.length + 1];
        long bounds = 0;
        for (int x = offset; x < tour.length - 1; x++) {
            int vx = tour[x];
            bounds += calcOneBound(mx, bps, tour, offset, vx);
        }
        bps[mx.length] = bounds;
        return bps;
    }

    private static long[] calcNextBounds(long[][] mx, long[] bps, int[] tour, int offset) {
        // A clone keeps the caller's packs unchanged for sibling branches after the recursion
        // returns.
        long[] bpsNew = bps.clone();

        int v0 = tour[offset - 1]; // as we've been there already we can calc new bounds
        long bps0 = bps[v0]; // get bounds pack
        long bnd0 = bps0 & TspUtils.FINITY;
        long oldBounds = bps[mx.length];
        // v0 is now visited, so its outgoing bound drops out of the sum.
        long newBounds = oldBounds - bnd0;

        for (int x = offset; x < tour.length - 1; x++) {
            int vx = tour[x];
            long bpsX = bps[vx]; // get (last) bounds pack
            int vmin = (int) (bpsX >>> TspUtils.FINITY_BITS); // get (last) out vertex
            // Only vertices whose cheapest target was v0 can change. The others keep a minimum
            // that is still reachable.
            if (vmin == v0) { // v0 no longer available for other x's, recalculate pack.
                long bndOld = bpsNew[vx] & TspUtils.FINITY; // strip vmin, leaving bnd
                long bndNew = calcOneBound(mx, bpsNew, tour, offset, vx);
                newBounds += bndNew - bndOld;   // advance new bounds value
            }
        }

        bpsNew[mx.length] = newBounds;
        return bpsNew;
    }

    private static long calcOneBound(long[][] mx, long[] bps, int[] tour, int offset, int v) {
        long minOut = TspUtils.INFINITY; // 54 bit for cost + 10 bit for vertex
        long minvOut = 0;
        for (int x = offset, x2 = tour.length - 1; x <= x2; x++) { // for all unvisited x's
            int vx = tour[x];
            if (v != vx) { // check not self
                long out = mx[v][vx];
                // On equal costs, the later vertex wins.
                if (out <= minOut) {
                    minOut = out;
                    minvOut = vx; // keep also best 'unvisited' v for all x
                }
            }
        }
        if (TspUtils.INFINITY == minOut) {
            // A vertex with no other candidate adds 0, which also keeps INFINITY out of the packed
            // cost bits.
            minOut = 0; // no other vertex found
        }
        bps[v] = (minvOut << TspUtils.FINITY_BITS) | (minOut); // Top 10 bit for vertex !
        return minOut;
    }
}
