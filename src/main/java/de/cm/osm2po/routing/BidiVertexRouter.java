/*
 * Finds a point-to-point path by running two Dijkstra searches on a graph with reverse-edge
 * support, one forward from the source over outgoing edges and one backward from the target over
 * incoming edges. Each side keeps its own binary heap over parallel index/cost arrays plus a
 * per-vertex state array that holds either a heap slot or the settling edge. traverse must run
 * first: it resets all state, alternates the cheaper side until the frontiers can no longer beat
 * the best meeting edge, and records that edge. makePath, isVisited and getVisited then read the
 * state left by the last traverse. Turn restrictions, one-way bits and a per-edge cost hook filter
 * which edges are expanded and which meetings are accepted.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;

/**
 * A fast BidiVertexRouter. Intended for PointToPoint-Routing only.
 */
public class BidiVertexRouter extends AbstractRouter<Graph> implements VisitedVerticesAware {

    /**
     * Sign bit of a vertex state. A state with it set means settled, with the low 31 bits holding
     * the settling edge index; 0 means not yet reached; any other positive value is the vertex's
     * heap slot.
     */
    private static final int   FLAG_SETTLED        = Integer.MIN_VALUE;
    /**
     * Both the starting heap size and the amount each heap grows by when it fills.
     */
    private static final int   PQ_INITIAL_CAPACITY = 10_000;

    /**
     * Heaps are 1-based: slot 0 is never used and live entries occupy slots 1..size.
     */
    private int      fwdPqSize;
    private int      revPqSize;
    private int      fwdPqCapacity;
    private int      revPqCapacity;
    private int[]    fwdPqEdgeIdxs;
    private int[]    revPqEdgeIdxs;
    private double[] fwdPqCost;
    private double[] revPqCost;
    /**
     * The entry last removed from each heap. Its cost is that side's frontier cost, and its edge
     * supplies the no-turn bits for the expansion that follows.
     */
    private int      fwdPqrEdgeIdx;
    private int      revPqrEdgeIdx;
    private double   fwdPqrCost;
    private double   revPqrCost;

    /**
     * One state per vertex, encoded as described at FLAG_SETTLED.
     */
    private int[] fwdWgbs;
    private int[] revWgbs;
    /**
     * The cost of each settled vertex, from the source going forward and to the target in reverse.
     */
    private double[] fwdCosts;
    private double[] revCosts;

    /**
     * Cached graph arrays. The outgoing edges of vertex v sit contiguously from edgeEntries[v].
     * The incoming edges of v are listed in edgeIdxsR, starting at edgeEntriesR[v].
     */
    private int[] edgeSourceIds;
    private int[] edgeTargetIds;
    private int[] edgeIds;
    private int[] edgeEntries;
    private int[] edgeIdxsR;
    private int[] edgeEntriesR;

    /**
     * Per-edge turn bitmasks, read against outgoing edge order in the forward search and incoming
     * edge order in the reverse one.
     */
    private byte[]  edgeNoTurnBits;
    private byte[]  edgeNoTurnBitsR;
    /**
     * Chosen per traversal by initParams, so one router can alternate between distance and time
     * queries.
     */
    private float[] edgeCosts;

    private boolean ignoreOneWays;
    private boolean findShortestPath;
    private boolean ignoreRestrictions;

    /**
     * The cheapest meeting so far: an edge from a forward settled vertex to a reverse settled one.
     */
    private int    junctionEdgeIdx;
    private double junctionCost;
    /**
     * The only target a traverse accepts. isVisited and makePath compare against it.
     */
    private int    singleTargetId;


    /**
     * The super constructor calls init() before these arrays are assigned, so an init() override
     * here would still see them as null.
     */
    public BidiVertexRouter(Graph graph, Log log) {
        super(graph, log);
        // 8: reverse-routing support
        if (! graph.isSupported(8)) {
            throw new IllegalStateException("Graph does not support Reverse-Routing");
        }

        edgeIds             = graph.getEdgeIds();
        edgeEntries         = graph.getEdgeEntries();
        edgeSourceIds       = graph.getEdgeSourceIds();
        edgeTargetIds       = graph.getEdgeTargetIds();
        edgeNoTurnBits      = graph.getEdgeNoTurnBits();
        edgeEntriesR        = graph.getEdgeEntriesR();
        edgeIdxsR           = graph.getEdgeIdxsR();
        edgeNoTurnBitsR     = graph.getEdgeNoTurnBitsR();
    }


