package de.cm.osm2po.tsp;

import java.util.Arrays;

/**
 * Heuristic for the symmetric TSP with a pruned permutation search, using a ring tour
 * and a cost matrix as input only.
 * <p>
 *  Permute-And-Prune heuristic: all permutations of the inner tour vertices are explored,
 *  branches whose partial cost plus a lower bound for the remaining edges exceed the best
 *  cost found so far are skipped.
 * </p>
 */
public class TspX {

    private TspX() {
    }

    /**
     * Creates a greedy ring tour and improves it via permutation and prune.
     *
     * @param mx Input matrix for symmetric TSP
     * @param eventListener Optional listener for intermediate results and monitoring
     * @return Result with best tour found. Best tour still can be far from the optimum.
     */
    public static TspResultLogger createPermuteAndPruneTour(long[][] mx, TspResultLogger.EventListener eventListener) {
        int[] initialTour = TspUtils.createGreedyRingTour(mx);
        return improvePermuteAndPrune(mx, initialTour, 0.0, eventListener);
    }

    /**
     * Use permutation and prune to improve the given tour.
     * Expensive method with great load potential!
     *
     * @param mx Input matrix for symmetric TSP
     * @param initialTour Pre-computed initial tour to start the improvement process with. E.g. via 'TspUtils.createGreedyRingTour(mx)'.
     * @param tolerance A relative tolerance value to accept a permutation as valid, starting with 0.0
     * @param eventListener Optional listener for intermediate results and monitoring
     * @return Result with best tour found. Best tour still can be far from the optimum.
     */
    public static TspResultLogger improvePermuteAndPrune(long[][] mx, int[] initialTour, double tolerance,
                                                         TspResultLogger.EventListener eventListener) {
        return improvePermuteAndPrune(mx, initialTour, 0L, tolerance, eventListener);
    }

    /**
     * Use permutation and prune to improve the given tour.
     * Expensive method with great load potential!
     *
     * @param mx Input matrix for symmetric TSP
     * @param initialTour Pre-computed initial tour to start the improvement process with. E.g. via 'TspUtils.createGreedyRingTour(mx)'.
     * @param minCost Pre-computed cost for initial tour. Pass a value &lt;= 0 if unknown, it will be computed then.
     * @param tolerance A relative tolerance value to accept a permutation as valid, starting with 0.0
     * @param eventListener Optional listener for intermediate results and monitoring
     * @return Result with best tour found. Best tour still can be far from the optimum.
     */
    public static TspResultLogger improvePermuteAndPrune(long[][] mx, int[] initialTour, long minCost,
                                             double tolerance, TspResultLogger.EventListener eventListener) {
        /*
            Explore possibilities and skip dead end branches by comparing partial sums of the current best tour
            and heuristic bounds of remaining tour edges.
        */
        if (minCost <= 0) {
            // A genuine zero-cost tour is also recomputed here, which yields the same value.
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }

        int[] tour    = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length);

        long[] bounds = calcInitialBounds(mx, tour);

        TspResultLogger res = new TspResultLogger(eventListener);
        // Halved because every edge is counted from both ends, giving a lower bound for the whole
        // tour.
        res.onStart(minTour, minCost, bounds[mx.length<<1] / 2);

        // Positions 0 and length-1 stay fixed; only the inner positions are permuted, starting
        // from zero cost.
        permuteAndPrune(1, tour.length - 2, mx, tour, 0L,
                bounds, minTour, minCost, tolerance, res);

