/*
 * Runs an A* search over edges rather than vertices, mixing edges of an underlying Graph with
 * overlay edges whose indices start at firstVirtualEdgeIdx and virtual vertices whose ids start at
 * firstVirtualVertexId. traverse sets the cost mode, the target coordinates and fresh arrays,
 * expands the source, and then traverseInternal repeatedly pops the cheapest edge from a binary
 * heap and expands that edge's target vertex. Graph edges that have a ramp overlay edge are queued
 * under the ramp's index and cost instead. The ses array records the predecessor of every reached
 * edge, and makePath, isVisited and getVisited read it, so they give results only after traverse.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;

/**
 * A-Star shortest/fastest path search on an OverlayGraph.
 */
public class OverlayEdgeRouter extends AbstractRouter<OverlayGraph> implements VisitedVerticesAware {

    private static final int PQ_INITIAL_CAPACITY = 100000;

    /**
     * Parallel heap arrays: pqIdxs holds an edge or overlay-edge index, pqCostsR its accumulated
     * real cost and pqCostsH the heap key; slot 0 is unused.
     */
    private int[] pqIdxs;
    private double[] pqCostsR, pqCostsH;
    private int pqSize, pqCapacity;
    /**
     * Set by pqRemove to the index and real cost of the entry just popped.
     */
    private int pqrEdgeIdx;
    private double pqrCostsR;
    private int targetEdgeIdx; // index in ses
    /**
     * An entry of 0 means the edge is not reached yet; edges leaving the source get
     * firstVirtualEdgeIdx - 1, the sentinel at which makePath stops.
     */
    private int[] ses; // shortest path edges

    private int firstVirtualVertexId;
    private int firstVirtualEdgeIdx;

    private float targetLat, targetLon;
    private float[] lats, lons;
    private float[] edgeCosts;

    public OverlayEdgeRouter(OverlayGraph graph, Log log) {
        super(graph, log);
        this.firstVirtualEdgeIdx = graph.getFirstVirtualEdgeIdx();
        this.firstVirtualVertexId = graph.getFirstVirtualVertexId();
    }

    private boolean findShortestPath;
    private double heuristicFactor = 0;
    private boolean ignoreRestrictions;
    private boolean ignoreOneWays;

    @Override
    public boolean traverse(int sourceId, RouterConstraints c, RouterParameters p) {
        // The order below matters: initParams picks edgeCosts and heuristicFactor, initAstar loads
        // coordinates, and initPqAndSes resets the heap and ses before any expansion uses them.
        if (null == c) {
            c = new RouterConstraints();
        }
        if (c.targetIds.length > 1) {
            throw new IllegalArgumentException("OneToMany-Routing with more than One Target not supported");
        }
        initParams(p);
        initAstar(c.targetIds[0]);
        initPqAndSes();
        // Ids below firstVirtualVertexId are real graph vertices and are expanded from the graph;
        // any other id is a virtual vertex expanded through its overlay edges.
        if (sourceId < firstVirtualVertexId) {
            expandStartVertex(sourceId, firstVirtualEdgeIdx - 1, c.maxCost);
        } else {
            expandVirtualVertex(sourceId, firstVirtualEdgeIdx - 1, 0, c.maxCost);
        }
        targetEdgeIdx = traverseInternal(c.targetIds[0], c.maxCost);
        return (targetEdgeIdx >= 0);
    }

    private void initParams(RouterParameters p) {
        if (null == p) {
            p = new RouterParameters();
        }
        findShortestPath = p.isFindShortestPath();
        ignoreRestrictions = p.isIgnoreRestrictions();
        ignoreOneWays = p.isIgnoreOneWays();
        heuristicFactor = p.getHeuristicFactor();
        if (findShortestPath) {
            edgeCosts = graph.getGraph().getEdgeCostsKm();
        } else {
            edgeCosts = graph.getGraph().getEdgeCostsH();
            heuristicFactor /= 110f;  // ~H
        }
    }

    private void initAstar(int targetId) {
        Graph graph = this.graph.getGraph();
        if (!graph.isSupported(1)) { // 1 = LatLon support
            throw new IllegalStateException("Graph does not support LatLon");
        }
        this.lats = graph.getLats();
        this.lons = graph.getLons();

        // A real target takes its coordinates from the graph arrays, and a virtual target takes
        // them from its overlay node.
        if (targetId < firstVirtualVertexId) {
            targetLat = lats[targetId];
            targetLon = lons[targetId];
        } else {
            OverlayNode nd = this.graph.getOverlayNode(targetId);
            targetLat = nd.getLat();
            targetLon = nd.getLon();
        }

    }

