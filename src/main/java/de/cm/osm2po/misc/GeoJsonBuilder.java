/*
 * Builds GeoJSON text by appending to one StringBuilder, with boolean flags tracking which objects
 * are still open. Geometry methods write complete objects. Feature methods open a Feature whose
 * properties stay open until something closes them, and the collection methods open a
 * FeatureCollection or GeometryCollection. The inner Feature, FeatureCollection and
 * GeometryCollection views append to the same buffer. build() closes whatever is open and clears
 * the text, so calls must follow the nesting: open, add, then build.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.reflection.JsonBuilder;

import java.util.Map;
import java.util.Properties;

/**
 * Simple string based GeoJSON builder.
 */
public class GeoJsonBuilder {

    /**
     * Shared output buffer that every inner view writes into, so one builder produces one document
     * at a time.
     */
    private StringBuilder sb;

    /**
     * Single reused instances handed back by the fluent methods; they keep no state of their own.
     */
    private Feature feature;
    private FeatureCollection featureCollection;
    private GeometryCollection geometryCollection;

    /**
     * fOpen, pOpen, fcOpen and gcOpen mark an open Feature, properties object, FeatureCollection
     * and GeometryCollection. fcNext and gcNext record that a member was already written, so the
     * next member needs a comma.
     */
    private boolean fOpen;
    private boolean pOpen;
    private boolean fcOpen;
    private boolean fcNext;
    private boolean gcOpen;
    private boolean gcNext;

    public GeoJsonBuilder() {
        sb = new StringBuilder(4096);
        feature = new Feature();
        featureCollection = new FeatureCollection();
        geometryCollection = new GeometryCollection();
    }

    /**
     * Unlike build(), this discards the text without closing anything.
     */
    public void reset() {
        gcNext = false;
        gcOpen = false;
        fcNext = false;
        fcOpen = false;
        pOpen = false;
        fOpen = false;
        sb.setLength(0);
    }

    @Override
    public String toString() {
        String s = sb.toString();
        // The marker makes a partly built document recognizable when it is printed without calling
        // build().
        if (fOpen || pOpen || fcOpen || gcOpen)
            s += "...<BUILD() MISSING>";
        return s;
    }

    public final String build() {
        // closeFc() also closes an open Feature and its properties, so a stand-alone feature is
        // finished here too.
        closeFc();
        closeGc();

        String s = toString();
        // Only the text is cleared here; the close calls above have already reset the flags.
        sb.setLength(0);
        return s;
    }

    /**
     * Writes a complete geometry object such as {"type":"Point","coordinates":[lon,lat]}, with
     * longitude first.
     */
    public final GeoJsonBuilder pointGeometry(LatLon latLon) {

        openG("Point");

        geometry(latLon);

        closeG();
        return this;
    }

    public final GeoJsonBuilder pointsGeometry(LatLons latLons) {

        openG("MultiPoint");

        geometry(latLons);

        closeG();
        return this;
    }

    public final GeoJsonBuilder lineGeometry(LatLons latLons) {

        openG("LineString");

        geometry(latLons);

        closeG();
        return this;
    }

    /**
     * Each LatLons becomes one inner coordinate array, giving [[[lon,lat],...],[...]].
     */
    public final GeoJsonBuilder linesGeometry(LatLons[] latLonsi) {

        openG("MultiLineString");

        geometry(latLonsi);

        closeG();
        return this;
    }

    /**
     * Each LatLons is one ring, nested the same way as in linesGeometry.
     */
    public final GeoJsonBuilder polyGeometry(LatLons[] latLonsi) {

        openG("Polygon");

        geometry(latLonsi);

        closeG();
        return this;
    }

    /**
     * The Feature stays open after the geometry so that with() calls can append properties to it.
     */
    public final Feature pointFeature(LatLon latLon) {
        openF();
        pointGeometry(latLon);
        return feature;
    }

    public final Feature pointsFeature(LatLons latLons) {
        openF();
        pointsGeometry(latLons);
        return feature;
    }

    public final Feature lineFeature(LatLons latLons) {
        openF();
        lineGeometry(latLons);
        return feature;
    }

    public final Feature linesFeature(LatLons[] latLonsi) {
        openF();
        linesGeometry(latLonsi);
        return feature;
    }

    public final Feature polyFeature(LatLons[] latLonsi) {
        openF();
        polyGeometry(latLonsi);
        return feature;
    }

    public final FeatureCollection featureCollection() {
        openFc();
        return featureCollection;
    }

    public final GeometryCollection geometryCollection() {
        openGc();
        return geometryCollection;
    }

    public class Feature {

        private Feature() {}

        public final String build() {
            return GeoJsonBuilder.this.build();
        }

        @Override
        public String toString() {
            return GeoJsonBuilder.this.toString();
        }

        /**
         * The comma follows the geometry or the previous property. The first key also opens the
         * properties object, giving ,"properties":{"name":"x", while later keys only add ,"k":v.
         */
        private void appendKey(String key) {
            sb.append(',');
            if (!pOpen)
                openP();
            sb.append('"').append(key).append('"').append(':');
        }

        /**
         * A null number is written as JSON null, not skipped.
         */
        public final Feature with(String key, Number val) {
            appendKey(key);
            if (null == val) {
                sb.append("null");
            } else {
                sb.append(val.toString());
            }
            return this;
        }

