package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads points from WKB and PostGIS EWKB.
 */
public final class WkbUtils {

    private static final int EWKB_SRID = 0x20000000;
    private static final int EWKB_FLAGS = 0xE0000000;

    private WkbUtils() {
    }

    /**
     * Parses a WKB or EWKB point in either byte order, with or without SRID; Z and M are ignored.
     * X is the longitude, Y the latitude.
     */
    public static LatLon fromWkbPoint(byte[] wkb) {
        ByteBuffer bb = ByteBuffer.wrap(wkb);
        // A first byte of 0 means big-endian; any other value means little-endian.
        bb.order(0 == bb.get() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int type = bb.getInt();
        // EWKB with an SRID puts a 4-byte SRID before the coordinates; it is skipped here.
        if ((type & EWKB_SRID) != 0)
            bb.getInt();
        // The EWKB flags are masked off, and % 1000 also accepts the ISO Z/M point types 1001,
        // 2001 and 3001.
        if ((type & ~EWKB_FLAGS) % 1000 != 1)
            throw new IllegalArgumentException("No WKB point, type " + Integer.toHexString(type));
        double lon = bb.getDouble();
        double lat = bb.getDouble();
        return new LatLon(lat, lon);
    }
}
