package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.util.function.IntPredicate;

/**
 * A point on the routing network: on a static vertex, or inside a static edge after snapping.
 * A node inside an edge keeps the edge idx and its position as a fraction of the edge length,
 * counted in the edge's direction.
 */
public class OverlayNode implements Var<OverlayNode> {

    /**
     * A point closer than this (km) to an end of its edge is taken as that vertex.
     */
    private static final double ON_VERTEX_KM = 0.001;

    /**
     * Search radius (m) of the first nearest-edge look-up; it doubles until an edge is found.
     */
    private static final int FIRST_RADIUS = 128;

    private int id;
    private int edgeIdx;
    private boolean onVertex;
    private double pos;
    private double lat = Double.NaN;
    private double lon = Double.NaN;

    public OverlayNode() {
    }

    public OverlayNode(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public OverlayNode(int vertexId) {
        this.id = vertexId;
        this.onVertex = true;
    }

    /**
     * Moves this point onto the nearest edge accepted by the filter (null accepts all).
     * Points at an end of that edge become a node on that vertex.
     *
     * @return false if no edge was found
     */
    public boolean snap(Graph graph, IntPredicate edgeFilter) {
        // Idx 0 stands for "none" (see bestIdx and findReverseEdge), and the last slot is the
        // sentinel, so both are skipped below.
        int lastIdx = graph.getEdgeIds().length - 1;
        // Upper bound for the search: the box diagonal, plus the distance to a box corner, plus 1
        // km. It ends the loop even if the filter rejects every edge.
        double maxKm = GeoUtils.calcDistance(graph.getMinLat(), graph.getMinLon(), graph.getMaxLat(), graph.getMaxLon())
                + GeoUtils.calcDistance(lat, lon, graph.getMinLat(), graph.getMinLon()) + 1;
        double cosLat = Math.cos(Math.toRadians(lat));

        int bestIdx = 0, bestSeg = 0;
        double bestD2 = Double.MAX_VALUE, bestT = 0;
        double bestLat = 0, bestLon = 0;
        // radius is a long so doubling cannot overflow; it is capped to int only for the look-up.
        for (long radius = FIRST_RADIUS; ; radius *= 2) {
            for (int e : graph.findCloseEdges((float) lat, (float) lon, (int) Math.min(radius, Integer.MAX_VALUE))) {
                if (e <= 0 || e >= lastIdx || (edgeFilter != null && !edgeFilter.test(e))) continue;
                LatLons g = graph.lookupGeometry(e);
                for (int i = 0; i < g.getSize() - 1; i++) {
                    long c1 = g.getCoord(i), c2 = g.getCoord(i + 1);
                    // Planar frame around the point: x = lon shrunk by cos(lat), y = lat.
                    double y1 = LatLon.latOf(c1) - lat, x1 = (LatLon.lonOf(c1) - lon) * cosLat;
                    double y2 = LatLon.latOf(c2) - lat, x2 = (LatLon.lonOf(c2) - lon) * cosLat;
                    double dx = x2 - x1, dy = y2 - y1;
                    double dd = dx * dx + dy * dy;
                    // t is clamped to the segment. A zero-length segment uses its first point.
                    double t = dd == 0 ? 0 : Math.max(0, Math.min(1, -(x1 * dx + y1 * dy) / dd));
                    double px = x1 + t * dx, py = y1 + t * dy;
                    double d2 = px * px + py * py;
                    if (d2 < bestD2) {
                        bestD2 = d2;
                        bestIdx = e;
                        bestSeg = i;
                        bestT = t;
                        bestLat = lat + py;
                        bestLon = lon + px / cosLat;
                    }
                }
            }
            // A best match farther away than the searched radius could be beaten by an edge
            // outside it, so the radius doubles. For example, radius 128 m with a best at 200 m
            // gives 256 m next.
            if (bestIdx != 0 && GeoUtils.calcDistance(lat, lon, bestLat, bestLon) * 1000 <= radius) break;
            // Past maxKm a larger radius cannot add edges, so the search stops.
            if (radius > maxKm * 1000) break;
        }
        if (0 == bestIdx) {
            return false;
        }

        double[] d = cumulate(graph.lookupGeometry(bestIdx));
        double total = d[d.length - 1];
        // Distance in km from the edge start to the foot point.
        double along = d[bestSeg] + bestT * (d[bestSeg + 1] - d[bestSeg]);

        this.edgeIdx = bestIdx;
        // The id is reset; insertNode assigns it for points inside an edge.
        this.id = 0;
        this.onVertex = false;
        // Within 1 m of an end the point becomes that vertex, whichever end is nearer. A
        // zero-length edge always lands here, so the division below never sees total 0.
        if (along < ON_VERTEX_KM || total - along < ON_VERTEX_KM) {
            boolean atSource = along < total - along;
            int vertexId = atSource ? graph.getEdgeSourceIds()[bestIdx] : graph.getEdgeTargetIds()[bestIdx];
            this.onVertex = true;
            this.id = vertexId;
            this.pos = atSource ? 0 : 1;
            this.lat = graph.getLats()[vertexId];
            this.lon = graph.getLons()[vertexId];
        } else {
            this.pos = along / total;
            this.lat = bestLat;
            this.lon = bestLon;
        }
        return true;
    }

    public boolean isOnVertex() {
        return onVertex;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    /**
     * @return the position as a fraction (0..1) of the length of {@link #getEdgeIdx()}
     */
    double getPos() {
        return pos;
    }

    /**
     * Moves the reference of this node to the reverse edge of its edge, same place.
     */
    void flip(int reverseEdgeIdx) {
        this.edgeIdx = reverseEdgeIdx;
        this.pos = 1 - pos;
    }

    public float getLat() {
        return (float) lat;
    }

    public float getLon() {
        return (float) lon;
    }

    @Override
    public String toString() {
        return "OverlayNode Id:" + id + (onVertex ? " on vertex" : " EdgeIdx:" + edgeIdx + " Pos:" + pos)
                + " Lat:" + lat + " Lon:" + lon;
    }

    /**
     * Builds the piece of one static edge that runs from one node to the other.
     *
     * @return null if the nodes do not lie on a common edge in this order
     */
    public static OverlayEdge createOverlayEdge(Graph graph, OverlayNode from, OverlayNode to) {
        int[] edgeIdxs;
        if (!from.onVertex) {
            // A node inside an edge can only be joined along that edge or its reverse.
            edgeIdxs = new int[]{from.edgeIdx, graph.findReverseEdge(from.edgeIdx)};
        } else if (!to.onVertex) {
            edgeIdxs = new int[]{to.edgeIdx, graph.findReverseEdge(to.edgeIdx)};
        } else {
            edgeIdxs = graph.findOutgoingEdges(from.id);
        }
        for (int e : edgeIdxs) {
            // 0 means "no reverse edge".
            if (0 == e) continue;
            double a = from.posOn(graph, e, true);
            double b = to.posOn(graph, e, false);
            // a < b enforces the direction of e; equal positions give no piece.
            if (a >= 0 && b >= 0 && a < b) {
                return createPiece(graph, e, from, a, to, b);
            }
        }
        return null;
    }

    /**
     * @return the position of this node on edge e, or -1 if it does not lie on it. A vertex at
     * both ends of a loop counts as its start when asSource.
     */
    private double posOn(Graph graph, int e, boolean asSource) {
        if (onVertex) {
            int s = graph.getEdgeSourceIds()[e];
            int t = graph.getEdgeTargetIds()[e];
            if (asSource) {
                // On a loop edge s == t, so the order of tests picks 0 for the start and 1 for the
                // end.
                return id == s ? 0 : id == t ? 1 : -1;
            }
            return id == t ? 1 : id == s ? 0 : -1;
        }
        if (edgeIdx == e) {
            return pos;
        }
        // The node may refer to the reverse idx, and then its fraction is mirrored.
        return graph.findReverseEdge(edgeIdx) == e ? 1 - pos : -1;
    }

    /**
     * The piece of edge e between positions a and b (a &lt; b) with the share of e's costs and
     * geometry.
     */
    static OverlayEdge createPiece(Graph graph, int e, OverlayNode from, double a, OverlayNode to, double b) {
        LatLons g = graph.lookupGeometry(e);
        double[] d = cumulate(g);
        double total = d[d.length - 1];
        LatLons line = new LatLons();
        // An on-vertex end takes the geometry end nearest its position.
        line.append(from.onVertex ? endOf(g, a) : new LatLon(from.lat, from.lon));
        for (int i = 0; i < d.length; i++) {
            // The tolerance keeps points that coincide with the piece ends from being added twice.
            if (d[i] > a * total + 1e-9 && d[i] < b * total - 1e-9) {
                line.append(new LatLon().setCoord(g.getCoord(i)));
            }
        }
        line.append(to.onVertex ? endOf(g, b) : new LatLon(to.lat, to.lon));
        // Costs scale with the fraction covered. For 0.25..0.6 of a 10 km edge, that is 3.5 km.
        double share = b - a;
        return new OverlayEdge(e, from.id, to.id, (float) (graph.getEdgeCostsKm()[e] * share),
                (float) (graph.getEdgeCostsH()[e] * share), line);
    }

    private static LatLon endOf(LatLons g, double pos) {
        return new LatLon().setCoord(g.getCoord(pos < 0.5 ? 0 : g.getSize() - 1));
    }

    /**
     * @return the distance (km) from the first point to each point of g
     */
    private static double[] cumulate(LatLons g) {
        int n = g.getSize();
        // At least one slot, so d[d.length - 1] holds even for an empty geometry.
        double[] d = new double[Math.max(1, n)];
        for (int i = 1; i < n; i++) {
            long c1 = g.getCoord(i - 1), c2 = g.getCoord(i);
            d[i] = d[i - 1] + GeoUtils.calcDistance(LatLon.latOf(c1), LatLon.lonOf(c1), LatLon.latOf(c2), LatLon.lonOf(c2));
        }
        return d;
    }

    @Override
    public OverlayNode readFromStream(InStream inStream) {
        // The field order must mirror writeToStream: int, int, byte and three longs, 33 bytes in
        // all.
        id = inStream.readInt();
        edgeIdx = inStream.readInt();
        onVertex = inStream.readByte() != 0;
        pos = Double.longBitsToDouble(inStream.readLong());
        lat = Double.longBitsToDouble(inStream.readLong());
        lon = Double.longBitsToDouble(inStream.readLong());
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);
        outStream.writeInt(edgeIdx);
        outStream.writeByte((byte) (onVertex ? 1 : 0));
        outStream.writeLong(Double.doubleToLongBits(pos));
        outStream.writeLong(Double.doubleToLongBits(lat));
        outStream.writeLong(Double.doubleToLongBits(lon));
    }
}