        public final Feature with(String key, VarString val) {
            if (null == val)
                return with(key, (String) null);
            return with(key, val.toString());
        }

        public final Feature with(String key, String val) {
            appendKey(key);
            sb.append(JsonBuilder.toJsonQuoted(val));
            return this;
        }

        /**
         * A null object writes no key at all, unlike the other with() overloads.
         */
        public final Feature with(String key, Object obj) {
            if (obj != null) {
                appendKey(key);
                sb.append(JsonBuilder.build(obj));
            }
            return this;
        }

        /**
         * Keys and values go through toString() and are written as quoted strings, in the
         * Properties iteration order.
         */
        public final Feature with(Properties properties) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                with(key, val);
            }
            return this;
        }

        /**
         * Returns null for a stand-alone feature, so further collection calls only chain when
         * featureCollection() was called first.
         */
        public final FeatureCollection endWith() {
            closeF();
            return fcOpen ? featureCollection : null;
        }

    }


    public class FeatureCollection {

        private FeatureCollection() {}

        public final String build() {
            return GeoJsonBuilder.this.build();
        }

        @Override
        public String toString() {
            return GeoJsonBuilder.this.toString();
        }

        /**
         * nextF() closes the previous feature before writing the comma, so features never nest.
         */
        public final Feature addPoint(LatLon latLon) {
            nextF();
            return pointFeature(latLon);
        }

        public final Feature addPoints(LatLons latLons) {
            nextF();
            return pointsFeature(latLons);
        }

        public final Feature addLine(LatLons latLons) {
            nextF();
            return lineFeature(latLons);
        }

        public final Feature addLines(LatLons[] latLonsi) {
            nextF();
            return linesFeature(latLonsi);
        }

        public final Feature addPoly(LatLons[] latLonsi) {
            nextF();
            return polyFeature(latLonsi);
        }

        /**
         * The first call only sets fcNext; each later call writes the separating comma.
         */
        private void nextF() {
            closeF();
            if (fcNext) {
                sb.append(",");
            } else {
                fcNext = true;
            }
        }
        
        
    }

    public class GeometryCollection {

        private GeometryCollection() {}

        public final String build() {
            return GeoJsonBuilder.this.build();
        }

        @Override
        public String toString() {
            return GeoJsonBuilder.this.toString();
        }

        public final GeometryCollection addPoint(LatLon latLon) {
            nextG();
            pointGeometry(latLon);
            return this;
        }

        public final GeometryCollection addPoints(LatLons latLons) {
            nextG();
            pointsGeometry(latLons);
            return this;
        }

        public final GeometryCollection addLine(LatLons latLons) {
            nextG();
            lineGeometry(latLons);
            return this;
        }

        public final GeometryCollection addPoly(LatLons[] latLonsi) {
            nextG();
            polyGeometry(latLonsi);
            return this;
        }

        /**
         * No close step is needed because each geometry is written complete.
         */
        private void nextG() {
            if (gcNext) {
                sb.append(",");
            } else {
                gcNext = true;
            }
        }
    }

    /**
     * The matching "]}" comes from closeFc(), which build() calls.
     */
    private void openFc() {
        fcOpen = true;
        sb.append("{\"type\":\"FeatureCollection\",\"features\":[");
    }

    private void closeFc() {
        closeF();
        if (fcOpen) {
            sb.append("]}");
            fcOpen = false;
            fcNext = false;
        }
    }

    private void openGc() {
        gcOpen = true;
        sb.append("{\"type\":\"GeometryCollection\",\"geometries\":[");
    }

    private void closeGc() {
        if (gcOpen) {
            sb.append("]}");
            gcOpen = false;
            gcNext = false;
        }
    }

    private void openF() {
        fOpen = true;
        sb.append("{\"type\":\"Feature\",\"geometry\":");
    }

    private void closeF() {
        closeP();
        if (fOpen) {
            sb.append('}');
            fOpen = false;
        }
    }

    private void openP() {
        pOpen = true;
        sb.append("\"properties\":{");
    }

    private void closeP() {
        if (pOpen) {
            sb.append('}');
            pOpen = false;
        }
    }

    /**
     * Opens the coordinates array; closeG() closes both the array and the geometry object.
     */
    private void openG(String type) {
        sb.append("{\"type\":\"").append(type).append("\",\"coordinates\":[");
    }

    private void closeG() {
        sb.append("]}");
    }

    private void geometry(LatLon latLon) {
        sb.append(latLon.getLon()).append(',').append(latLon.getLat());
    }

    /**
     * Coordinates are packed longs decoded by LatLon.lonOf and latOf. An empty list writes
     * nothing, which leaves an empty array.
     */
    private void geometry(LatLons latLons) {
        long coord;
        int n = latLons.getSize();
        for (int i=0; i<n; i++) {
            coord = latLons.getCoord(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append('[');
            sb.append(LatLon.lonOf(coord)).append(',').append(LatLon.latOf(coord));
            sb.append(']');
        }
    }

    /**
     * Wraps each list in its own bracket pair by opening with '[' and separating lists with "],[";
     * an empty array writes "[]".
     */
    private void geometry(LatLons[] latLonsi) {
        sb.append('[');
        for (int i=0; i<latLonsi.length; i++) {
            if (i > 0) {
                sb.append("],[");
            }
            geometry(latLonsi[i]);
        }
        sb.append(']');
    }



}