    private void initPqAndSes() {
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqIdxs = new int[pqCapacity];
        pqCostsR = new double[pqCapacity]; // costs real
        pqCostsH = new double[pqCapacity]; // costs heuristic; = realCosts + crow-flight-distance
        // ses is indexed by both graph and overlay edge indices, so it spans up to the last
        // virtual edge index.
        ses = new int[this.graph.getLastVirtualEdgeIdx() + 1]; // TODO: verschiedene Implementierungen?
    }

    private void expandStartVertex(int vertexId, int fromEdgeIdx, double maxCost) {
        Graph g = this.graph.getGraph();
        int[] gEdgeIds = g.getEdgeIds();
        int[] gEdgeTargetIds = g.getEdgeTargetIds();
        int[] outgoingEdgeIdxs = g.findOutgoingEdges(vertexId);
        for (int i = 0; i < outgoingEdgeIdxs.length; i++) {

            int edgeIdx = outgoingEdgeIdxs[i];
            // The queue entry defaults to the graph edge itself; a ramp overlay edge replaces it
            // with the ramp's own index, target and cost.
            int pqIdx = edgeIdx;
            int targetId = gEdgeTargetIds[edgeIdx];
            double costsR = edgeCosts[edgeIdx];

            OverlayEdge s = this.graph.getEdgeRamp(edgeIdx);
            if (s != null) {
                pqIdx = s.getIdx();
                targetId = s.getTargetId();
                costsR = findShortestPath ? s.getKm() : s.getH();
            }
            boolean isWrongWay = Graph.isWrongWay(gEdgeIds[edgeIdx]);
            if (!isWrongWay || ignoreOneWays) {
                double costsH = costsR + calcVertexCost(targetId);
                // Only edges cheaper than maxCost are queued. Unlike the other expansions, there
                // is no ses check here.
                if (costsR < maxCost) {
                    pqInsert(pqIdx, costsR, costsH);
                    ses[pqIdx] = fromEdgeIdx;
                }
            }
        }
    }

