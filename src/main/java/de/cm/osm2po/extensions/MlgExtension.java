package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.InStream;

import java.io.File;
import java.util.Properties;

/**
 * Multi-level data: a level per edge index, the number of levels and the top cell size in
 * degrees. Read by OverlayMultilevelEdgeRouter; nothing in the project builds it. Layout:
 * {@code int compat=1 | int numberOfLevels | long maxCellSize (double bits) | int n | n bytes}.
 */
public class MlgExtension extends GraphExtension<MlgExtension> {

    public static final int COMPAT_VERSION = 1;

    private byte[] levels;
    private int numberOfLevels;
    private double maxCellSize;

    @Override
    public void connect(File file, long offset, Log log, Properties props) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public MlgExtension readFromStream(InStream inStream) {
        // The version is checked before anything else, so a foreign layout never fills the fields.
        int compat = inStream.readInt();
        if (compat != COMPAT_VERSION) {
            throw new RuntimeException("Incompatible Extension Version " + compat
                    + ". Version " + COMPAT_VERSION + " required!");
        }
        numberOfLevels = inStream.readInt();
        // The double is stored as its raw long bits, so it reads back exactly.
        maxCellSize = Double.longBitsToDouble(inStream.readLong());
        // A count of 0 gives an empty array; a negative count throws.
        levels = new byte[inStream.readInt()];
        // Skips the read for an empty array.
        if (levels.length > 0) {
            inStream.readBytes(levels);
        }
        return this;
    }

    /**
     * @return the level of each edge, indexed by edge idx
     */
    public byte[] getBytes() {
        // The array itself, null until readFromStream has run.
        return levels;
    }

    public double getMaxCellSize() {
        return maxCellSize;
    }

    public int getNumberOfLevels() {
        return numberOfLevels;
    }

    @Override
    public String toString() {
        // Guards against toString before readFromStream.
        return getClass().getSimpleName() + " levels=" + numberOfLevels + " maxCellSize=" + maxCellSize
                + " edges=" + (null == levels ? 0 : levels.length);
    }
}
