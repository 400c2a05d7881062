package de.cm.osm2po.extensions;

import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmPolygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounds (administrative boundaries and other polygons), found by name or by a coordinate that
 * lies inside them. Built by {@link de.cm.osm2po.postp.BndExtensionBuilder}.
 */
public class BndExtension extends GeoExtensionBase<OsmPolygon> {

    /**
     * @return every polygon of the coordinate's zone that matches the filter (null matches all)
     * and contains the coordinate; empty if there is none
     */
    @Override
    public OsmPolygon[] findByCoordinate(double lat, double lon, ClazzFlagPredicate filter) {
        List<OsmPolygon> found = new ArrayList<OsmPolygon>();
        // Only polygons indexed for the coordinate's zone are tested; null means none are.
        int[] idxs = findIndexesForZone(lat, lon);
        if (idxs != null) {
            for (int idx : idxs) {
                // A fresh polygon per index, since every match is kept in the list.
                OsmPolygon polygon = findByIndex(idx, new OsmPolygon());
                if (polygon != null && (null == filter || filter.matches(polygon)) && polygon.contains(lat, lon)) {
                    found.add(polygon);
                }
            }
        }
        // Never null; no match gives an empty array.
        return found.toArray(new OsmPolygon[0]);
    }
}
