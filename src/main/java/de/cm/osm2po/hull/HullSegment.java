package de.cm.osm2po.hull;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * One segment of a hull ring, from its vertex to the vertex of the next segment. Ordered so that
 * the highest priority comes first.
 */
public class HullSegment implements Comparable<HullSegment>, Iterable<HullSegment> {

    private final int vertexId;
    private HullSegment next;
    private float priority;

    /**
     * A ring of one segment.
     */
    public HullSegment(int vertexId) {
        this.vertexId = vertexId;
        // A ring of one closes on itself.
        this.next = this;
    }

    /**
     * Inserts a segment starting at vertexId after this one.
     *
     * @return the new segment
     */
    public HullSegment insertNext(int vertexId) {
        // Constant time; the ring stays closed.
        HullSegment hs = new HullSegment(vertexId);
        hs.next = this.next;
        this.next = hs;
        return hs;
    }

    public int getVertexId() {
        return vertexId;
    }

    public HullSegment getNext() {
        return next;
    }

    public float getPriority() {
        return priority;
    }

    public void setPriority(float priority) {
        this.priority = priority;
    }

    public LatLons toLine(float[] lats, float[] lons) {
        return new LatLons()
                .append(new LatLon(lats[vertexId], lons[vertexId]))
                .append(new LatLon(lats[next.vertexId], lons[next.vertexId]));
    }

    @Override
    public int compareTo(HullSegment o) {
        // Reversed, so the highest priority sorts first, e.g. at the head of a PriorityQueue.
        return Float.compare(o.priority, priority);
    }

    /**
     * Visits every segment of the ring once, starting here.
     */
    @Override
    public Iterator<HullSegment> iterator() {
        return new Iterator<HullSegment>() {
            private HullSegment hs = HullSegment.this;
            private boolean started;

            @Override
            public boolean hasNext() {
                // started lets the first segment out although hs is still the start; the walk
                // stops on returning to it.
                return !started || hs != HullSegment.this;
            }

            @Override
            public HullSegment next() {
                if (!hasNext()) throw new NoSuchElementException();
                started = true;
                HullSegment current = hs;
                // The next segment is taken before the caller sees this one, so a segment inserted
                // after it now is not visited.
                hs = hs.next;
                return current;
            }
        };
    }
}
