package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A vertex of the graph: its id, the OSM node it stands for, its coordinate and the number of
 * way references to that node. The layout has a fixed width, so a record can be rewritten in
 * place.
 */
public class Vertex implements Var<Vertex> {

    private int id;
    private long nodeId;
    /**
     * coord stays Long.MIN_VALUE until setCoord, and is written as is.
     */
    private long coord = Long.MIN_VALUE;
    private int count;
    /**
     * readIndex is transient and not part of the stream. It holds -1 until it is set.
     */
    private transient long readIndex = -1;

    public Vertex() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    public double getLat() {
        return LatLon.latOf(coord);
    }

    public double getLon() {
        return LatLon.lonOf(coord);
    }

    /**
     * The record's offset in a cache, not persisted; -1 when unknown.
     */
    public long getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(long readIndex) {
        this.readIndex = readIndex;
    }

    @Override
    public String toString() {
        return "Id:" + id + " NodeId:" + nodeId + " Count:" + count + " LatLon:" + new LatLon().setCoord(coord);
    }

    @Override
    public void writeToStream(OutStream os) {
        // Fixed widths give 4 + 8 + 8 + 4 = 24 bytes per record. Switching any field to a
        // variable-length encoding would break rewriting records in place.
        os.writeInt(id);
        os.writeLong(nodeId);
        os.writeLong(coord);
        os.writeInt(count);
    }

    @Override
    public Vertex readFromStream(InStream is) {
        id = is.readInt();
        nodeId = is.readLong();
        coord = is.readLong();
        count = is.readInt();
        return this;
    }
}
