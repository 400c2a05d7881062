package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayVertexRouter;
import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.TargetCostsAware;
import de.cm.osm2po.routing.VertexRouter;

import java.util.Arrays;
import java.util.Properties;

/**
 * Static entry points that build a cost matrix from graph vertices and order its rows into a tour.
 */
public class Tsp2po {

    // Prevent instantiation
    private Tsp2po() {
    }

    /**
     * The travelling salesman<b>'s</b> 'element'.
     */
    public static final class Matrix {
        /**
         * The cost matrix.
         */
        public final long[][] costs;
        /**
         * The path matrix.
         */
        public final int[][][] paths;

        public Matrix(long[][] costs, int[][][] paths) {
            this.costs = costs;
            this.paths = paths;
        }

        /**
         * Translates a tour (i.e. '0, 2, 1, 3, 0') to its corresponding paths.
         * @param tour The tour induced by <code>solve()</code>.
         * @return The paths between consecutive tour entries.
         */
        public final int[][] getTourPaths(int[] tour) {
            // A tour of k entries has k-1 legs. For example, '0, 2, 1, 3, 0' yields 4 paths.
            int n = tour.length - 1;
            int[][] paths = new int[n][];
            for (int i = 0; i < n; i++) {
                int sourceIdx = tour[i];
                int targetIdx = tour[i + 1];
                // The arrays are shared, not copied, so changing a returned path changes the
                // matrix.
                paths[i] = this.paths[sourceIdx][targetIdx];
            }
            return paths;
        }
    }