    /**
     * A null params falls back to defaults. The km cost array is used for shortest paths,
     * otherwise the H array.
     */
    private void initParams(RouterParameters params) {
        if (null == params) {
            params = new RouterParameters();
        }
        findShortestPath    = params.isFindShortestPath();
        ignoreRestrictions  = params.isIgnoreRestrictions();
        ignoreOneWays       = params.isIgnoreOneWays();

        if (findShortestPath) {
            edgeCosts       = graph.getEdgeCostsKm();
        } else {
            edgeCosts       = graph.getEdgeCostsH();
        }
    }


    /**
     * Allocates fresh heaps and state arrays on every traverse, so nothing carries over between
     * searches. getVisited and makePath always see the most recent one.
     */
    private void initPqAndWgb() {
        // One entry per vertex, including the null vertex 0.
        int nVertices = edgeEntries.length;

        fwdPqSize       = 0;
        fwdPqCapacity   = PQ_INITIAL_CAPACITY;
        fwdPqEdgeIdxs   = new int[fwdPqCapacity];
        fwdPqCost       = new double[fwdPqCapacity];
        fwdPqrEdgeIdx   = 0;
        fwdPqrCost      = 0d;

        fwdWgbs         = new int[nVertices];   // null vertex enabled
        fwdWgbs[0]      = FLAG_SETTLED;         // set null vertex SETTLED
        fwdCosts        = new double[nVertices];

        revPqSize       = 0;
        revPqCapacity   = PQ_INITIAL_CAPACITY;
        revPqEdgeIdxs   = new int[revPqCapacity];
        revPqCost       = new double[revPqCapacity];
        revPqrEdgeIdx   = 0;
        revPqrCost      = 0d;

        revWgbs         = new int[nVertices];   // null vertex enabled
        revWgbs[0]      = FLAG_SETTLED;         // set null vertex SETTLED
        revCosts        = new double[nVertices];

        junctionEdgeIdx = 0;
        // Starts at the largest double so the first acceptable meeting always wins.
        junctionCost    = Double.MAX_VALUE;
    }


    @Override
    public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {

        // Only a single target is supported. More than one is rejected before any state is
        // touched.
        if (constraints.targetIds.length > 1) {
            throw new IllegalArgumentException("OneToMany-Routing with more than One Target not supported");
        }

        singleTargetId = constraints.targetIds[0];
        initParams(params);
        initPqAndWgb();

        junctionEdgeIdx = traverseInternal(sourceId, singleTargetId, constraints.maxCost);
        // Edge 0 is never a real meeting point, so a result of 0 means no path.
        return junctionEdgeIdx > 0;
    }


    @Override
    public boolean isVisited(int targetId) {
        // True only for the single target of a successful traverse. Any other vertex reports false
        // even if it was settled; getVisited lists those.
        return junctionEdgeIdx > 0 && singleTargetId == targetId;
    }


    @Override
    public int[] makePath(int targetId) {
        if (!isVisited(targetId)) {
            return null;
        }
        // The forward part runs from source to the junction edge and the reverse part from it to
        // target. Appended in that order around the junction edge, they form the whole path.
        int[] fwdPath = makePath(edgeSourceIds[junctionEdgeIdx], false);
        int[] revPath = makePath(edgeTargetIds[junctionEdgeIdx], true);
        int[] path = new int[fwdPath.length + 1 + revPath.length];
        System.arraycopy(fwdPath, 0, path, 0, fwdPath.length);
        path[fwdPath.length] = junctionEdgeIdx;
        System.arraycopy(revPath, 0, path, fwdPath.length + 1, revPath.length);
        return path;
    }


