package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.postp.SndExtensionBuilder;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;

import java.io.File;
import java.util.Properties;

/**
 * Street names: a dictionary from lower-cased names and their tokens to forward edge indexes,
 * built by {@link SndExtensionBuilder}. Held in memory, or read from the graph file when
 * SndExtension.fileMode is true.
 */
public class SndExtension extends GraphExtension<SndExtension> {

    private File file;
    private Log log;
    private boolean fileMode;
    private RandomAccess ra;
    private Dictionary dic;

    @Override
    public void connect(File file, long offset, Log log, Properties props) {
        this.file = file;
        this.log = null == log ? Log.empty() : log;
        // File mode needs a file, so an extension from a bean always caches in memory; a missing
        // property counts as false.
        fileMode = file != null && props != null &&
                Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"));
    }

    @Override
    public void disconnect() {
        // ra is set only by readFromStream, so it is null before that.
        if (ra != null) ra.close();
    }

    /**
     * @return the edge indexes whose name is name (exact) or starts with it, or null
     */
    public int[] findByName(String name, boolean exact) {
        if (null == name) return null;
        // dic exists only after readFromStream; the name is lower-cased to match the stored keys.
        return exact ? dic.get(name.toLowerCase()) : dic.findByStartsWith(name.toLowerCase());
    }

    @Override
    public SndExtension readFromStream(InStream inStream) {
        if (null == log) log = Log.empty();
        // dicPos and eofPos count from here, the position of the version int.
        long ptrOffset = inStream.getReadIndex();
        int compatVersion = inStream.readInt();
        if (compatVersion != SndExtensionBuilder.COMPAT_VERSION) {
            throw new RuntimeException("Incompatible Extension Version " + compatVersion +
                    ". Version " + SndExtensionBuilder.COMPAT_VERSION + " required!");
        }
        long dicPos = inStream.readLong();
        long eofPos = inStream.readLong();
        // The header is an int and two longs (20 bytes), so the dictionary must begin right behind
        // it.
        if (ptrOffset + dicPos != inStream.getReadIndex()) {
            throw new RuntimeException("Corrupt File Position of Dictionary");
        }
        if (fileMode) {
            log.info(getClass().getSimpleName() + " uses fileMode");
            // Uses ptrOffset as an absolute position in the graph file, so the stream's read index
            // must equal that file position.
            ra = new RandomAccessDisk(file, true);
            ra.setReadIndex(ptrOffset + dicPos);
            // Moves the stream past the dictionary, to eofPos, for whatever block follows.
            inStream.skip(eofPos - dicPos);
        } else {
            ra = new RandomAccessMemory();
            byte[] buf = new byte[4096];
            for (long nLeft = eofPos - dicPos; nLeft > 0; ) {
                // Shrinks the last chunk so no byte beyond the block is read; 10000 bytes go as
                // 4096, 4096 and 1808.
                if (nLeft < buf.length) buf = new byte[(int) nLeft];
                int nRead = inStream.readBytes(buf);
                // Only nRead bytes are used, so short reads are handled.
                ra.writeBytes(buf, nRead);
                nLeft -= nRead;
            }
            // The dictionary reads from the start of the cached bytes.
            ra.setReadIndex(0);
            log.info((eofPos - dicPos) + " bytes of street names cached");
        }
        dic = new Dictionary();
        dic.connect(ra);
        return this;
    }
}
