package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.IntTHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-request overlay over a static {@link Graph}: virtual vertices inside edges and the overlay
 * edges between them. The wrapped Graph is never changed.
 * <p>
 * Virtual vertex ids start at the static vertex count, overlay edge idxs at the static edge
 * slot count, so the idx before the first overlay edge is the static sentinel slot. A static edge
 * that holds virtual vertices is replaced by a ramp from its source to the first of them; the
 * other pieces leave the virtual vertices. Every piece keeps the idx of the static edge it runs
 * along, in that edge's direction, for the one-way and turn checks of the routers.
 */
public class OverlayGraph extends AbstractGraph {

    private static final OverlayEdge[] NO_EDGES = new OverlayEdge[0];

    private final Graph graph;
    private final int firstVirtualVertexId;
    private final int firstVirtualEdgeIdx;

    private final List<OverlayNode> nodes = new ArrayList<OverlayNode>();
    private final List<OverlayEdge[]> outgoing = new ArrayList<OverlayEdge[]>();
    private final List<OverlayEdge> edges = new ArrayList<OverlayEdge>();
    private final IntTHashMap<OverlayEdge> ramps = new IntTHashMap<OverlayEdge>();
    /**
     * Virtual vertices per static edge (the lower idx of each edge pair), sorted by position.
     */
    private final IntTHashMap<List<OverlayNode>> chains = new IntTHashMap<List<OverlayNode>>();

    public OverlayGraph(Graph graph) {
        this.graph = graph;
        // Virtual vertex ids begin right after the static ones and are never reused within this
        // overlay.
        this.firstVirtualVertexId = graph.getEdgeEntries().length;
        this.firstVirtualEdgeIdx = graph.getEdgeIds().length;
    }

    public Graph getGraph() {
        return graph;
    }

    public int getFirstVirtualVertexId() {
        return firstVirtualVertexId;
    }

    public int getLastVirtualVertexId() {
        // With no nodes this is first - 1, an empty range.
        return firstVirtualVertexId + nodes.size() - 1;
    }

    public int getFirstVirtualEdgeIdx() {
        return firstVirtualEdgeIdx;
    }

    public int getLastVirtualEdgeIdx() {
        return firstVirtualEdgeIdx + edges.size() - 1;
    }

    /**
     * Adds a snapped node. A node on a vertex is returned as it is; a node at the place of one
     * inserted before answers that one.
     *
     * @return the node in this overlay, its id set
     */
    public OverlayNode insertNode(OverlayNode node) {
        if (node.isOnVertex()) {
            return node;
        }
        int reverseIdx = graph.findReverseEdge(node.getEdgeIdx());
        // Both directions of an edge pair share the chain of the lower idx. For example, a node on
        // edge 7 at 0.3 whose reverse is 6 becomes edge 6 at 0.7.
        if (reverseIdx != 0 && reverseIdx < node.getEdgeIdx()) {
            node.flip(reverseIdx);
        }
        int edgeIdx = node.getEdgeIdx();
        List<OverlayNode> chain = chains.get(edgeIdx);
        if (null == chain) {
            chain = new ArrayList<OverlayNode>();
            chains.put(edgeIdx, chain);
        }
        int i = 0;
        for (; i < chain.size(); i++) {
            double p = chain.get(i).getPos();
            // A second snap to the same fraction (within 1e-9) reuses the earlier vertex, so no
            // zero-length pieces arise.
            if (Math.abs(p - node.getPos()) < 1e-9) {
                return chain.get(i);
            }
            // i is the insertion index that keeps the chain sorted by pos.
            if (p > node.getPos()) break;
        }
        // The id must be set before split, which reads the ids of the chain nodes.
        node.setId(firstVirtualVertexId + nodes.size());
        nodes.add(node);
        // Placeholder slot, filled by split below.
        outgoing.add(NO_EDGES);
        chain.add(i, node);
        split(edgeIdx, chain);
        return node;
    }

