package de.cm.osm2po.misc;

/**
 * Zones are the cells of a grid over the earth; a cell is zoneSize tenths of a degree wide and
 * high (zoneSize 1 is about 11 km). A coordinate on a cell border belongs to the cell north and
 * east of it.
 */
public final class ZoneUtils {

    private ZoneUtils() {
    }

    private static int cellSize(int zoneSize) {
        // A zoneSize below 1 is treated as 1.
        return Math.max(1, zoneSize);
    }

    private static int row(double lat, int cellSize) {
        int max = (1800 - 1) / cellSize;
        // Latitude 90 would fall in row 1800/cellSize and is clamped into the last row. Values off
        // the grid are clamped the same way.
        return Math.max(0, Math.min(max, (int) Math.floor((lat + 90) * 10 / cellSize)));
    }

    private static int col(double lon, int cellSize) {
        int max = (3600 - 1) / cellSize;
        return Math.max(0, Math.min(max, (int) Math.floor((lon + 180) * 10 / cellSize)));
    }

    private static int nCols(int cellSize) {
        // This equals ceil(3600/cellSize), e.g. 515 for cellSize 7, since 515*7 covers 3600.
        return (3600 - 1) / cellSize + 1;
    }

    public static int createZoneId(double lat, double lon, int zoneSize) {
        int cs = cellSize(zoneSize);
        // The id is row-major: with zoneSize 1, lat 0 and lon 0 give row 900, col 1800 and id
        // 900*3600+1800 = 3241800.
        return row(lat, cs) * nCols(cs) + col(lon, cs);
    }

    /**
     * @return the ids of every zone that the box touches, borders included
     */
    public static int[] createZoneIds(double minLat, double minLon, double maxLat, double maxLon, int zoneSize) {
        int cs = cellSize(zoneSize);
        int r0 = row(minLat, cs), r1 = row(maxLat, cs);
        int c0 = col(minLon, cs), c1 = col(maxLon, cs);
        // The min values must not exceed the max values, or the size becomes zero or negative.
        int[] ids = new int[(r1 - r0 + 1) * (c1 - c0 + 1)];
        int n = 0;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                ids[n++] = r * nCols(cs) + c;
            }
        }
        return ids;
    }
}
