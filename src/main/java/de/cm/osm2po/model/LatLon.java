/*
 * Holds one coordinate as a packed long. The static helpers pack and unpack coordinates without an
 * instance, and each instance wraps them as a mutable, reusable value that streams as that single
 * long.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A coordinate packed into one long: latitude and longitude as ints of 1e-7 degrees, latitude in
 * the high half. {@link Long#MIN_VALUE} means not set.
 */
public class LatLon implements Var<LatLon> {

    protected long coord = Long.MIN_VALUE;

    public LatLon() {
    }

    public LatLon(double lat, double lon) {
        setLatLon(lat, lon);
    }

    public static long toCoord(double lat, double lon) {
        // Rounding to 1e-7 degrees keeps the values within int range: 52.5 becomes 525000000 and
        // longitude 180 becomes 1800000000, below the int limit of about 2.147e9.
        return Utils.hilo((int) Math.round(lat * 1e7), (int) Math.round(lon * 1e7));
    }

    public static double latOf(long coord) {
        return Utils.hiOf(coord) / 1e7;
    }

    public static double lonOf(long coord) {
        return Utils.loOf(coord) / 1e7;
    }

    public LatLon setLatLon(double lat, double lon) {
        this.coord = toCoord(lat, lon);
        return this;
    }

    public LatLon setCoord(long coord) {
        this.coord = coord;
        return this;
    }

    public long getCoord() {
        return coord;
    }

    public double getLat() {
        return latOf(coord);
    }

    public double getLon() {
        return lonOf(coord);
    }

    @Override
    public String toString() {
        // A fresh LatLon prints "null" instead of the lat and lon unpacked from the sentinel.
        return Long.MIN_VALUE == coord ? "null" : getLat() + "," + getLon();
    }

    @Override
    public void writeToStream(OutStream os) {
        os.writeLong(coord);
    }

    @Override
    public LatLon readFromStream(InStream is) {
        coord = is.readLong();
        return this;
    }
}
