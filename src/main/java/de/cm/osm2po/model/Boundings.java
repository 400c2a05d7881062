/*
 * Parses a coordinate list into a polygon of parallel latitude and longitude arrays and tests
 * points against it by ray casting. Exactly two pairs are widened to the four corners of their
 * box, so contains treats boxes and polygons alike.
 */
package de.cm.osm2po.model;

/**
 * A bounding area for the join filter: a polygon given as numbers separated by commas and/or
 * spaces, taken pairwise (latitude first unless lonFirst). Two points make a box.
 */
public class Boundings {

    private final double[] lats;
    private final double[] lons;

    public Boundings(String spec, boolean lonFirst) {
        // Runs of commas and whitespace all act as one separator, so "1,2 3,4" and "1 2 3 4" give
        // the same four numbers.
        String[] parts = spec.trim().split("[,\\s]+");
        if (parts.length < 4 || parts.length % 2 != 0)
            throw new IllegalArgumentException("Bounding needs two or more coordinate pairs: " + spec);
        int n = parts.length / 2;
        double[] a = new double[n], b = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = Double.parseDouble(parts[2 * i]);
            b[i] = Double.parseDouble(parts[2 * i + 1]);
        }
        double[] lats = lonFirst ? b : a;
        double[] lons = lonFirst ? a : b;
        // Two pairs become a box in either corner order: "3,4 1,2" gives lats 1,1,3,3 and lons
        // 2,4,4,2.
        if (n == 2) {
            double latMin = Math.min(lats[0], lats[1]), latMax = Math.max(lats[0], lats[1]);
            double lonMin = Math.min(lons[0], lons[1]), lonMax = Math.max(lons[0], lons[1]);
            lats = new double[]{latMin, latMin, latMax, latMax};
            lons = new double[]{lonMin, lonMax, lonMax, lonMin};
        }
        this.lats = lats;
        this.lons = lons;
    }

    public boolean contains(double lat, double lon) {
        boolean inside = false;
        int n = lats.length;
        // An edge from j to i that straddles lat and crosses it east of lon flips inside, so an
        // odd number of crossings means inside; j starts at the last point, which closes the ring.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            if ((lats[i] > lat) != (lats[j] > lat)
                    && lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i])
                inside = !inside;
        }
        return inside;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Boundings[");
        for (int i = 0; i < lats.length; i++)
            sb.append(i > 0 ? " " : "").append(lats[i]).append(',').append(lons[i]);
        return sb.append(']').toString();
    }
}