    private int traverseInternal(int sourceId, int targetId, double maxCost) {

        // Both endpoints are settled with edge index 0, which stops makePath there. Their costs
        // remain 0 from initPqAndWgb.
        fwdWgbs[sourceId] = FLAG_SETTLED;
        revWgbs[targetId] = FLAG_SETTLED;

        expandFwd(sourceId);
        expandRev(targetId);

        // Searching stops once the two frontier costs together reach the cheapest meeting, or once
        // both exceed maxCost: a later meeting costs at least the frontier cost of the side that
        // finds it. The cheaper side is expanded each round, so the searches grow evenly.
        while (! (maxCost < Math.min(fwdPqrCost, revPqrCost)) && fwdPqrCost + revPqrCost < junctionCost) {

            // Ties go to the forward side. If the chosen side's heap is empty, the whole search
            // ends, even when the other heap still has entries.
            if (fwdPqrCost <= revPqrCost) {

                if (0 == fwdPqSize) { break; }
                pqRemoveFwd();

                // A forward-removed edge settles its target. The flagged edge index overwrites the
                // heap slot, which is safe because the entry has already left the heap.
                int settledTargetId = edgeTargetIds[fwdPqrEdgeIdx];
                fwdWgbs[settledTargetId] = fwdPqrEdgeIdx | FLAG_SETTLED;
                fwdCosts[settledTargetId] = fwdPqrCost;
                expandFwd(settledTargetId);
            } else {

                if (0 == revPqSize) { break; }
                pqRemoveRev();

                // A reverse-removed edge settles its source vertex, which lies one step further
                // from the target.
                int settledSourceId = edgeSourceIds[revPqrEdgeIdx];
                revWgbs[settledSourceId] = revPqrEdgeIdx | FLAG_SETTLED;
                revCosts[settledSourceId] = revPqrCost;
                expandRev(settledSourceId);
            }
        }
        // Returns 0 when no meeting was found, or when the best meeting costs more than maxCost.
        return junctionCost > maxCost ? 0 : junctionEdgeIdx;
    }


    /**
     * Walks every outgoing edge of sourceId, whose first edge is at edgeEntries[sourceId], while
     * the edge source still matches. The do-while expands the first edge before any check. The int
     * result is always 0.
     */
    private int expandFwd(int sourceId) {
        // The edge that settled sourceId, which is 0 at the source itself. Its no-turn bit i
        // forbids the i-th outgoing edge here.
        int  fromEdgeIdx = fwdPqrEdgeIdx;
        int  noTurnBits  = edgeNoTurnBits[fromEdgeIdx];
        int  noTurnBit   = 1;

        int   edgeIdx    = edgeEntries[sourceId];
        do {
            int targetId = edgeTargetIds[edgeIdx];

            // Targets already settled forward are final and are skipped.
            if (0 == (FLAG_SETTLED & fwdWgbs[targetId])) {
                boolean mayTurn = true;

                if ((0 != noTurnBits)  && (! ignoreRestrictions)) {
                    mayTurn &= (noTurnBits & noTurnBit) == 0;
                }
                if (! ignoreOneWays) {
                    // Unless ignoreOneWays is set, an edge is skipped when its id has the top bit
                    // set and the lowest bit clear. For example, 0x80000002 masks to MIN_VALUE and
                    // is blocked, while 0x80000003 passes.
                    mayTurn &= (edgeIds[edgeIdx] & 0b10000000_00000000_00000000_00000001) != Integer.MIN_VALUE;
                }
                if (mayTurn) {
                    double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, fwdPqrCost, false);
                    // A negative cost from calcEdgeCost drops the edge entirely.
                    if (cost >= 0d) {
                        pqInsertOrUpdateFwd(edgeIdx, fwdPqrCost + cost, targetId);
                        // Every admissible edge is also tested as a meeting edge, because its
                        // target may already be settled by the reverse search.
                        meet(edgeIdx, cost);
                    }
                }
            }
            edgeIdx++;
            noTurnBit <<= 1;
        } while (sourceId == edgeSourceIds[edgeIdx]);