    private void expandVirtualVertex(int virtualVertexId, int fromEdgeIdx, double fromCost, double maxCost) {
        Graph g = this.graph.getGraph();
        OverlayEdge fromOverlayEdge = this.graph.getOverlayEdge(fromEdgeIdx);
        // uturnId is the vertex the incoming overlay edge came from; outgoing edges leading
        // straight back to it are skipped. If no overlay edge is found for fromEdgeIdx, uturnId is
        // 0.
        int uturnId = fromOverlayEdge != null ? fromOverlayEdge.getSourceId() : 0;

        OverlayEdge[] outgoingOverlayEdges = this.graph.getOutgoingOverlayEdges(virtualVertexId);
        for (int i = 0; i < outgoingOverlayEdges.length; i++) {
            OverlayEdge s = outgoingOverlayEdges[i];
            if (ses[s.getIdx()] == 0 && s.getTargetId() != uturnId) {

                boolean mayTurn = true;
                if (!ignoreOneWays) {
                    // An edge id whose top bit is set and whose lowest bit is clear blocks the
                    // edge unless one-ways are ignored.
                    mayTurn = (g.getEdgeIds()[s.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE;
                }
                if (mayTurn) {
                    // Costs accumulate: the cost of reaching the popped edge plus this overlay
                    // edge's km or h.
                    double costsR = fromCost + (findShortestPath ? s.getKm() : s.getH());
                    double costsH = costsR + calcVertexCost(s.getTargetId());
                    if (costsR < maxCost) {
                        pqInsert(s.getIdx(), costsR, costsH);
                        ses[s.getIdx()] = fromEdgeIdx;
                    }
                }
            }
        }
    }

    private int traverseInternal(int toTargetId, double maxCost) {
        Graph g = this.graph.getGraph();
        int[] gEntries = g.getEdgeEntries();
        int[] gSourceIds = g.getEdgeSourceIds();
        int[] gTargetIds = g.getEdgeTargetIds();
        int[] gEdgeIds = g.getEdgeIds();
        byte[] gNoTurnBits = g.getEdgeNoTurnBits();
        while (pqSize > 0) {

            // Pops the entry with the smallest real-plus-heuristic key into pqrEdgeIdx and
            // pqrCostsR.
            pqRemove();
            int fromEdgeIdx = pqrEdgeIdx;
            int fromTargetId = 0, fromSourceId = 0;

            // ermittle die targetId der edge die als letztes besucht wurde
            if (fromEdgeIdx < firstVirtualEdgeIdx) {
                fromTargetId = gTargetIds[fromEdgeIdx];
                fromSourceId = gSourceIds[fromEdgeIdx];
            } else {
                OverlayEdge s = this.graph.getOverlayEdge(fromEdgeIdx);
                fromTargetId = s.getTargetId();
                fromSourceId = s.getSourceId();
            }

            // The goal test happens on pop, not on insert, so the returned edge is the cheapest
            // queued one ending at the target.
            if (toTargetId == fromTargetId) {
                return fromEdgeIdx;
            }

            // From a virtual vertex only overlay edges are followed, so graph-edge expansion is
            // skipped.
            int sourceId = fromTargetId;
            if (sourceId >= firstVirtualVertexId) {
                expandVirtualVertex(sourceId, fromEdgeIdx, pqrCostsR, maxCost);
                continue;
            }

            // Graph edges are grouped by source vertex; gEntries gives the first outgoing edge,
            // and the do-while below walks the following indices while the source stays the same.
            int toEdgeIdx = gEntries[sourceId];
            int noTurnBits = 0;
            int mask = 1;

            if (fromEdgeIdx < firstVirtualEdgeIdx) {
                // Turn restrictions belong to the popped edge; for an overlay edge, the bits of
                // its underlying graph edge are used.
                noTurnBits = gNoTurnBits[pqrEdgeIdx];
            } else {
                OverlayEdge s = this.graph.getOverlayEdge(pqrEdgeIdx);
                noTurnBits = gNoTurnBits[s.getEdgeIdx()];
            }

            do {
                OverlayEdge s = this.graph.getEdgeRamp(toEdgeIdx);
                // Skips a candidate when either the graph edge or its ramp has already been
                // reached.
                if (ses[toEdgeIdx] == 0 && (null == s || ses[s.getIdx()] == 0)) {

                    int pqIdx = toEdgeIdx;
                    double costsR = edgeCosts[toEdgeIdx];

                    if (s != null) {
                        fromTargetId = s.getTargetId();
                        costsR = findShortestPath ? s.getKm() : s.getH();
                        pqIdx = s.getIdx();
                    } else {
                        fromTargetId = gTargetIds[toEdgeIdx];
                    }

                    // fromTargetId now holds the candidate's target. An edge leading back to the
                    // popped edge's source is skipped; for example, after popping 4→9, the
                    // candidate 9→4 is not queued.
                    if (fromSourceId != fromTargetId) {
                        boolean mayTurn = true;
                        if (noTurnBits != 0 && !ignoreRestrictions) {
                            // Bit k of noTurnBits forbids the k-th outgoing edge of this vertex;
                            // e.g. bits 0b10 block only the second.
                            mayTurn &= (noTurnBits & mask) == 0;
                        }
                        if ((gEdgeIds[toEdgeIdx] & 0x80000001) == Integer.MIN_VALUE) {
                            mayTurn &= ignoreOneWays;
                        }
                        if (mayTurn) {
                            // Adds the popped edge's real cost so that costsR is the total from
                            // the source.
                            costsR += pqrCostsR;
                            double costsH = costsR + calcVertexCost(fromTargetId);
                            if (costsR < maxCost) {
                                pqInsert(pqIdx, costsR, costsH);
                                ses[pqIdx] = fromEdgeIdx;
                            }
                        }
                    }
                }
                // The mask advances in step with the edge index, so bit k always tests the k-th
                // outgoing edge.
                ++toEdgeIdx;
                mask <<= 1;
            } while (sourceId == gSourceIds[toEdgeIdx]);
        }
        // The queue ran empty without reaching the target, or every path hit maxCost.
        return -1;
    }

    @Override
    public boolean isVisited(int targetId) {
        // Only the single edge found by the last traverse counts, and the check is whether it ends
        // at targetId.
        if (targetEdgeIdx < 0) {
            return false;
        } else if (targetEdgeIdx < firstVirtualEdgeIdx) {
            return (graph.getGraph().getEdgeTargetIds()[targetEdgeIdx] == targetId);
        } else {
            OverlayEdge s = graph.getOverlayEdge(targetEdgeIdx);
            return (s.getTargetId() == targetId);
        }
    }

    @Override
    public int[] makePath(int targetId) {
        if (!isVisited(targetId)) {
            return null;
        }

        int edgeIdx = targetEdgeIdx;
        final int INITIAL_CAPACITY = 1000;
        int[] pathIdxs = new int[INITIAL_CAPACITY];
        int n = 0;

        // Follows predecessors back to the sentinel. For example, with ses[7] = 3 and ses[3] =
        // firstVirtualEdgeIdx - 1, the walk collects [7, 3].
        while (edgeIdx != firstVirtualEdgeIdx - 1) {
            if (pathIdxs.length == n) {
                pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
            }
            pathIdxs[n++] = edgeIdx;
            edgeIdx = ses[edgeIdx];
        }
        pathIdxs = Arrays.copyOf(pathIdxs, n);
        // Reverses in place so the path runs from source to target, for example turning [7, 3]
        // into [3, 7].
        for (int i = 0, j = pathIdxs.length - 1; i < j; i++, j--) {
            int z = pathIdxs[i];
            pathIdxs[i] = pathIdxs[j];
            pathIdxs[j] = z;
        }
        return pathIdxs;
    }

    @Override
    public final int[] getVisited() {
        int[] edgeTargetIds = graph.getGraph().getEdgeTargetIds();
        // Scans graph edge indices except the last slot, starting with room for half of them and
        // growing by 1.5x + 1, for example from 4 to 7 slots.
        int len = edgeTargetIds.length - 1;
        int[] buffer = new int[len / 2];

        // TODO: get rid of buffer and enlarge strategy
        int n = 0;
        for (int edgeIdx = 0; edgeIdx < len; ++edgeIdx) {
            // Any edge that was reached has a nonzero predecessor, including the start sentinel
            // value.
            if (ses[edgeIdx] > 0) {
                if (buffer.length <= n) {
                    buffer = Arrays.copyOf(buffer, (int)(buffer.length * 1.5) + 1);
                }
                buffer[n++] = edgeTargetIds[edgeIdx];
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * Heuristic estimate is the coarse Euclidean distance from the vertex to the target times
     * heuristicFactor; a factor of 0 gives 0, which turns the search into plain Dijkstra.
     */
    protected double calcVertexCost(int targetId) {
        double h = 0;
        if (heuristicFactor != 0) {
            float lat, lon;
            if (targetId < firstVirtualVertexId) {
                lat = lats[targetId];
                lon = lons[targetId];
            } else {
                OverlayNode nd = graph.getOverlayNode(targetId);
                lat = nd.getLat();
                lon = nd.getLon();
            }
            if (heuristicFactor != 0) {
                h = GeoUtils.calcDistanceEuklidCoarse(lat, lon, targetLat, targetLon);
                h *= heuristicFactor;
            }
        }
        return h;
    }

    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY; // TODO: Increase progressive
        pqIdxs = Arrays.copyOf(pqIdxs, pqCapacity);
        pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
        pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    // Queue-internal-Idx starts at 1
    private void pqInsert(int edgeIdx, double costsR, double costsH) {
        // pqPos equals the new size, because slot 0 is unused. Growth happens once pqSize reaches
        // capacity, so pqPos is always a valid index: at capacity 100000, size 100000 triggers
        // growth to 200000 before writing.
        int pqPos = ++pqSize;
        if (pqSize >= pqCapacity) {
            pqGrow();
        }
        pqIdxs[pqPos] = edgeIdx;
        pqCostsR[pqPos] = costsR;
        pqCostsH[pqPos] = costsH;
        pqUpheap(pqPos);
    }

    private void pqRemove() {
        // Requires pqSize > 0; the caller's loop ensures this.
        pqrEdgeIdx = pqIdxs[1];
        pqrCostsR = pqCostsR[1];

        // Moves the last entry to the root, shrinks the heap, then sinks that entry to restore
        // heap order.
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    private void pqSwap(int pos1, int pos2) { // heap/priority-queue
        int idx1 = pqIdxs[pos1];
        double costsR1 = pqCostsR[pos1];
        double costsH1 = pqCostsH[pos1];

        int idx2 = pqIdxs[pos2];
        double costsR2 = pqCostsR[pos2];
        double costsH2 = pqCostsH[pos2];

        pqIdxs[pos1] = idx2;
        pqCostsR[pos1] = costsR2;
        pqCostsH[pos1] = costsH2;
        pqIdxs[pos2] = idx1;
        pqCostsR[pos2] = costsR1;
        pqCostsH[pos2] = costsH1;
    }

    private void pqUpheap(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
            // Stops only when the parent's key is strictly smaller, so an entry with an equal key
            // moves above its parent.
            if (pqCostsH[parentPos] < pqCostsH[pos]) {
                break;
            }
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheap(int pos) {
        // Each step swaps with the smaller child until the entry's key is strictly below both
        // children or it reaches a leaf.
        for (int childPos = pos << 1; childPos <= pqSize; childPos = pos << 1) {

            int childRightPos = childPos + 1;
            if (childRightPos <= pqSize && pqCostsH[childRightPos] < pqCostsH[childPos]) {
                childPos = childRightPos;
            }
            if (pqCostsH[pos] < pqCostsH[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;
        }
    }

}
