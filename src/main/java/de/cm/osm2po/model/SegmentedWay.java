/*
 * Extends the joined way with its split into segments and appends them after Way's layout. The
 * segment count comes first, then per segment its id, source id, target id, first node index and
 * last node index, each as an unsigned variable-length number. readFromWayStream reads a plain Way
 * record into the same object and leaves it with no segments, so segments can be set afterwards
 * and the full record written with writeToStream.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

/**
 * A {@link Way} split at its vertices into {@link WaySegment}s. The layout is Way's, followed by
 * the number of segments and the segments.
 */
public class SegmentedWay extends Way {

    /**
     * Shared empty array, so segments is never null and segments.length is always safe.
     */
    private static final WaySegment[] NO_SEGMENTS = new WaySegment[0];

    private WaySegment[] segments = NO_SEGMENTS;

    public SegmentedWay() {
    }

    public WaySegment[] getSegments() {
        return segments;
    }

    public void setSegments(WaySegment[] segments) {
        this.segments = null == segments ? NO_SEGMENTS : segments;
    }

    @Override
    public void clear() {
        super.clear();
        segments = NO_SEGMENTS;
    }

    @Override
    public String toString() {
        return super.toString() + " Segments:" + segments.length;
    }

    /**
     * Reads a {@link Way} record; the segments are reset.
     */
    public SegmentedWay readFromWayStream(InStream is) {
        // super.readFromStream calls clear, which dispatches to this class's override, and that is
        // why the segments end up empty.
        super.readFromStream(is);
        return this;
    }

    @Override
    public void writeToStream(OutStream os) {
        super.writeToStream(os);
        VarNum.writeUnsigned(segments.length, os);
        for (WaySegment s : segments) {
            VarNum.writeUnsigned(s.getId(), os);
            VarNum.writeUnsigned(s.getSourceId(), os);
            VarNum.writeUnsigned(s.getTargetId(), os);
            VarNum.writeUnsigned(s.getFirstNodeIdx(), os);
            VarNum.writeUnsigned(s.getLastNodeIdx(), os);
        }
    }

    @Override
    public SegmentedWay readFromStream(InStream is) {
        super.readFromStream(is);
        int n = (int) VarNum.readUnsigned(is);
        // A count of zero reuses NO_SEGMENTS instead of allocating.
        segments = 0 == n ? NO_SEGMENTS : new WaySegment[n];
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the five reads map in written order onto
            // id, source, target, first and last node index; each value is narrowed to int.
            segments[i] = new WaySegment((int) VarNum.readUnsigned(is), (int) VarNum.readUnsigned(is),
                    (int) VarNum.readUnsigned(is), (int) VarNum.readUnsigned(is), (int) VarNum.readUnsigned(is));
        }
        return this;
    }
}
