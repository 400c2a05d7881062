package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.postp.GeoExtensionBuilderBase;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray;

import java.io.File;
import java.util.Properties;

/**
 * Geo index over nodes or ways read from a stream. The raw index and the dictionary sit either in
 * memory or in the file, while class bytes, the id map and the zone map are always held in memory.
 * Call connect before readFromStream so the file mode and file are known.
 */
public abstract class GeoExtensionBase<T extends Var<?> & OsmObject> extends GraphExtension<GeoExtensionBase<T>> {

    private IndexRaw<T> index;
    private Dictionary dic;
    private IntIntBag objZoneBag;
    private File file;
    private RandomAccess ra;
    private Log log;
    private boolean fileMode;
    private byte zoneSize;
    private LongIntBag id2IdxBag;
    private byte[] idxClazzes;

    public abstract T[] findByCoordinate(double lat, double lon, ClazzFlagPredicate filter);

    protected final Log getLog() {
        return log;
    }

    /**
     * @return The zone size used in e.g. {@link #findIndexesForZone(double, double)}
     */
    public final int getZoneSize(){
        return zoneSize;
    }

    @Override
    public final void connect(File file, long offset, Log log, Properties props) {
        this.file = file;
        this.log = null == log ? Log.empty() : log;
        // File mode needs a file and the property "<SimpleName>.fileMode" set to true; without a
        // file, data must always be copied into memory.
        fileMode = file != null && props != null &&
                Boolean.valueOf(props.getProperty(this.getClass().getSimpleName() + ".fileMode"));
    }
    @Override
    public final void disconnect() {
        // Throws if readFromStream never ran, since ra is only set there.
        ra.close();
    }

    /**
     * @return The number of objects cached in the raw index.
     */
    public final int getIndexLength(){
        return index.getIndexSize();
    }

    /**
     * @param index The index of the object
     * @return The clazz of the object at the given index.
     */
    public final byte findClazzByIndex(final int index){
        // No bounds check; index must lie in 0 to getIndexLength() - 1.
        return idxClazzes[index];
    }

    public final int findIndexForId(final long id) {
        final int idx = id2IdxBag.get(id);
        // The bag answers Integer.MIN_VALUE for an unknown id; callers get -1 instead.
        if (Integer.MIN_VALUE == idx) return -1;
        return idx;
    }

    /**
     * @param index The object index
     * @param osmObject An instance where the result is stored in
     * @return The object at the given index or null
     */
    public final T findByIndex(int index, T osmObject) {
        final T obj = this.index.fetch(index, osmObject);
        if (null == obj) return null;
        obj.setIndex(index);
        return obj;
    }

    /**
     * An unknown id passes -1 on to findByIndex, so the result depends on how the raw index
     * handles -1.
     */
    public final T findById(long id, T osmObject) {
        int idx = findIndexForId(id);
        return findByIndex(idx, osmObject);
    }

    /**
     * @param zoneId The zoneId
     * @return An array of object indexes tagged to the given zone
     */
    public final int[] findIndexesForZone(final int zoneId){
        return objZoneBag.getAll(zoneId);
    }

    /**
     * @param lat The latitude in WGS-84
     * @param lon The longitude in WGS-84
     * @return An array of object indexes tagged to the zone of the given coordinate
     */
    public final int[] findIndexesForZone(final double lat, final double lon) {
        final int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        return findIndexesForZone(zoneId);
    }

    /**
     * This method checks if there's at least one object
     * in the same zone linked to given coordinate.
     *
     * @param lat The latitude in WGS-84
     * @param lon The longitude in WGS-84
     * @return True if at least one object was found nearby.
     */
    public final boolean isNearby(final double lat, final double lon){
        final int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        // Only the presence of a zone entry is tested, not which objects it holds or how far away
        // they are.
        final int nearZone = objZoneBag.get(zoneId);
        return nearZone != Integer.MIN_VALUE;
    }

    /**
     * Looks up the lower-cased name in the dictionary, either exactly or by prefix.
     *
     * @return null if the name is null, otherwise the dictionary's result
     */
    public final int[] findByName(final String name, final boolean exact){
        int[] foundIds = null;
        if (name != null){
            // Lookup keys are lower-cased here, so any casing of the name finds the same entries.
            if (exact) foundIds = dic.get(name.toLowerCase());
            else foundIds = dic.findByStartsWith(name.toLowerCase());
        }
        return foundIds;
    }

