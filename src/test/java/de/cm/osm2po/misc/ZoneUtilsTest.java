package de.cm.osm2po.misc;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ZoneUtilsTest {

    @Test
    public void pointOnZoneBorderBelongsToTheZoneNorthEastAndBoxesTouchingIt() {
        // With zoneSize 1, a zone spans 0.1 degree. Latitude 52.3 lies on a border and belongs to
        // the zone above it.
        int north = ZoneUtils.createZoneId(52.3, 13.05, 1);
        assertEquals(north, ZoneUtils.createZoneId(52.35, 13.05, 1));
        assertNotEquals(north, ZoneUtils.createZoneId(52.29, 13.05, 1));
        int south = ZoneUtils.createZoneId(52.25, 13.05, 1);
        // a box whose northern edge lies on the border touches the zone north of it too
        assertArrayEquals(new int[]{south, north}, ZoneUtils.createZoneIds(52.25, 13.01, 52.3, 13.09, 1));
        // zoneSize 10 is one degree
        assertEquals(ZoneUtils.createZoneId(52.01, 13.01, 10), ZoneUtils.createZoneId(52.99, 13.99, 10));
        // The box crosses both 53 and 14 degrees, so it touches 2 x 2 one-degree zones.
        assertEquals(4, ZoneUtils.createZoneIds(52.99, 13.99, 53.01, 14.01, 10).length);
    }
}
