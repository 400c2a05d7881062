/*
 * Holds one edge of a routing path as a record that can be written and read back: the idx, the
 * edgeIdx, the source and target vertex ids, km, h, the street name and the geometry. The
 * constructor that takes a graph copies these values from an OverlayEdge and looks up the name by
 * edgeIdx. The no-arg constructor gives an empty record for readFromStream to fill. writeToStream
 * and readFromStream use the same field order, with floats stored as their int bits.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * One edge of a routing result with its street name, as a record.
 */
public class RoutingResultSegment implements Var<RoutingResultSegment> {

    private int idx;
    private int edgeIdx;
    private int sourceId;
    private int targetId;
    private float km;
    private float h;
    /**
     * A no-arg record starts with VarString.EMPTY and an empty LatLons, so writeToStream can run
     * on it without hitting a null field.
     */
    private VarString name = VarString.EMPTY;
    private LatLons geometry = new LatLons();

    public RoutingResultSegment() {
    }

    /**
     * Takes the edge's data and looks up the name of the static edge it runs along.
     */
    public RoutingResultSegment(Graph graph, OverlayEdge edge) {
        this.idx = edge.getIdx();
        this.edgeIdx = edge.getEdgeIdx();
        this.sourceId = edge.getSourceId();
        this.targetId = edge.getTargetId();
        this.km = edge.getKm();
        this.h = edge.getH();
        // The name is looked up by edgeIdx, not idx, so an overlay piece reports the street of the
        // static edge it runs along.
        this.name = graph.lookupEdgeName(edgeIdx);
        // A null edge geometry becomes an empty LatLons, which RoutingResultWriter detects by size
        // 0 and replaces with the straight line between the source and target vertices.
        this.geometry = null == edge.getGeometry() ? new LatLons() : edge.getGeometry();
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

    public VarString getName() {
        return name;
    }

    public LatLons getGeometry() {
        return geometry;
    }

    @Override
    public RoutingResultSegment readFromStream(InStream inStream) {
        idx = inStream.readInt();
        edgeIdx = inStream.readInt();
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        // km and h are stored as Float.floatToIntBits values, so they read back bit for bit,
        // including negative zero.
        km = Float.intBitsToFloat(inStream.readInt());
        h = Float.intBitsToFloat(inStream.readInt());
        // Each read makes new VarString and LatLons objects instead of filling the current ones,
        // so the shared VarString.EMPTY default is never overwritten.
        name = new VarString().readFromStream(inStream);
        geometry = new LatLons().readFromStream(inStream);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // This order must match readFromStream exactly: four ints, two float-bit ints, the name,
        // then the geometry.
        outStream.writeInt(idx);
        outStream.writeInt(edgeIdx);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        name.writeToStream(outStream);
        geometry.writeToStream(outStream);
    }
}