    @Override
    public final GeoExtensionBase<T> readFromStream(final InStream inStream) {
        // Guards against readFromStream being called without connect.
        if (null == log) log = Log.empty();

        long ptrOffset = inStream.getReadIndex();
        int compatVersion = inStream.readInt();
        if (compatVersion != GeoExtensionBuilderBase.COMPAT_VERSION){
            throw new RuntimeException(
                    "Incompatible Extension Version " + compatVersion +
                            ". Version " + GeoExtensionBuilderBase.COMPAT_VERSION + " required!");
        }

        // Zone size comes from the file, so zone ids made in queries match those built at write
        // time.
        zoneSize = inStream.readByte();
        long ptrIndex = inStream.readLong();
        long ptrDic = inStream.readLong();
        final long ptrEof = inStream.readLong();
        idxClazzes = (new VarByteArray()).readFromStream(inStream).getBytes();
        id2IdxBag = (new LongIntBag()).readFromStream(inStream);
        objZoneBag = (new IntIntBag()).readFromStream(inStream);

        final long objZoneBagSize = inStream.getReadIndex() - ptrOffset;
        log.debug(Utils.DF(objZoneBag.getSize()) + " zones cached  [" +
                Utils.DF2(objZoneBagSize / 1048576d) + "M]");

        // Bytes holding the index and the dictionary, from the index pointer to the end pointer;
        // these are what get cached.
        final long sizeWithoutPreCache = ptrEof - ptrIndex;

        // ptrIndex is relative to the start of the extension, so the header and bags must end
        // exactly where the index begins.
        if (ptrOffset + ptrIndex != inStream.getReadIndex()){
            throw new RuntimeException("Corrupt File Position of Index");
        }

        // Frees memory before a possibly large in-memory copy is made.
        System.gc();

        if (fileMode) {

            log.info(this.getClass().getSimpleName() + " uses fileMode");
            ra = new RandomAccessDisk(file, true);
            // The index and dictionary stay in the file; the stream moves past them.
            inStream.skip(sizeWithoutPreCache);
        }
        else {

            long nLeft = sizeWithoutPreCache; // index and dictionary

            try {

                ra = new RandomAccessMemory();
                long nReadTotal = 0;
                byte[] buf = new byte[4096];

                for (long loop = 0; nLeft > 0; loop++){

                    // Shrinks the last buffer so no bytes past ptrEof are read; e.g. 10000 bytes
                    // become two 4096 reads and one 1808 read.
                    if (nLeft < buf.length)
                        buf = new byte[(int) nLeft];

                    int nRead = inStream.readBytes(buf);
                    nLeft -= nRead;
                    ra.writeBytes(buf, nRead);

                    nReadTotal = sizeWithoutPreCache - nLeft;

                    // Progress is logged every 4096 buffers, about every 16 MB.
                    if (loop % 4096 == 0){
                        log.progress("" +
                                Utils.DF(nReadTotal) +
                                " of " +
                                Utils.DF(sizeWithoutPreCache) +
                                " bytes cached - " +
                                Utils.MB());
                    }
                }

                /**
                 * The in-memory copy starts at the index,
                 * so the pointers become relative to it.
                 */

                log.info(Utils.DF(sizeWithoutPreCache) + " bytes cached - " + Utils.MB());
                // The memory copy starts at the index, so the dictionary pointer is shifted by
                // ptrIndex and both bases become 0.
                ptrDic -= ptrIndex;
                ptrIndex = 0;
                ptrOffset = 0;
            }
            catch (OutOfMemoryError ome){

                // Drops the partial copy before falling back, so disk access does not compete with
                // it for memory.
                ra.clear();

                // Without a file there is nothing to fall back to, so the error is rethrown.
                if (null == file) throw ome;

                log.error("Out of memory. Falling back to isolated Disk Access");
                // Pointers stay file-relative here, so ptrOffset is still added when seeking
                // below.
                ra = new RandomAccessDisk(file, true);
                /**
                 * Skipping the rest of the bytes not yet read.
                 */
                inStream.skip(nLeft);
            }
        }

        /**
         * Here we warp back to the start of the index in the RandomAccess object
         */

        ra.setReadIndex(ptrIndex + ptrOffset);
        // Index and dictionary share one RandomAccess; each connect reads from the position set
        // just before it.
        index = new IndexRaw<T>();
        index.connect(ra);

        ra.setReadIndex(ptrDic + ptrOffset);
        dic = new Dictionary();
        dic.connect(ra);

        return this;
    }
}
