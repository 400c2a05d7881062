package de.cm.osm2po.model;

/**
 * An axis-aligned box, corners inclusive and kept as given: swapped corners contain nothing.
 */
public class Bounding {

    private final double lat1, lon1, lat2, lon2;

    /**
     * @param lat1 min latitude
     * @param lon1 min longitude
     * @param lat2 max latitude
     * @param lon2 max longitude
     */
    public Bounding(double lat1, double lon1, double lat2, double lon2) {
        this.lat1 = lat1;
        this.lon1 = lon1;
        this.lat2 = lat2;
        this.lon2 = lon2;
    }

    public boolean contains(LatLon latLon) {
        double lat = latLon.getLat(), lon = latLon.getLon();
        // A NaN coordinate fails every comparison and is never contained.
        return lat >= lat1 && lat <= lat2 && lon >= lon1 && lon <= lon2;
    }

    @Override
    public String toString() {
        return "[" + lat1 + "," + lon1 + " - " + lat2 + "," + lon2 + "]";
    }
}
