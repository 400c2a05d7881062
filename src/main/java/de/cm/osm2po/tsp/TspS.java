package de.cm.osm2po.tsp;

import java.util.Arrays;

/**
 * Permute &amp; prune
 */
public class TspS {

    /**
     * Class should not be instantiated.
     */
    private TspS() {
    }

    /*
     * API
     */

    /**
     * @return the logger holding the best tours found.
     */
    public static TspResultLogger createPermuteAndPruneTour(long[][] mx, TspResultLogger.EventListener eventListener) {

        // Tolerance 0 keeps the pruning bound exact.
        int[] initialTour = TspUtils.createGreedyRingTour(mx);

        return improvePermuteAndPrune(mx, initialTour, 0, eventListener);
    }

    /**
     * @return the logger holding the best tours found.
     */
    public static TspResultLogger improvePermuteAndPrune(long[][] mx, int[] initialTour, double tolerance, TspResultLogger.EventListener eventListener) {

        return improvePermuteAndPrune(mx, initialTour, 0L, tolerance, eventListener);
    }

    /**
     * @return the logger holding the best tours found.
     */
    public static TspResultLogger improvePermuteAndPrune(long[][] mx, int[] initialTour, long minCost, double tolerance, TspResultLogger.EventListener eventListener) {

        // A non-positive minCost means none was given, so the initial tour's own cost becomes the
        // first upper bound.
        if (minCost <= 0) {
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }
        // The search swaps entries in place, so it works on copies and leaves the caller's array
        // as given.
        int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length);

        long[][] bps = calcInOutMins12(mx);
        // Bounds holds the two cheapest outgoing edges per vertex, which is twice the estimate, so
        // the logger gets the halved value.
        long bounds = calcInitialBounds(bps);

        TspResultLogger tspResultLogger = new TspResultLogger(eventListener);

        tspResultLogger.onStart(minTour, minCost, bounds / 2);

        // Positions 0 and length-1 stay fixed and only 1..length-2 are permuted, starting from
        // cost 0.
        permuteAndPrune(1, tour.length -2, mx, tour, 0, bps, bounds, minTour, minCost, tolerance, tspResultLogger);

        tspResultLogger.onStop();