    /**
     * Creates a <code>Matrix</code> for travelling salesman's problem.
     * @param graph The originating graph.
     * @param vertexIds The vertice ids to create a travelling salesman 'element' from.
     * @param maxCost The maximum traversal costs.
     * @param log A log instance.
     * @param params Optional router parameters.
     * @param dbl2LongFactor Factor to convert the router's double costs to long costs.
     * @param <G> The graph type.
     * @return A matrix representing the travelling salesman's problem.
     * @throws Exception forwarded by osm2po.
     */
    public static <G extends AbstractGraph> Matrix createMatrix(G graph, int[] vertexIds, double maxCost, Log log, Properties params, double dbl2LongFactor) throws Exception {
        if (null == log) {
            log = new Log();
        }
        int n = vertexIds.length;

        // Check for 'differently' constrained input
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (vertexIds[i] == vertexIds[j]) {
                    throw new IllegalArgumentException("Intermediate Points must be differently");
                }
            }
        }

        boolean ovlMode = graph instanceof OverlayGraph;
        // One router serves every row. Each traverse replaces the previous results, so a row must
        // be read before the next traverse.
        AbstractRouter<?> router = ovlMode ? AbstractRouter.newRouter(OverlayVertexRouter.class, (OverlayGraph) graph, log)
                : AbstractRouter.newRouter(VertexRouter.class, (Graph) graph, log);
        // The copy is permuted for target lists; columns are still indexed by the caller's
        // original order in vertexIds.
        int[] cpVertexIds = Arrays.copyOf(vertexIds, n);

        long[][] matrixCosts = new long[n][n];
        int[][][] matrixPaths = new int[n][n][];

        // Iterate source vertice ids, traversing the graph, selecting a new 'to' for each node as a new 'source'.
        for (int y = 0; y < n; y++) {

            // Swap to start at 'y'.
            int swap = cpVertexIds[0];
            // Position y is only touched in step y, so the source is always vertexIds[y] and the
            // rest are exactly the other n-1 ids.
            cpVertexIds[0] = cpVertexIds[y];
            cpVertexIds[y] = swap;

            int sourceId = cpVertexIds[0];
            int[] targetIds = Arrays.copyOfRange(cpVertexIds, 1, n);

            log.progress("Populating Matrix Row [" + y + "] from SourceId " + sourceId);

            // Traverse the graph up to maxCost or until all target ids are found.
            router.traverse(sourceId, new RouterConstraints(maxCost, targetIds), new RouterParameters(params));

            // We may populate this row of the matrix from target results of the traversing.
            TargetCostsAware tca = (TargetCostsAware) router;
            for (int z = 0; z < n; z++) {

                // A kind of modulo
                int x = z + y;
                if (x >= n) {
                    x -= n;
                }

                // Don't traverse the graph from one point to itself.
                if (x == y) {
                    // The diagonal path stays null; only reachable and unreachable cells get
                    // arrays.
                    matrixCosts[y][x] = 0L;
                }

                // A target may be unreachable. Hopefully, in this case the route costs would be higher than any real route.
                else if (router.isVisited(vertexIds[x])) {
                    // Adding 0.5 before rounding rounds up: 123.4 gives 124, and an exact 123.0
                    // also gives 124. Every reachable off-diagonal cost is therefore at least 1.
                    matrixCosts[y][x] = StrictMath.round(dbl2LongFactor * tca.getTargetCost(vertexIds[x]) + 0.5);
                    matrixPaths[y][x] = router.makePath(vertexIds[x]);
                }

                // Define unreachable.
                else {
                    matrixCosts[y][x] = TspUtils.INFINITY;
                    // An empty path means getTourPaths returns an empty leg instead of null for
                    // unreachable pairs.
                    matrixPaths[y][x] = new int[0];
                    log.warn("TSP  Matrix [" + y + "][" + x + "] unreachable!");
                }
            }
        }

        return new Matrix(matrixCosts, matrixPaths);
    }

    /**
     * <p>Calculates a tour for a given travelling salesman's <code>Matrix</code>.</p>
     * @param mx The <code>Matrix</code>.
     * @param log A log instance.
     * @param asRing <code>True</code> to calculate a TSP ring tour; <code>False</code> to calculate a TSP path tour.
     * @param tolerance A tolerance for increased optimization.
     * @param tspChain Insert the techniques used to create a tour as string. No values given results in opportunitistic approaches.
     * @return The tour, or <code>null</code> if it costs more than the initial tour.
     */
    public static int[] solve(Matrix mx, Log log, boolean asRing, double tolerance, String tspChain) {
        int[] tour = TspUtils.createInitialTour(mx.costs, asRing);
        long initialCost = TspUtils.calcTourCosts(tour, mx.costs);

        // By now we found an initial tour. Calculate some alternatives.
        int tspN = tour.length - 2;

        TspResultLogger.EventListener tspLogger = (e, t, c, p) -> {
            String msg = Utils.stringCropMid(Arrays.toString(t), 40) + " " + e.symbol + " " + (c != 0 ? "[" + c + "] " : "") + p;
            log.log(msg, TspResultLogger.Event.IMPROVED == e ? Log.MESSAGE : Log.PROGRESS, null);
        };

        // As anything may result into a tour that is more expensive compared to the initial tour cost we _must_ check this before returning.
        if (tspChain != null) {
            log.info("TSP [" + tspN + "] Creating debug tour '" + tspChain + "'");

            // Letters apply left to right, each starting from the previous result. Unknown letters
            // are ignored.
            for (char c : tspChain.toCharArray()) {
                switch (c) {

                    // for Greedy tour creation
                    case 'G':
                        tour = TspUtils.createGreedyTour(mx.costs, tour);
                        break;

                    // for Star tour creation
                    case 'S':
                        tour = TspUtils.createStarTour(mx.costs, tour);
                        break;

                    // for TspA
                    case 'a':
                        tour = TspA.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                        break;

                    // for Insertion
                    case 'i':
                        tour = TspUtils.improveInsertion(mx.costs, tour);
                        break;

                    // for TspS
                    case 's':
                        tour = TspS.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                        break;

                    // for 2-opt
                    case 't':
                        tour = TspUtils.improveTwoOpt(mx.costs, tour);
                        break;

                    // for Simulated Annealing
                    case 'u':
                        tour = TspUtils.improveSimulatedAnnealing(mx.costs, tour);
                        break;

                    // for TspX
                    case 'x':
                        tour = TspX.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                        break;
                }
            }
            // An equal cost still returns the tour; only a strictly higher cost gives null.
            if (TspUtils.calcTourCosts(tour, mx.costs) > initialCost) {
                return null;
            }
            return tour;
        }

        //
        // Create an opportunistic tour
        //

        else {
            log.note("TSP [" + tspN + "] Creating initial tour");
            long improvedCost = initialCost;

            while (true) {
                // Both copies start from the same tour but apply the improvers in opposite order.
                // The cheaper result is kept.
                int[] tour2 = Arrays.copyOf(tour, tour.length);

                tour = TspUtils.improveInsertion(mx.costs, tour);
                tour = TspUtils.improveSimulatedAnnealing(mx.costs, tour);
                tour = TspUtils.improveTwoOpt(mx.costs, tour);

                long newCost = TspUtils.calcTourCosts(tour, mx.costs);

                tour2 = TspUtils.improveTwoOpt(mx.costs, tour2);
                tour2 = TspUtils.improveSimulatedAnnealing(mx.costs, tour2);
                tour2 = TspUtils.improveInsertion(mx.costs, tour2);

                long newCost2 = TspUtils.calcTourCosts(tour2, mx.costs);
                if (newCost2 < newCost) {
                    newCost = newCost2;
                    tour = tour2;
                }

                // The loop continues only while a round lowers the cost strictly.
                if (newCost >= improvedCost) {
                    break;
                }

                improvedCost = newCost;
            }

            // The permute-and-prune search runs only for sizes up to 40.
            if (tspN <= 40) {
                log.note("TSP [" + tspN + "] Tour: " + Arrays.toString(tour));
                log.note("TSP [" + tspN + "] Cost: " + improvedCost);

                log.note("TSP [" + tspN + "] Trying to improve tour (may take a while)");
                if (tolerance <= 0) {
                    int tol = tspN - 25;
                    if (tol > 0) {
                        // For example, size 40 gives 15 * 0.0025 = 0.0375. A size of 25 or less
                        // keeps the tolerance at 0.
                        tolerance = tol * 0.0025;
                        log.note("TSP [" + tspN + "] Tolerance set to " + Utils.DF4(tolerance));
                    }
                }
                tour = TspX.improvePermuteAndPrune(mx.costs, tour, tolerance, tspLogger).getAnyTour();
                long newCost = TspUtils.calcTourCosts(tour, mx.costs);
                if (newCost < improvedCost) {
                    log.note("TSP [" + tspN + "] Tour could be improved from " + improvedCost + " to " + newCost);
                    improvedCost = newCost;
                } else {
                    log.note("TSP [" + tspN + "] Tour could not be improved");
                }
                log.note("TSP [" + tspN + "] " + (tolerance <= 0 ? "Tour may be optimal" : "Tour is the best one found within a tolerance of " + Utils.DF4(tolerance)));
            }
            if (improvedCost > initialCost) {
                return null;
            }
            return tour;
        }
    }
}
