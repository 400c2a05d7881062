package de.cm.osm2po.extensions;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

public class PoiExtension extends GeoExtensionBase<OsmNode> {

    /**
     * Mutable result holder, reused while a search narrows the distance.
     */
    public static final class PoiIndexAndDistance {
        public int    index;
        public double distance;
    }

    /**
     * Scratch node of this extension that reads only the coordinate, plus the id, clazz and flags
     * if their bits are set. All its scans use it, which is why findCloserPoiByCoordinate is
     * synchronized.
     */
    private final OsmNode essentialNode = new OsmNode(){
        @Override
        public void writeToStream(OutStream outStream) {
            throw new RuntimeException("writeToStream not supported: " + getClass().getSimpleName());
        }

        @Override
        public OsmNode readFromStream(InStream inStream) {
            clear();
            coord = inStream.readLong();
            // Mask to read the flag byte as unsigned 0..255.
            int internFlags = inStream.readByte() & 0xff;
            if ((internFlags & INTERN_FLAG_HAS_ID) != 0) setId(     VarNum.readUnsigned(inStream));
            if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0) setClazz(  inStream.readByte());
            if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0) setFlags( (int) VarNum.readUnsigned(inStream));
            return this;
        }
    };

    @Override
    public OsmNode[] findByCoordinate(double lat, double lon, ClazzFlagPredicate filter) {
        OsmNode osmNode = findClosestPoiByCoordinate(lat, lon, filter);
        // Wraps the single closest node; null when nothing matches in the zone.
        return null == osmNode ? null : new OsmNode[]{osmNode};
    }

    /**
     * @param lat The common latitude
     * @param lon The common longitude
     * @param filter An initialized predicate to filter clazzes
     *
     * @return The closest osm-node in the zone of the coordinate or null
     */
    public OsmNode findClosestPoiByCoordinate(final double lat, final double lon, final ClazzFlagPredicate filter){
        OsmNode closestPoi = null;
        // MAX_VALUE as the starting distance accepts any match.
        PoiIndexAndDistance closestIndex = findCloserPoiByCoordinate(lat, lon, filter, Double.MAX_VALUE, false);
        if (closestIndex != null) {
            // A fresh node is read so the caller does not hold the scratch node.
            closestPoi = findByIndex(closestIndex.index, new OsmNode());
        }
        return closestPoi;
    }

    /**
     * @param lat The common latitude
     * @param lon The common longitude
     * @param filter An initialized predicate to filter clazzes
     * @param currentDist The distance to your last point
     * @param returnFirstFound Answer the first result even if there's a closer one
     *
     * @return Index and distance of a closer poi or null
     */
    public final synchronized PoiIndexAndDistance findCloserPoiByCoordinate
    (final double lat, final double lon,
     final ClazzFlagPredicate filter,
     double currentDist,
     final boolean returnFirstFound) {

        // Only the query's own zone is searched, so a closer POI just across a zone border is
        // missed.
        final int zoneId = ZoneUtils.createZoneId(lat, lon, getZoneSize());
        final int[] poiIdxs = findIndexesForZone(zoneId);

        PoiIndexAndDistance closestPoi = null;

        if (poiIdxs != null){

            for (int i = 0; i < poiIdxs.length; i++){

                final int idx = poiIdxs[i];
                final OsmNode poi = findByIndex(idx, essentialNode);

                if (null == filter || filter.matches(poi)){

                    final double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());

                    // Strictly less: on equal distance the first index found is kept, and nothing
                    // is returned unless it beats the given currentDist.
                    if (dist < currentDist){
                        if (null == closestPoi){
                            closestPoi = new PoiIndexAndDistance();
                        }
                        // Narrowing currentDist makes later candidates compete with the best one
                        // so far.
                        currentDist = dist;
                        closestPoi.index = idx;
                        closestPoi.distance = dist;

                        if (returnFirstFound){
                            return closestPoi;
                        }
                    }
                }
            }
        }

        return closestPoi;
    }

}