    /**
     * (Re)builds the pieces of static edge e (s-&gt;t) and its reverse edge along its chain
     * s, v1 .. vn, t. Pieces of an earlier split stay in the idx space but are no longer linked.
     */
    private void split(int e, List<OverlayNode> chain) {
        int n = chain.size();
        int reverseIdx = graph.findReverseEdge(e);
        // The ends are wrapped as on-vertex nodes, so createPiece takes their points from the edge
        // geometry.
        OverlayNode s = new OverlayNode(graph.getEdgeSourceIds()[e]);
        OverlayNode t = new OverlayNode(graph.getEdgeTargetIds()[e]);
        OverlayEdge[] fwd = new OverlayEdge[n + 1];
        OverlayEdge[] bwd = new OverlayEdge[n + 1];
        for (int i = 0; i <= n; i++) {
            OverlayNode a = i == 0 ? s : chain.get(i - 1);
            OverlayNode b = i == n ? t : chain.get(i);
            double pa = i == 0 ? 0 : a.getPos();
            double pb = i == n ? 1 : b.getPos();
            fwd[i] = add(OverlayNode.createPiece(graph, e, a, pa, b, pb));
            if (reverseIdx != 0) {
                // Reverse pieces run b to a with mirrored positions. A forward piece 0.25..0.6
                // becomes 0.4..0.75 on the reverse edge.
                bwd[i] = add(OverlayNode.createPiece(graph, reverseIdx, b, 1 - pb, a, 1 - pa));
            }
        }
        // The forward ramp leaves s. The reverse ramp is the last backward piece, leaving t toward
        // vn.
        ramps.put(e, fwd[0]);
        if (reverseIdx != 0) {
            ramps.put(reverseIdx, bwd[n]);
        }
        // Vertex vi gets the forward piece to the next node and the backward piece to the previous
        // one. With n = 2, v1 gets v1->v2 and v1->s.
        for (int i = 1; i <= n; i++) {
            int k = chain.get(i - 1).getId() - firstVirtualVertexId;
            outgoing.set(k, reverseIdx == 0 ? new OverlayEdge[]{fwd[i]} : new OverlayEdge[]{fwd[i], bwd[i - 1]});
        }
    }

    private OverlayEdge add(OverlayEdge edge) {
        // Idxs are handed out in insertion order, so k = idx - firstVirtualEdgeIdx indexes edges.
        edge.setIdx(firstVirtualEdgeIdx + edges.size());
        edges.add(edge);
        return edge;
    }

    public OverlayNode getOverlayNode(int vertexId) {
        return nodes.get(vertexId - firstVirtualVertexId);
    }

    /**
     * @return the overlay edge of that idx, null for a static idx
     */
    public OverlayEdge getOverlayEdge(int edgeIdx) {
        int k = edgeIdx - firstVirtualEdgeIdx;
        // A static idx gives a negative k and falls through to null.
        if (k < 0 || k >= edges.size()) {
            return null;
        }
        return edges.get(k);
    }

    /**
     * @return the overlay edge that replaces static edge edgeIdx, null if the edge is untouched
     */
    public OverlayEdge getEdgeRamp(int edgeIdx) {
        // This skips the map look-up while no edge has been split.
        if (0 == ramps.getSize()) {
            return null;
        }
        return ramps.get(edgeIdx);
    }

    public OverlayEdge[] getOutgoingOverlayEdges(int vertexId) {
        int k = vertexId - firstVirtualVertexId;
        if (k < 0 || k >= outgoing.size()) {
            return NO_EDGES;
        }
        return outgoing.get(k);
    }

    /**
     * Overlay edges other than ramps that leave a static vertex. This overlay builds none.
     */
    public OverlayEdge[] getOutgoingVirtualEdges(int vertexId) {
        return NO_EDGES;
    }

    public OverlayEdge[] translatePath(int[] path) {
        OverlayEdge[] route = new OverlayEdge[path.length];
        for (int i = 0; i < path.length; i++) {
            OverlayEdge oe = getOverlayEdge(path[i]);
            // Static idxs on the path are passed with their full costs; pieces keep their shares.
            route[i] = null == oe ? toOverlayEdge(graph, path[i]) : oe;
        }
        return route;
    }

    /**
     * @return the static edges as overlay edges, with their full costs and geometry
     */
    public static OverlayEdge[] translatePath(Graph graph, int[] edgeIdxs) {
        OverlayEdge[] route = new OverlayEdge[edgeIdxs.length];
        for (int i = 0; i < edgeIdxs.length; i++) {
            route[i] = toOverlayEdge(graph, edgeIdxs[i]);
        }
        return route;
    }

    private static OverlayEdge toOverlayEdge(Graph graph, int idx) {
        OverlayEdge oe = new OverlayEdge(idx, graph.getEdgeSourceIds()[idx], graph.getEdgeTargetIds()[idx],
                graph.getEdgeCostsKm()[idx], graph.getEdgeCostsH()[idx], graph.lookupGeometry(idx));
        oe.setIdx(idx);
        return oe;
    }

    /**
     * @return the km of the path, pieces of edges counted with their share
     */
    public double calcPathLength(int[] path) {
        double km = 0;
        for (int idx : path) {
            OverlayEdge oe = getOverlayEdge(idx);
            km += null == oe ? graph.getEdgeCostsKm()[idx] : oe.getKm();
        }
        return km;
    }

    /**
     * @return the hours of the path, pieces of edges counted with their share
     */
    public double calcPathTime(int[] path) {
        double h = 0;
        for (int idx : path) {
            OverlayEdge oe = getOverlayEdge(idx);
            h += null == oe ? graph.getEdgeCostsH()[idx] : oe.getH();
        }
        return h;
    }
}
