/*
 * Describes one directed edge of an overlay graph: its position in the overlay, the index of an
 * underlying graph edge, source and target vertex ids, a km and an h cost, and an optional
 * geometry. copyReversed builds the opposite direction and can map edgeIdx to the graph's reverse
 * edge. readFromStream and writeToStream serialise every field in one fixed order, and each must
 * mirror the other.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Half edge in a OverlayGraph
 */
public class OverlayEdge implements Var<OverlayEdge> {

    /**
     * Position of this edge within its overlay graph, assigned through setIdx; the constructors
     * leave it 0 and copyReversed does not carry it over.
     */
    private int idx;
    /**
     * Index of the underlying graph edge; copyReversed treats 0 as "no graph edge" and skips the
     * reverse lookup in that case.
     */
    private int edgeIdx;
    private int sourceId;
    private int targetId;
    /**
     * The router uses km as the edge cost when searching the shortest path and h otherwise.
     */
    private float km;
    private float h;
    private LatLons geometry;

    protected void setIdx(int idx) {
        this.idx = idx;
    }

    public int getIdx() {
        return idx;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public float getKm() {
        return km;
    }

    public float getH() {
        return h;
    }

    public LatLons getGeometry() {
        return geometry;
    }

    public OverlayEdge() {
    }

    public OverlayEdge(int sourceId, int targetId, float km, float h, LatLons geometry) {
        this(0, sourceId, targetId, km, h, geometry);
    }

    protected OverlayEdge(int edgeIdx) {
        this.edgeIdx = edgeIdx;
    }

    protected OverlayEdge(int edgeIdx, int sourceId, int targetId, float km, float h, LatLons geometry) {
        this.idx = 0;
        this.edgeIdx = edgeIdx;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.km = km;
        this.h = h;
        this.geometry = geometry;
    }

    @Override
    public String toString() {
        return "Idx:" + idx + " EdgeIdx:" + edgeIdx + " SourceId:" + sourceId + " TargetId:" + targetId + " km:" + Utils.DF2(km) + " h:" + Utils.DF2(h);
    }

    /**
     * Returns a copy with swapped source/target and reversed geometry.
     * If a graph is given and this edge refers to a graph edge, the reverse graph edge
     * is looked up; null is returned if there is none.
     */
    public OverlayEdge copyReversed(Graph graph) {
        // The copy starts with idx 0, because idx is not copied, so it needs its own position
        // before it is placed in an overlay.
        OverlayEdge s = new OverlayEdge();
        s.edgeIdx = edgeIdx;
        s.sourceId = targetId;
        s.targetId = sourceId;
        s.km = km;
        s.h = h;
        // Reverse is applied to geometry.copy(), not to this edge's own geometry object.
        s.geometry = geometry != null ? geometry.copy().reverse() : null;
        if (graph != null && s.edgeIdx != 0) {
            s.edgeIdx = graph.findReverseEdge(edgeIdx);
            // findReverseEdge returning 0 means the graph has no reverse edge, so no reversed copy
            // is produced.
            if (0 == s.edgeIdx) {
                return null;
            }
        }
        return s;
    }


    @Override
    public OverlayEdge readFromStream(InStream inStream) {
        idx = inStream.readInt();
        edgeIdx = inStream.readInt();
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        // Floats are read as raw int bits, in the same field order and encoding that writeToStream
        // uses.
        km = Float.intBitsToFloat(inStream.readInt());
        h = Float.intBitsToFloat(inStream.readInt());
        LatLons lls = new LatLons().readFromStream(inStream);
        // An empty geometry is read back as null, which undoes writeToStream writing a null
        // geometry as an empty LatLons.
        if (0 == lls.getSize()) {
            lls = null;
        }
        this.geometry = lls;
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(idx);
        outStream.writeInt(edgeIdx);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        LatLons lls = geometry;
        // Always writes a LatLons block, even for a null geometry, so readFromStream can read a
        // fixed layout.
        if (null == lls) {
            lls = new LatLons();
        }
        lls.writeToStream(outStream);
    }

}
