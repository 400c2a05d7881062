/*
 * Holds a multipolygon with its OSM attributes and keeps its area and centroid in step with the
 * rings: setPolygons recomputes both, and readFromStream ends by calling it, so the derived values
 * are never streamed. Containment checks each outer ring by ray casting and then its holes. The
 * stream form puts the id and rings first, then a bit set saying which of clazz, flags and name
 * follow, so zero or null values take no space.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * A multipolygon: polygons of an outer ring followed by its holes, with id, clazz, flags and name.
 * Area (km², approximate) and centroid are derived from the rings. The natural order is the
 * smaller area first, then the id.
 */
public class OsmPolygon implements Var<OsmPolygon>, OsmObject, Comparable<OsmPolygon> {

    /**
     * These are bits of the byte written before the optional fields; each set bit means that field
     * follows, in this order.
     */
    private static final int INTERN_FLAG_HAS_CLAZZ = 1 << 0;
    private static final int INTERN_FLAG_HAS_FLAGS = 1 << 1;
    private static final int INTERN_FLAG_HAS_NAME = 1 << 2;

    /** km per degree of latitude */
    private static final double KM_PER_DEG = 111.195;

    /**
     * A shared empty value, so polygons is never null and the loops in contains and derive need no
     * null check.
     */
    private static final LatLons[][] NO_POLYGONS = new LatLons[0][];

    private long id;
    private byte clazz;
    private int flags;
    private VarString name;
    private LatLons[][] polygons = NO_POLYGONS;
    private double areaSize;
    private long centroid = Long.MIN_VALUE;
    /**
     * writeToStream does not write this field; clear resets it to 0.
     */
    private transient int index;

    public OsmPolygon() {
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    @Override
    public Var<?> getCustom() {
        return null;
    }

    /**
     * @return the polygons, each its outer ring first and then its holes
     */
    public LatLons[][] getPolygons() {
        // Returns the array itself; changing rings through it does not update area and centroid
        // until setPolygons is called again.
        return polygons;
    }

    /**
     * Sets the polygons (each its outer ring first, then its holes; rings closed or not) and
     * derives area and centroid from them.
     */
    public void setPolygons(LatLons[][] polygons) {
        this.polygons = null == polygons ? NO_POLYGONS : polygons;
        derive();
    }

    public double getAreaSize() {
        return areaSize;
    }

    /**
     * @return the packed area-weighted centroid, Long.MIN_VALUE without polygons
     */
    public long getCentroid() {
        return centroid;
    }

    /**
     * True when the point lies inside an outer ring and in none of that ring's holes.
     */
    public boolean contains(double lat, double lon) {
        for (LatLons[] polygon : polygons) {
            // An empty polygon or a miss on the outer ring skips to the next polygon, since holes
            // only matter inside their own outer ring.
            if (polygon.length == 0 || !ringContains(polygon[0], lat, lon))
                continue;
            boolean inHole = false;
            for (int h = 1; h < polygon.length && !inHole; h++)
                inHole = ringContains(polygon[h], lat, lon);
            if (!inHole)
                return true;
        }
        return false;
    }

    private static boolean ringContains(LatLons ring, double lat, double lon) {
        boolean inside = false;
        int n = ring.getSize();
        // The same crossing count as in Boundings: j trails i and starts at the last point, so an
        // open ring is closed implicitly.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = LatLon.latOf(ring.getCoord(i)), xi = LatLon.lonOf(ring.getCoord(i));
            double yj = LatLon.latOf(ring.getCoord(j)), xj = LatLon.lonOf(ring.getCoord(j));
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }

    /**
     * Shoelace over lon scaled by cos(lat) of the first point; holes count negative.
     */
    private void derive() {
        areaSize = 0;
        centroid = Long.MIN_VALUE;
        double sumA = 0, sumX = 0, sumY = 0, cosLat = 0;
        LatLons first = null;
        for (LatLons[] polygon : polygons) {
            for (int r = 0; r < polygon.length; r++) {
                LatLons ring = polygon[r];
                int n = ring.getSize();
                if (n == 0)
                    continue;
                if (null == first) {
                    // Only the first non-empty ring sets cosLat, so one scale stands for the whole
                    // multipolygon.
                    cosLat = Math.cos(Math.toRadians(LatLon.latOf(ring.getCoord(0))));
                    first = ring;
                }
                double a = 0, cx = 0, cy = 0;
                // The wrap from the last point to the first closes an open ring; for a closed ring
                // the repeated point adds a cross term of zero.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    double xj = LatLon.lonOf(ring.getCoord(j)), yj = LatLon.latOf(ring.getCoord(j));
                    double xi = LatLon.lonOf(ring.getCoord(i)), yi = LatLon.latOf(ring.getCoord(i));
                    double cross = xj * yi - xi * yj;
                    a += cross;
                    cx += (xj + xi) * cross;
                    cy += (yj + yi) * cross;
                }
                // orient outer rings positive and holes negative, whatever their winding
                double sign = (r == 0) == (a >= 0) ? 1 : -1;
                sumA += sign * a;
                sumX += sign * cx;
                sumY += sign * cy;
            }
        }
        if (sumA != 0) {
            // Example: the square lon 0..1, lat 0..1 wound counterclockwise gives sumA 2, sumX 3
            // and sumY 3, so the area is 1 × 111.195² × cos 0°, about 12364 km², and the centroid
            // is 0.5,0.5.
            areaSize = Math.abs(sumA / 2) * KM_PER_DEG * KM_PER_DEG * cosLat;
            centroid = LatLon.toCoord(sumY / (3 * sumA), sumX / (3 * sumA));
        } else if (first != null) {
            centroid = first.center().getCoord();
        }
    }