        return 0;
    }


    /**
     * Mirror of expandFwd over incoming edges, taken from edgeIdxsR starting at
     * edgeEntriesR[targetId] while the edge target still matches. No-turn bits come from the
     * reverse array, and the result is always 0.
     */
    private int expandRev(int targetId) {
        int  fromEdgeIdx = revPqrEdgeIdx;
        int  noTurnBits  = edgeNoTurnBitsR[fromEdgeIdx];
        int  noTurnBit   = 1;

        int  edgeIdxIdx  = edgeEntriesR[targetId];
        int  edgeIdx     = edgeIdxsR[edgeIdxIdx];
        do {
            int sourceId = edgeSourceIds[edgeIdx];

            if (0 == (FLAG_SETTLED & revWgbs[sourceId])) {
                boolean mayTurn = true;

                if ((0 != noTurnBits) && (! ignoreRestrictions)) {
                    mayTurn &= (noTurnBits & noTurnBit) == 0;
                }
                if (! ignoreOneWays) {
                    mayTurn &= (edgeIds[edgeIdx] & 0b10000000_00000000_00000000_00000001) != Integer.MIN_VALUE;
                }
                if (mayTurn) {
                    double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, revPqrCost, true);
                    if (cost >= 0d) {
                        pqInsertOrUpdateRev(edgeIdx, revPqrCost + cost, sourceId);
                        meet(edgeIdx, cost);
                    }
                }
            }
            // Advances through the incoming-edge list, not through edge indices directly.
            edgeIdx = edgeIdxsR[++edgeIdxIdx];
            noTurnBit <<= 1;
        } while (targetId == edgeTargetIds[edgeIdx]);

        return 0;
    }


    /**
     * Keeps the edge as the junction if it leads from a forward settled vertex to a reverse settled
     * one, its route is the cheapest so far and both its turns are allowed, neither being a U-turn.
     */
    private void meet(int edgeIdx, double edgeCost) {
        // For example, fwdCosts 5 + edge 2 + revCosts 3 gives 10, which is kept only if it is
        // below junctionCost.
        int sourceId = edgeSourceIds[edgeIdx];
        int targetId = edgeTargetIds[edgeIdx];
        double cost  = fwdCosts[sourceId] + edgeCost + revCosts[targetId];
        // A non-negative state means not yet settled on that side, so its cost entry is not final
        // yet.
        if (fwdWgbs[sourceId] >= 0 || revWgbs[targetId] >= 0 || cost >= junctionCost) {
            return;
        }
        // The edges that reached the two settled ends, 0 at the source or the target
        int fwdEdgeIdx = fwdWgbs[sourceId] & 0x7fffffff;
        int revEdgeIdx = revWgbs[targetId] & 0x7fffffff;
        if (mayTurn(fwdEdgeIdx, edgeIdx) && mayTurn(edgeIdx, revEdgeIdx)
                && targetId != edgeSourceIds[fwdEdgeIdx] && sourceId != edgeTargetIds[revEdgeIdx]) {
            junctionEdgeIdx = edgeIdx;
            junctionCost    = cost;
        }
    }


    /**
     * Bit i of an edge's no-turn bits forbids the i-th outgoing edge at its target. Edge index 0
     * stands for the source or the target, where no turn is made.
     */
    private boolean mayTurn(int fromEdgeIdx, int toEdgeIdx) {
        // Position of toEdgeIdx among its source's outgoing edges. With edgeEntries[v] = 40 and
        // toEdgeIdx = 43, the bit is 1 << 3 = 8.
        int noTurnBit = 1 << (toEdgeIdx - edgeEntries[edgeSourceIds[toEdgeIdx]]);
        return ignoreRestrictions || 0 == fromEdgeIdx || 0 == toEdgeIdx
                || (edgeNoTurnBits[fromEdgeIdx] & noTurnBit) == 0;
    }


    /**
     * Initial size of, and growth step for, each half-path buffer.
     */
    private final static int INITIAL_CAPACITY = 1_000;

    /**
     * Follows settling edges from junctionId back to edge index 0. Forward it steps to each edge's
     * source, reaching the source vertex. Reverse it steps to each edge's target, reaching the
     * target vertex. Every vertex on the walk is settled, because meet only accepts settled ends
     * and each settling edge starts at an already settled vertex.
     */
    private final int[] makePath(int junctionId, boolean reverse) {

        int[] edgeVertexIds = reverse ? edgeTargetIds : edgeSourceIds;
        int[] wgbs          = reverse ? revWgbs : fwdWgbs;

        int[] pathIds = new int[INITIAL_CAPACITY];
        int n = 0; // pathIds' read/write pointer

        while (true) {

            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }

            int edgeIdx = wgbs[junctionId] & 0x7fffffff;
            if (edgeIdx == 0) {

                // Trims the buffer to the n edges actually collected.
                pathIds = Arrays.copyOf(pathIds, n);

                // reverse the resulting array
                // if we looked for target-1st in the vertex-array
                if (! reverse) {
                    int j = n - 1;
                    for (int i = 0; i < j; i++, j--) {
                        int z = pathIds[i];
                        pathIds[i] = pathIds[j];
                        pathIds[j] = z;
                    }
                }
                return pathIds;
            }
            // Moves to the other end of the settling edge, one step nearer the endpoint.
            junctionId  = edgeVertexIds[edgeIdx];
            pathIds[n++] = edgeIdx;
        }
    }


    @Override
    public final int[] getVisited() {
        // Forward settled vertices come first, then reverse ones. A vertex settled by both
        // searches appears twice.
        int[] fwdVisited = getVisited(false);
        int[] revVisited = getVisited(true);
        int[] visited = new int[fwdVisited.length + revVisited.length];
        System.arraycopy(fwdVisited, 0, visited, 0, fwdVisited.length);
        System.arraycopy(revVisited, 0, visited, fwdVisited.length, revVisited.length);
        return visited;
    }


    /**
     * Collects every vertex from 1 upward whose state is negative, meaning it carries
     * FLAG_SETTLED. Vertex 0 is skipped.
     */
    private final int[] getVisited(boolean reverse) {

        int[] wgbs = reverse ? revWgbs : fwdWgbs;

        int len = wgbs.length;
        int[] buffer = new int[len /2]; // Estimate
        int n = 0;
        for (int vertexId = 1; vertexId < len; vertexId++) {
            int edgeIdx = wgbs[vertexId];
            if (edgeIdx < 0) {
                // Grows once vertexId exceeds the buffer length. Since n < vertexId, the buffer
                // always has room for the next write.
                if (buffer.length < vertexId) {
                    buffer = Arrays.copyOf(buffer, (int)(buffer.length * 1.5) + 1);
                }
                buffer[n++] = vertexId;
            }
        }

        return Arrays.copyOf(buffer, n);
    }


    /**
     * Returns the stored cost of the edge for the current mode. The other arguments are unused
     * here, but an override receives them, and a negative result excludes the edge.
     */
    protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx, double costToHere, boolean reverse) {
        return edgeCosts[edgeIdx];
    }


    /**
     * Adds PQ_INITIAL_CAPACITY slots to both parallel arrays so that they stay the same length.
     */
    private void pqGrowFwd() {
        fwdPqCapacity += PQ_INITIAL_CAPACITY;
        fwdPqEdgeIdxs  = Arrays.copyOf(fwdPqEdgeIdxs, fwdPqCapacity);
        fwdPqCost      = Arrays.copyOf(fwdPqCost, fwdPqCapacity);
        log.debug("Forward priority queue capacity increased to " + fwdPqCapacity);
    }


    /**
     * Inserts a new entry or lowers an existing one, keyed by the target vertex. Callers only pass
     * unsettled targets, so the state is 0 or a heap slot.
     */
    private void pqInsertOrUpdateFwd(int edgeIdx, double cost, int targetId) {
        int pqPos = fwdWgbs[targetId];

        if (0 == pqPos) {
            pqPos = ++fwdPqSize;
            // Grows at size >= capacity because slot size is written and slot 0 is unused. For
            // example, capacity 10000 and size 10000 grow to 20000 before the write.
            if (fwdPqSize >= fwdPqCapacity) {
                pqGrowFwd();
            }
            fwdPqEdgeIdxs[pqPos] = edgeIdx;
            fwdPqCost[pqPos]     = cost;
            fwdWgbs[targetId]    = pqPos;
        } else if (! (fwdPqCost[pqPos] > cost)) {
            return;
        } else {
            fwdPqEdgeIdxs[pqPos] = edgeIdx;
            fwdPqCost[pqPos]     = cost;
        }
        // A cost can only fall here, so moving upward alone restores heap order.
        pqUpheapFwd(pqPos);
    }


    /**
     * Pops the cheapest entry into the pqr fields. Moving the last entry to the root and sifting
     * it down keeps the heap complete.
     */
    private void pqRemoveFwd() {
        fwdPqrEdgeIdx = fwdPqEdgeIdxs[1];
        fwdPqrCost    = fwdPqCost[1];
        pqSwapFwd(1, fwdPqSize);
        fwdPqSize--;
        pqDownheapFwd(1);
    }


    /**
     * Exchanges two heap slots and rewrites both target vertices' states, so each vertex's stored
     * slot stays correct.
     */
    private void pqSwapFwd(int pos1, int pos2) {
        int edgeIdx1 = fwdPqEdgeIdxs[pos1];
        int edgeIdx2 = fwdPqEdgeIdxs[pos2];
        double cost1 = fwdPqCost[pos1];
        double cost2 = fwdPqCost[pos2];

        fwdPqEdgeIdxs[pos1] = edgeIdx2;
        fwdPqCost[pos1]     = cost2;
        fwdPqEdgeIdxs[pos2] = edgeIdx1;
        fwdPqCost[pos2]     = cost1;

        int targetId1       = edgeTargetIds[edgeIdx1];
        int targetId2       = edgeTargetIds[edgeIdx2];
        fwdWgbs[targetId1]  = pos2;
        fwdWgbs[targetId2]  = pos1;
    }


    /**
     * Parent of slot p is p >> 1; slot 5, for example, compares with slot 2. Equal costs still
     * swap, and the loop stops only when the parent is strictly cheaper.
     */
    private void pqUpheapFwd(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
            if (fwdPqCost[parentPos] < fwdPqCost[pos]) {
                break;
            }
            pqSwapFwd(pos, parentPos);
            pos = parentPos;
        }
    }


    /**
     * Children of slot p are 2p and 2p + 1. The cheaper child is swapped in until the current
     * entry is strictly cheaper than it.
     */
    private void pqDownheapFwd(int pos) {
        int childPos = pos << 1;
        while (childPos <= fwdPqSize) {
            int childRightPos = childPos + 1;
            if (childRightPos <= fwdPqSize && fwdPqCost[childRightPos] < fwdPqCost[childPos]) {
                childPos = childRightPos;
            }
            if (fwdPqCost[pos] < fwdPqCost[childPos]) {
                break;
            }
            pqSwapFwd(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }


    /**
     * Reverse counterpart of pqGrowFwd.
     */
    private void pqGrowRev() {
        revPqCapacity += PQ_INITIAL_CAPACITY;
        revPqEdgeIdxs  = Arrays.copyOf(revPqEdgeIdxs, revPqCapacity);
        revPqCost      = Arrays.copyOf(revPqCost, revPqCapacity);
        log.debug("Reverse priority queue capacity increased to " + revPqCapacity);
    }


    /**
     * Same as pqInsertOrUpdateFwd, but keyed by the edge's source vertex in the reverse states.
     */
    private void pqInsertOrUpdateRev(int edgeIdx, double cost, int sourceId) {
        int pqPos = revWgbs[sourceId];

        if (0 == pqPos) {
            pqPos = ++revPqSize;
            if (revPqSize >= revPqCapacity) {
                pqGrowRev();
            }
            revPqEdgeIdxs[pqPos] = edgeIdx;
            revPqCost[pqPos]     = cost;
            revWgbs[sourceId]    = pqPos;
        } else if (! (revPqCost[pqPos] > cost)) {
            return;
        } else {
            revPqEdgeIdxs[pqPos] = edgeIdx;
            revPqCost[pqPos]     = cost;
        }
        pqUpheapRev(pqPos);
    }


    /**
     * Reverse counterpart of pqRemoveFwd.
     */
    private void pqRemoveRev() {
        revPqrEdgeIdx = revPqEdgeIdxs[1];
        revPqrCost    = revPqCost[1];
        pqSwapRev(1, revPqSize);
        revPqSize--;
        pqDownheapRev(1);
    }


    /**
     * Reverse counterpart of pqSwapFwd, updating the states of the edges' source vertices.
     */
    private void pqSwapRev(int pos1, int pos2) {
        int edgeIdx1 = revPqEdgeIdxs[pos1];
        int edgeIdx2 = revPqEdgeIdxs[pos2];
        double cost1 = revPqCost[pos1];
        double cost2 = revPqCost[pos2];

        revPqEdgeIdxs[pos1] = edgeIdx2;
        revPqCost[pos1]     = cost2;
        revPqEdgeIdxs[pos2] = edgeIdx1;
        revPqCost[pos2]     = cost1;

        int sourceId1       = edgeSourceIds[edgeIdx1];
        int sourceId2       = edgeSourceIds[edgeIdx2];
        revWgbs[sourceId1]  = pos2;
        revWgbs[sourceId2]  = pos1;
    }


    /**
     * Same upward sift as pqUpheapFwd, over the reverse heap.
     */
    private void pqUpheapRev(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
            if (revPqCost[parentPos] < revPqCost[pos]) {
                break;
            }
            pqSwapRev(pos, parentPos);
            pos = parentPos;
        }
    }


    /**
     * Same downward sift as pqDownheapFwd, over the reverse heap.
     */
    private void pqDownheapRev(int pos) {
        int childPos = pos << 1;
        while (childPos <= revPqSize) {
            int childRightPos = childPos + 1;
            if (childRightPos <= revPqSize && revPqCost[childRightPos] < revPqCost[childPos]) {
                childPos = childRightPos;
            }
            if (revPqCost[pos] < revPqCost[childPos]) {
                break;
            }
            pqSwapRev(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }

}