        res.onStop();
        return res;
    }

    private static long permuteAndPrune(final int from, final int to,
                             final long[][] mx,
                             final int[] tour,
                             long cost,
                             final long[] bounds,
                             final int[] minTour,
                             long minCost, final double tolerance, final TspResultLogger res) {
        res.onPermutation(tour);

        // from == 2 means position 1 has just been fixed, one step of the outermost loop.
        if (2 == from) res.onTopLevelProgress(tour);

        if (from == to) {
            // final permutation of current ring tour candidate
            cost += mx[tour[from - 1]][tour[from]];
            // to + 1 is the last index, so this adds the edge closing the ring.
            cost += mx[tour[from]][tour[from + 1]];

            if (cost <= minCost) {
                minCost = cost;
                // A copy is needed because tour is permuted further in place after this.
                System.arraycopy(tour, 0, minTour, 0, tour.length);
                res.onAlternativeOrBetterTour(tour, cost);

                // A cheaper improved tour becomes the best tour and lowers minCost for pruning.
                int[] randomTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                final long randomCost = TspUtils.calcTourCosts(randomTour, mx);
                if (randomCost < minCost) {
                    minCost = randomCost;
                    System.arraycopy(randomTour, 0, minTour, 0, randomTour.length);
                    res.onAlternativeOrBetterTour(randomTour, randomCost);
                    res.onUpperBoundsReduced(randomTour, randomCost);
                }
            }
        } else if (TspUtils.isLast5TourOptimal(mx, tour, from - 1)) {
            // Get bounds for remaining vertices
            long newBounds = calcNextBounds(mx, bounds, tour, from);
            newBounds >>= 1;    // every edge has been counted from both of its ends

            // tolerance added to bounds increases the chance to explore further permutations.
            if (tolerance > 0) {
                // Example: tolerance 0.1, from 1, to 10 gives 1 + 0.1 * 8 / 10 = 1.08; at from 9
                // the factor is exactly 1. A larger bound makes the check below fail sooner, so
                // branches are cut earlier.
                double overbound = 1+ tolerance * (to - from - 1) / (to);
                // The compound assignment narrows the double product back to long, truncating any
                // fraction.
                newBounds *= overbound;
            }

            for (int k = from; k <= to; k++) {
                final long newCost = cost + mx[tour[from - 1]][tour[k]];
                // A partial cost plus half the remaining bound above minCost is cut; equality
                // passes, so equal-cost alternatives still reach a leaf.
                if (newCost + newBounds <= minCost) {
                    // swap from, k
                    int tmp = tour[k];
                    tour[k] = tour[from];
                    tour[from] = tmp;

                    // goto next smaller permutation dimension
                    minCost = permuteAndPrune(from + 1, to, mx, tour, newCost,  bounds, minTour, minCost, tolerance, res);

                    // swap from, k again to reset
                    tmp = tour[k];
                    // Restoring the swap keeps tour[from..to] the same set for the next k, so the
                    // bounds computed once before the loop stay valid.
                    tour[k] = tour[from];
                    tour[from] = tmp;
                }
            }

            // Pops exactly the frame pushed by calcNextBounds above, so stack depth always matches
            // recursion depth.
            resetPreviousBounds(mx.length, bounds);
        }

        // minCost is returned because the caller's copy would otherwise miss improvements found
        // deeper.
        return minCost;
    }

    private static long[] calcInitialBounds(long[][] mx, int[] tour) {
        // lower bounds used as a heuristic: for every vertex the two cheapest edges
        // to other vertices of the tour are summed up.
        // Whether these edges form a valid path or not doesn't matter for this heuristic.

        long[] bounds = new long[mx.length * 10];
        long total = 0L;

        // layout:
        // bounds[v],       v <  N       bound of vertex v
        // bounds[v + N],   v <  N       nearest vertices v1, v2 (ints packed into a long)
        // bounds[2N]                    total bound
        // bounds[2N + 1]                index of the stack top
        // above                         stack of saved bounds

        for (int x = 0; x < tour.length - 1; x++) {
            // Sentinel for no edge yet; two or a doubled one still fit in a long without overflow.
            long minOut1 = TspUtils.INFINITY;
            long minOut2 = TspUtils.INFINITY;
            long minvOut1 = -1;
            long minvOut2 = -1;
            int vx = tour[x];

            // Index 0 is skipped here; the last index closes the ring and is scanned instead.
            for (int y = 1; y < tour.length; y++) {
                int vy = tour[y];
                if (vx == vy) continue;

                long out = mx[vx][vy];

                // Using <= lets a tie push the earlier minimum into the second slot, so two
                // equally cheap edges are both counted.
                if (out <= minOut1) {
                    minOut2 = minOut1; minvOut2 = minvOut1; minOut1 = out; minvOut1 = vy;

                } else if (out < minOut2) {
                    minOut2 = out; minvOut2 = vy;
                }
            }

            long bound = minOut1 + minOut2;
            total += bound;
            // The start vertex stores twice its second-cheapest edge, while the total still adds
            // its full two-edge sum.
            bounds[vx] = x == 0 ? minOut2 << 1 : (bound);
            long minv = minvOut2 << 32;
            minv |= minvOut1;
            bounds[vx + mx.length] = minv;
        }

        int boundsIdx = mx.length << 1;
        bounds[boundsIdx] = total;
        int stackTop = boundsIdx + 1;
        bounds[stackTop] = stackTop;

        return bounds;
    }

    private static long calcOneBound(long[][] mx, long[] bounds, int[] tour, int from, final int v) {
        // lower bound of vertex v via its cheapest edge to the remaining vertices, counted twice
        long minOut = TspUtils.INFINITY;
        long minvOut = -1;
        long[] mxv = mx[v];
        for (int x = from; x < tour.length; x++) {
            int vx = tour[x];
            if (v == vx) continue;

            long out = mxv[vx];

            if (out <= minOut) {
                minOut = out;
                minvOut = vx;
            }
        }

        // Doubling keeps one-edge bounds on the same scale as the two-edge sums, since the total
        // is halved before use.
        minOut <<= 1;
        bounds[v] = minOut;
        long minv = minvOut << 32;
        minv = minv | minvOut;
        bounds[v + mx.length] = minv;
        return minOut;
    }

    private static long calcNextBounds(long[][] mx, long[] bounds, int[] tour, int from) {
        int boundsIdx = mx.length << 1;
        int stackTop = (int) bounds[boundsIdx + 1];
        int vPrev = tour[from - 1];
        long bndPrev = bounds[vPrev];
        long oldBounds = bounds[boundsIdx];
        long newBounds = oldBounds - bndPrev;

        // save prev states of manipulated bounds on stack
        stackTop++;
        // Frame layout: old total, then per changed vertex (minv, bound, vx), then the count;
        // resetPreviousBounds pops it in reverse order.
        bounds[stackTop] = oldBounds;
        long stackCounter = 0;
        for (int x = from; x < tour.length - 1; x++) {
            int vx = tour[x];

            // does the bound of vx use the previous vertex?
            long v12 = bounds[vx + mx.length];
            int v1 = (int)v12;
            int v2 = (int)(v12 >>> 32);

            // Only vertices whose cheapest edges reached vPrev can lose them now that vPrev is
            // fixed; all other bounds still point into the remaining vertices.
            if (v1 == vPrev || v2 == vPrev) {
                // yes, store prev values
                long oldBoundsVx = bounds[vx];
                stackTop++;
                bounds[stackTop] = v12;
                stackTop++;
                bounds[stackTop] = oldBoundsVx;
                stackTop++;
                bounds[stackTop] = vx;
                stackCounter += 1;

                long bndNew = calcOneBound(mx, bounds, tour, from, vx);
                newBounds +=  bndNew - oldBoundsVx;
            }
        }

        // record how many tour-bounds have been manipulated
        stackTop++;
        bounds[stackTop] = stackCounter;
        bounds[boundsIdx + 1] = stackTop;

        // make new bound valid
        bounds[boundsIdx] = newBounds;
        return newBounds;
    }

    private static boolean resetPreviousBounds(int mxLength, long[] bounds) {
        int boundsIdx = mxLength << 1;
        int stackTop = (int) bounds[boundsIdx + 1];
        if (stackTop == boundsIdx + 1) return false;  // stack is empty

        int count = (int) bounds[stackTop--];   // read counter
        for (int i = 0; i < count; i++) {   // read vx, saved bound of vx, saved minv of vx
            int vx = (int) bounds[stackTop--];
            long savedBound = bounds[stackTop--];
            long savedMinv = bounds[stackTop--];
            bounds[vx] = savedBound;
            bounds[vx + mxLength] = savedMinv;
        }

        long oldBounds = bounds[stackTop--];
        bounds[boundsIdx] = oldBounds;
        bounds[boundsIdx + 1] = stackTop;
        return true;
    }

}