    public void clear() {
        id = 0;
        clazz = 0;
        flags = 0;
        name = null;
        polygons = NO_POLYGONS;
        areaSize = 0;
        centroid = Long.MIN_VALUE;
        index = 0;
    }

    @Override
    public int compareTo(OsmPolygon o) {
        // Smaller areas sort first; the id breaks ties, so polygons of equal area but different
        // ids compare unequal.
        int c = Double.compare(areaSize, o.areaSize);
        return c != 0 ? c : Long.compare(id, o.id);
    }

    @Override
    public String toString() {
        // A missing centroid prints as null through LatLon's toString.
        return "Id:" + id + " Clazz:" + clazz + " Flags:" + flags
                + " Name:" + (name != null ? "'" + name + "'" : "null") + " Polygons:" + polygons.length
                + " Area:" + areaSize + " Centroid:" + new LatLon().setCoord(centroid);
    }

    @Override
    public void writeToStream(OutStream os) {
        int internFlags = 0;
        if (clazz != 0) internFlags |= INTERN_FLAG_HAS_CLAZZ;
        if (flags != 0) internFlags |= INTERN_FLAG_HAS_FLAGS;
        if (name != null) internFlags |= INTERN_FLAG_HAS_NAME;

        VarNum.writeUnsigned(id, os);
        VarNum.writeUnsigned(polygons.length, os);
        for (LatLons[] polygon : polygons) {
            VarNum.writeUnsigned(polygon.length, os);
            for (LatLons ring : polygon)
                ring.writeToStream(os);
        }
        // The flag byte follows the rings so the reader knows which optional fields come after it.
        os.writeByte((byte) internFlags);
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            os.writeByte(clazz);
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            VarNum.writeUnsigned(flags, os);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0)
            name.writeToStream(os);
    }

    @Override
    public OsmPolygon readFromStream(InStream is) {
        // Clearing first resets clazz, flags and name, which the stream omits when they are zero
        // or null.
        clear();
        id = VarNum.readUnsigned(is);
        LatLons[][] plgs = new LatLons[(int) VarNum.readUnsigned(is)][];
        for (int p = 0; p < plgs.length; p++) {
            plgs[p] = new LatLons[(int) VarNum.readUnsigned(is)];
            for (int r = 0; r < plgs[p].length; r++)
                plgs[p][r] = new LatLons().readFromStream(is);
        }
        int internFlags = is.readByte() & 0xFF;
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            clazz = is.readByte();
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            flags = (int) VarNum.readUnsigned(is);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0)
            name = new VarString().readFromStream(is);
        // This is called last so area and centroid are rebuilt from the rings just read.
        setPolygons(plgs);
        return this;
    }
}