        return tspResultLogger;
    }

    /*
     * Berechner
     */

    /**
     * Recursive method for tour permutations.
     * Considers the cheapest outgoing edges for each node of the "not yet chained vertices"
     * refered as 'bounds'.
     *
     * @param x1 Current position/column in the tour to be permuted
     * @param x2 Last position/column in the tour to be permuted
     * @param mx Distance matrix of nodes in the tour
     * @param tour Current permutation of the tour
     * @param bps Best of all (cheapest) incoming and outgoing edges
     * @param bounds Sum of the two cheapest outgoing edges per not yet chained node (twice the estimate)
     * @param mintour Best/Minimal tour permutation so far
     * @param mincost Lowest tour cost so far
     * @param trl Logging
     * @return mincost - lowest tour cost so far
     */
    private static long permuteAndPrune(int x1, int x2, long[][] mx, int[] tour, long cost, long[][] bps, long bounds, int[] mintour, long mincost, double tolerance, TspResultLogger trl) {

        trl.onPermutation(tour);

        /*
         * A.) Just log some progress
         */
        if (2 == x1) {
            // Fires once for each candidate placed at position 1.
            trl.onTopLevelProgress(tour);
        }

        /*
         * B.) We hit the tour's end and append it to
         * the last tour, then returns.
         */
        if (x1 == x2) {

            // Append last two edges
            cost += mx[tour[x1   -1]][tour[x1]];
            cost += mx[tour[x1]  ][tour[x1+1]];

            // An equal cost is accepted so that tied tours are reported as alternatives.
            if (cost <= mincost) {

                mincost = cost;
                System.arraycopy(tour,  0, mintour,  0, tour.length);

                trl.onAlternativeOrBetterTour(tour, cost);

                // Find more improvements ...
                int[] randomTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                long randomCost = TspUtils.calcTourCosts(randomTour, mx);
                // A cheaper heuristic tour becomes the best tour and lowers mincost, which tightens
                // pruning for the rest of the search.
                if (randomCost < mincost) {
                    mincost = randomCost;
                    System.arraycopy(randomTour, 0, mintour, 0, randomTour.length);
                    trl.onAlternativeOrBetterTour(randomTour, randomCost);
                    trl.onUpperBoundsReduced(randomTour, randomCost);
                }
            }

        } else {

            /*
             * Heuristic, Optimization:
             *
             * Continuing is useless if the last legs of the
             * current partial tour are not optimal already.
             */
            if (TspUtils.isLast5TourOptimal(mx, tour, x1-1) ) {

            /*
             * C.) Permutates all vertices between - or including position {x1, x2}
             */

                int v0 = tour[x1-1];

                // Find min costs for edge
                long bps0 =  bps[x1 == 1 ? MINOUT2 : MINOUT1][v0];

                for (int k = x1; k <= x2; ++k) {

                    int vk = tour[k];
                    // Every vertex holds two shares in bounds, and each chained edge removes one
                    // share from each end: the cheapest from v0 and the second cheapest from vk.
                    // At position 1 the fixed start gives up its second share instead.
                    long _cost  = cost  + mx[v0][vk];

                    // Reduce bounds incrementally for each vertex to be chained, starting
                    // with an inner vertex or <code>x1</code>.
                    long _bounds    = bounds - (bps0 + bps[MINOUT2][vk]);

                    // Tuning: inflate bounds by the tolerance to prune more aggressively
                    if (tolerance > 0) {
                        // The factor shrinks with depth: x2=10, x1=1 and tolerance 0.1 give 1 +
                        // 8*0.1/10 = 1.08, and at x1 = x2-1 it is 1. The inflated value is passed
                        // down, so the factors compound, and a larger tolerance prunes more but
                        // can miss the optimum.
                        double overbound = 1 + (((x2-x1)-1) * tolerance) / x2;
                        _bounds = (long) ((_bounds) * overbound);
                    }

                    // Lucky shot or yield progress?
                    if ( (_cost + (_bounds >>> 1)) <= mincost) {

                        // Level up

                        // Swap
                        int c = tour[k];
                        // Reached only while the cost so far plus half the remaining bounds stays
                        // within mincost; the swap moves tour[k] to position x1.
                        tour [k] = tour [x1];
                        tour [x1] = c;

                        // Returning mincost lets a cheaper tour found deeper prune the remaining
                        // siblings.
                        mincost = permuteAndPrune(x1+1, x2, mx,  tour, _cost, bps, _bounds, mintour,  mincost, tolerance, trl);

                        // Revert swap
                        c = tour [k];
                        // Restoring the order keeps later values of k indexing the same
                        // arrangement.
                        tour [k] = tour [x1];
                        tour [x1] = c;
                    }
                }
            }
        }
        return mincost;
    }

    private static long calcInitialBounds(long[][] bps) {
        long bounds = 0;
        // Sums the two cheapest outgoing edges of every vertex, including the fixed ends; out
        // edges 3, 4 and 9 add 7.
        for (int i=0; i < bps[0].length; ++i) {
            bounds += (bps[MINOUT1][i] + bps[MINOUT2][i]);
        }
        return bounds;
    }

    /**
     * Here we are calculating <b>for each vertex 2 in- and 2 out-paths</b>.
     */
    private static final int MINOUT1 = 0;
    private static final int MINOUT2 = 1;
    private static final int MININ1  = 2;
    private static final int MININ2  = 3;

    private static long[][] calcInOutMins12(long[][] mx) {

        long minIn1;
        long minIn2;
        long minOut1;
        long minOut2;

        long[][] bps = new long[4][mx.length];

        for (int i=0; i < mx.length; ++i) {

            // 2^54 stands for no edge yet, and with fewer than three vertices the second minimums
            // keep it.
            minOut1 = TspUtils.INFINITY;
            minOut2 = TspUtils.INFINITY;
            minIn1  = TspUtils.INFINITY;
            minIn2  = TspUtils.INFINITY;

            // The diagonal is skipped so a vertex's cost to itself never counts.
            for (int j=0; j < mx.length; ++j) if (j != i) {
                long out = mx[i][j];
                // Using <= lets a tie fill both slots, so outgoing costs 5, 5 and 7 give minOut1 =
                // minOut2 = 5.
                if (out <= minOut1) {
                    minOut2 = minOut1;
                    minOut1 = out;
                } else if (out < minOut2) {
                    minOut2 = out;
                }
                long in = mx[j][i];
                if (in <= minIn1) {
                    minIn2 = minIn1;
                    minIn1 = in;
                } else if (in < minIn2) {
                    minIn2 = in;
                }
            }

            bps[MINOUT1][i] = minOut1;
            bps[MINOUT2][i] = minOut2;
            bps[MININ1][i] = minIn1;
            bps[MININ2][i] = minIn2;
        }
        return bps;
    }
}
