package de.cm.osm2po.misc;

/**
 * Distances on the earth in kilometres.
 */
public final class GeoUtils {

    public static final double EARTH_RADIUS_KM = 6371.0088;
    /**
     * The arc length of one degree on a great circle, about 111.195 km.
     */
    private static final double KM_PER_DEGREE = EARTH_RADIUS_KM * Math.PI / 180;

    private GeoUtils() {
    }

    /**
     * @return the great-circle distance in km (haversine)
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, ...) stops rounding from pushing the value above 1, where asin would give NaN for
        // nearly antipodal points.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * @return a cheap planar distance in km (longitudes shrunk at the mean latitude), good enough
     * as a routing heuristic over short distances
     */
    public static double calcDistanceEuklidCoarse(double lat1, double lon1, double lat2, double lon2) {
        double dy = lat2 - lat1;
        // At latitude 60 the cosine is 0.5, so one degree of longitude counts as about 55.6 km.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy) * KM_PER_DEGREE;
    }
}
