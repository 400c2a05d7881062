package de.cm.osm2po.service;

import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Properties;

/**
 * Parsers of request parameters shared by the handlers.
 */
public final class ServiceHelpers {

    private ServiceHelpers() {
    }

    /**
     * Returns def when the key is absent; a malformed value throws ERR_PARAMETER_INVALID.
     */
    public static double parseDoubleProperty(Properties p, String key, double def) throws ServiceException {
        // A present but empty or blank value is not treated as absent: it fails to parse and
        // throws.
        String val = p.getProperty(key);
        if (null == val) {
            return def;
        }
        try {
            // Besides plain numbers, Double.parseDouble also accepts "NaN" and "Infinity", which
            // pass through unchecked.
            return Double.parseDouble(val.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, key, val);
        }
    }

    /**
     * Parses a vertex id or a coordinate "lat;lon". A coordinate is snapped onto the nearest edge
     * when allowOverlay is true, else onto the closest vertex. Unparsable input throws
     * ERR_SOURCE_INVALID or ERR_TARGET_INVALID, nothing found ERR_SOURCE_NOT_FOUND or
     * ERR_TARGET_NOT_FOUND.
     */
    public static OverlayNode parseNode(Graph g, String spec, boolean allowOverlay, boolean isSource) throws ServiceException {
        ErrorEnum errInvalid = isSource ? ErrorEnum.ERR_SOURCE_INVALID : ErrorEnum.ERR_TARGET_INVALID;
        ErrorEnum errNotFound = isSource ? ErrorEnum.ERR_SOURCE_NOT_FOUND : ErrorEnum.ERR_TARGET_NOT_FOUND;
        if (null == spec) {
            throw new ServiceException(errInvalid, "");
        }
        spec = spec.trim();
        // The -1 limit keeps trailing empty parts, so "52.5;13.4;" has three parts and is rejected
        // instead of being read as a coordinate.
        String[] latLon = spec.split(";", -1);
        try {
            if (1 == latLon.length) {
                int vertexId = Integer.parseInt(spec);
                // Vertex 0 is the null vertex, so valid ids start at 1.
                if (vertexId < 1) {
                    throw new ServiceException(errInvalid, spec);
                }
                // getEdgeEntries has one slot per vertex id, so its length is the first id that
                // does not exist.
                if (vertexId >= g.getEdgeEntries().length) {
                    throw new ServiceException(errNotFound, spec);
                }
                return new OverlayNode(vertexId);
            }
            if (2 == latLon.length) {
                float lat = Float.parseFloat(latLon[0].trim());
                float lon = Float.parseFloat(latLon[1].trim());
                // An out-of-range coordinate skips this block and ends in the invalid error, not
                // in not-found. NaN fails both comparisons and is rejected the same way.
                if (Math.abs(lat) <= 90f && Math.abs(lon) <= 180f) {
                    if (allowOverlay) {
                        OverlayNode node = new OverlayNode(lat, lon);
                        if (!node.snap(g, null)) {
                            throw new ServiceException(errNotFound, spec);
                        }
                        return node;
                    }
                    int vertexId = g.findClosestVertexId(lat, lon);
                    // A result below 1 counts as no vertex found.
                    if (vertexId < 1) {
                        throw new ServiceException(errNotFound, spec);
                    }
                    return new OverlayNode(vertexId);
                }
            }
        } catch (NumberFormatException e) {
            // falls through to the invalid-input error
        }
        // Reached for a wrong number of parts, an out-of-range coordinate or an unparsable number.
        throw new ServiceException(errInvalid, spec);
    }

    /**
     * Reads bbox=lat1;lon1;lat2;lon2 (any two opposite corners); without it the whole world.
     */
    public static Bounding parseBounding(Properties p) throws ServiceException {
        String val = p.getProperty("bbox");
        if (null == val) {
            return new Bounding(-90, -180, 90, 180);
        }
        // Without a limit, trailing empty parts are dropped, so "52;13;53;14;" still counts as
        // four parts.
        String[] parts = val.split(";");
        if (parts.length == 4) {
            try {
                double lat1 = Double.parseDouble(parts[0].trim());
                double lon1 = Double.parseDouble(parts[1].trim());
                double lat2 = Double.parseDouble(parts[2].trim());
                double lon2 = Double.parseDouble(parts[3].trim());
                // Corners are ordered by min and max, so 53;14;52;13 and 52;13;53;14 give the same
                // box. The values themselves are not range-checked.
                return new Bounding(Math.min(lat1, lat2), Math.min(lon1, lon2), Math.max(lat1, lat2), Math.max(lon1, lon2));
            } catch (NumberFormatException e) {
                // falls through to the invalid-parameter error
            }
        }
        throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "bbox", val);
    }
}
