package de.cm.osm2po.misc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GeoUtilsTest {

    @Test
    public void distancesAreKilometres() {
        // equator to pole along a meridian: a quarter of the earth's mean circumference
        assertEquals(10007.6, GeoUtils.calcDistance(0, 7, 90, 7), 0.1);
        // the coarse distance stays close over short distances
        double exact = GeoUtils.calcDistance(52.50, 13.30, 52.55, 13.45);
        // The tolerance is relative, 0.5 percent. The exact distance here is about 11.6 km, so the
        // coarse result must be within about 58 m.
        assertEquals(exact, GeoUtils.calcDistanceEuklidCoarse(52.50, 13.30, 52.55, 13.45), exact * 0.005);
    }
}
