/*
 * Checks that fromWkbPoint reads a point from extended and plain well-known binary in little- and
 * big-endian byte order, and throws IllegalArgumentException for any other geometry type.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.cm.osm2po.model.LatLon;

public class WkbUtilsTest {

    @Test
    public void readsEwkbAndWkbPointsInBothByteOrders() {
        // little-endian EWKB, SRID 4326, POINT(13.4 52.5)
        LatLon p = WkbUtils.fromWkbPoint(Utils.hexToBytes("0101000020E6100000CDCCCCCCCCCC2A400000000000404A40"));
        // WKB stores x before y, so the first coordinate comes back as the longitude and the
        // second as the latitude.
        assertEquals(52.5, p.getLat(), 1e-7);
        assertEquals(13.4, p.getLon(), 1e-7);
        // big-endian WKB, POINT(-73.9857 40.7484)
        p = WkbUtils.fromWkbPoint(Utils.hexToBytes("0000000001C0527F15B573EAB340445FCB923A29C7"));
        assertEquals(40.7484, p.getLat(), 1e-7);
        assertEquals(-73.9857, p.getLon(), 1e-7);
    }

    /**
     * A geometry that is not a point must be refused with an exception.
     */
    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherGeometries() {
        WkbUtils.fromWkbPoint(Utils.hexToBytes("000000000200000000"));
    }
}
