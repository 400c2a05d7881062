/*
 * Stores coordinates in a long array that doubles when full, with a size that marks how much of it
 * is in use. clear and readFromStream reuse the array, so only the first size entries are
 * meaningful. The stream form is an unsigned count followed by one long per coordinate.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.util.Arrays;

/**
 * An ordered, growable list of packed coordinates (see {@link LatLon}).
 */
public class LatLons implements Var<LatLons> {

    private long[] coords = new long[4];
    private int size;

    public LatLons() {
    }

    public LatLons append(LatLon latLon) {
        return appendCoord(latLon.getCoord());
    }

    public LatLons append(double lat, double lon) {
        return appendCoord(LatLon.toCoord(lat, lon));
    }

    public LatLons appendCoord(long coord) {
        if (size == coords.length)
            coords = Arrays.copyOf(coords, size * 2);
        coords[size++] = coord;
        return this;
    }

    public void clear() {
        size = 0;
    }

    public int getSize() {
        return size;
    }

    public long getCoord(int i) {
        // The check is against size, not the array length, since entries past size may hold stale
        // coordinates.
        if (i < 0 || i >= size)
            throw new IndexOutOfBoundsException(i + " of " + size);
        return coords[i];
    }

    /**
     * The centre of the bounding box of the points, null when empty.
     */
    public LatLon center() {
        if (0 == size)
            return null;
        double lat1 = Double.MAX_VALUE, lon1 = Double.MAX_VALUE;
        double lat2 = -Double.MAX_VALUE, lon2 = -Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            double lat = LatLon.latOf(coords[i]), lon = LatLon.lonOf(coords[i]);
            lat1 = Math.min(lat1, lat);
            lat2 = Math.max(lat2, lat);
            lon1 = Math.min(lon1, lon);
            lon2 = Math.max(lon2, lon);
        }
        // This is the middle of the extent, not the mean: points 0,0 and 0,2 and 4,0 give 2,1.
        return new LatLon((lat1 + lat2) / 2, (lon1 + lon2) / 2);
    }

    public LatLons copy() {
        LatLons c = new LatLons();
        // A capacity of at least 1 keeps the doubling in appendCoord working for a copy of an
        // empty list.
        c.coords = Arrays.copyOf(coords, Math.max(size, 1));
        c.size = size;
        return c;
    }

    /**
     * Reverses the order in place.
     */
    public LatLons reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            long t = coords[i];
            coords[i] = coords[j];
            coords[j] = t;
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size; i++)
            sb.append(i > 0 ? " " : "").append(LatLon.latOf(coords[i])).append(',').append(LatLon.lonOf(coords[i]));
        return sb.append(']').toString();
    }

    @Override
    public void writeToStream(OutStream os) {
        VarNum.writeUnsigned(size, os);
        for (int i = 0; i < size; i++)
            os.writeLong(coords[i]);
    }

    @Override
    public LatLons readFromStream(InStream is) {
        // Size stays 0 until every coordinate is read, so a read that throws leaves an empty list.
        size = 0;
        int n = (int) VarNum.readUnsigned(is);
        // The array is replaced only when too small, so a reused list keeps its larger capacity.
        if (coords.length < n)
            coords = new long[n];
        for (int i = 0; i < n; i++)
            coords[i] = is.readLong();
        size = n;
        return this;
    }
}
