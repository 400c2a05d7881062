/*
 * Reads the fixed-size header at the start of a graph file, then walks the chain of extension
 * blocks that begins at the stored extension position, recording each block's type, id and payload
 * offset. isGraphFile guards the constructor, so the header reads run only on a file at least
 * HEADER_SIZE bytes long with a matching magic and version. The extension scan needs extPos, so it
 * runs after the header fields are read. Later lookups go through isExtensionExist or the indexed
 * extension getters.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * The header of a graph file and the list of extension blocks appended to it, each
 * {@code [byte varType][byte id][long size][payload]}.
 */
public class GraphHeader {

    static final long MAGIC = 0x32706F4772617068L; // "2poGraph"
    static final int VERSION = 1;
    /**
     * Byte length of the header as the constructor reads it: 8 (magic) + 4 (version) + 3 counts of
     * 4 + 4 float bounds of 4 + 2 positions of 8 = 56.
     */
    static final int HEADER_SIZE = 56;
    /**
     * One byte for the type, one byte for the id and an eight-byte size: 1 + 1 + 8 = 10.
     */
    static final int BLOCK_HEADER_SIZE = 10;

    private final int nVertices;
    private final int nEdges;
    private final int nRecords;
    private final float minLat, minLon, maxLat, maxLon;
    private final long indexPos;
    private final long extPos;

    /**
     * Parallel arrays of extension blocks, valid for indexes below nExtensions; they start with
     * four slots and double whenever they are full.
     */
    private int nExtensions;
    private byte[] extTypes = new byte[4];
    private byte[] extIds = new byte[4];
    private long[] extOffsets = new long[4];

    public GraphHeader(File graphFile) {
        if (!isGraphFile(graphFile)) {
            throw new IllegalArgumentException("Not a graph file: " + graphFile);
        }
        InStream in = new InStreamDisk(graphFile);
        try {
            // Skips the magic and the version, which isGraphFile has already checked.
            in.readLong();
            in.readInt();
            nVertices = in.readInt();
            nEdges = in.readInt();
            nRecords = in.readInt();
            minLat = Float.intBitsToFloat(in.readInt());
            minLon = Float.intBitsToFloat(in.readInt());
            maxLat = Float.intBitsToFloat(in.readInt());
            maxLon = Float.intBitsToFloat(in.readInt());
            indexPos = in.readLong();
            extPos = in.readLong();
        } finally {
            in.close();
        }
        // Must follow the header read, because the scan depends on extPos set above.
        readExtensionBlocks(graphFile);
    }

    private void readExtensionBlocks(File graphFile) {
        long fileLength = graphFile.length();
        // A position of zero or less, or one at or past the end of the file, means there are no
        // blocks, so nExtensions stays 0.
        if (extPos <= 0 || extPos >= fileLength) {
            return;
        }
        RandomAccessDisk ra = new RandomAccessDisk(graphFile, true);
        try {
            // Stops once fewer than BLOCK_HEADER_SIZE bytes remain. For example, a block at 1000
            // with size 20 records payload offset 1010, and the next block is read at 1030.
            for (long pos = extPos; pos + BLOCK_HEADER_SIZE <= fileLength; ) {
                ra.setReadIndex(pos);
                byte varType = ra.readByte();
                byte id = ra.readByte();
                long size = ra.readLong();
                if (nExtensions == extTypes.length) {
                    int n = nExtensions * 2;
                    extTypes = Arrays.copyOf(extTypes, n);
                    extIds = Arrays.copyOf(extIds, n);
                    extOffsets = Arrays.copyOf(extOffsets, n);
                }
                extTypes[nExtensions] = varType;
                extIds[nExtensions] = id;
                extOffsets[nExtensions] = pos + BLOCK_HEADER_SIZE;
                nExtensions++;
                pos += BLOCK_HEADER_SIZE + size;
            }
        } finally {
            ra.close();
        }
    }

    /**
     * Checks magic and version; false for a missing, short or foreign file, never a throw.
     */
    static boolean isGraphFile(File file) {
        if (null == file || !file.isFile() || file.length() < HEADER_SIZE) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return MAGIC == in.readLong() && VERSION == in.readInt();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Linear scan over the recorded blocks; a block counts only if both the class's type id from
     * VarTypeDesk and the block id match.
     */
    public boolean isExtensionExist(Class<? extends Var<?>> clazz, byte id) {
        byte varType = VarTypeDesk.typeIdOf(clazz);
        for (int i = 0; i < nExtensions; i++) {
            if (extTypes[i] == varType && extIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    int getNumberOfVertices() {
        return nVertices;
    }

    int getNumberOfEdges() {
        return nEdges;
    }

    int getNumberOfRecords() {
        return nRecords;
    }

    float getMinLat() {
        return minLat;
    }

    float getMinLon() {
        return minLon;
    }

    float getMaxLat() {
        return maxLat;
    }

    float getMaxLon() {
        return maxLon;
    }

    long getIndexPos() {
        return indexPos;
    }

    int getNumberOfExtensions() {
        return nExtensions;
    }

    byte getExtensionType(int i) {
        return extTypes[i];
    }

    byte getExtensionId(int i) {
        return extIds[i];
    }

    long getExtensionOffset(int i) {
        return extOffsets[i];
    }
}
