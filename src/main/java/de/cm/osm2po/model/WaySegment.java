package de.cm.osm2po.model;

/**
 * The piece of a {@link SegmentedWay} between two vertices: segment id, source and target vertex
 * ids and the indexes of its first and last node in the way.
 */
public class WaySegment {

    private int id;
    private int sourceId;
    private int targetId;
    private int firstNodeIdx;
    private int lastNodeIdx;

    /**
     * There are no setters, so the values are fixed once constructed. SegmentedWay writes them as
     * unsigned values and reads them back in this parameter order.
     */
    public WaySegment(int id, int sourceId, int targetId, int firstNodeIdx, int lastNodeIdx) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.firstNodeIdx = firstNodeIdx;
        this.lastNodeIdx = lastNodeIdx;
    }

    public int getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getFirstNodeIdx() {
        return firstNodeIdx;
    }

    public int getLastNodeIdx() {
        return lastNodeIdx;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Source:" + sourceId + " Target:" + targetId + " Nodes:" + firstNodeIdx + "-" + lastNodeIdx;
    }
}
