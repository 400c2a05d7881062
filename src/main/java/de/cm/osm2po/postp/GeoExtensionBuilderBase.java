/*
 * Builds a location-aware extension from objects supplied by a subclass, and either keeps it as a
 * standalone file or appends it to the graph file. run walks getSource(), skips elements for which
 * zoneIdsOf returns null, and for each kept element records it in an on-disk index, stores its
 * clazz at the index position, maps its id to that position, adds its name tokens to a dictionary
 * and maps each distinct zone id to the position. It then writes a type byte, placeholder header
 * fields, the clazz array, the sorted id and zone bags, the index and the dictionary, and reopens
 * the file to fill in the version, the zone size and the section offsets. associateNames produces
 * the dictionary entries from the element's name and, for tagged elements, its tags.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.model.OsmObjectTagged;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * A template for location-aware Extensions.
 *
 * @see #associateNames
 */
@SuppressWarnings("SameParameterValue")
public abstract class GeoExtensionBuilderBase<T extends Var<?> & OsmObject> implements PostProcessor {

    public static final int COMPAT_VERSION = 1;

    protected Log log;
    protected byte extensionId;
    private String tokenizers;

    /**
     * Collects the lowercased full name of the element and its tokens (name and, if tagged, tags),
     * skipping tokens shorter than 3 characters or leading the combined text.
     *
     * @param element the element whose names are collected.
     * @return the names, empty if the element has no name.
     */
    protected VarString[] associateNames(T element) {
        // An element without a name yields no entries even if it has tags, because tags are only
        // read inside this branch.
        VarString fullName = element.getName();
        if (null != fullName && !fullName.isEmpty()) {
            String tags = fullName.toString();
            if (element instanceof OsmObjectTagged) {
                VarString moreTags = ((OsmObjectTagged) element).getTags();
                if (moreTags != null && !moreTags.isEmpty())
                    tags += tokenizers.charAt(0) + moreTags.toString();
            }
            tags = tags.toLowerCase();
            VarString[] vsTags = new VarString[1];
            int nTags = 0;
            // The whole lowercased name is always the first entry, even when shorter than 3
            // characters.
            vsTags[nTags++] = fullName.toLowerCase();
            StringTokenizer tokenizer = new StringTokenizer(tags, tokenizers);
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken().trim();
                if (token.length() < 3)
                    continue;
                // A token that is a prefix of the combined text is skipped because the full name
                // entry already starts with it. Example with the default tokenizers: name "Main
                // Street" and tags "hwy" give "main street|hwy"; "main" is skipped, "street" and
                // "hwy" are kept, so the result is ["main street", "street", "hwy"].
                if (tags.startsWith(token))
                    continue;
                // The array starts with one slot and doubles whenever it is full.
                if (nTags == vsTags.length)
                    vsTags = Arrays.copyOf(vsTags, nTags * 2);
                vsTags[nTags++] = new VarString(token);
            }
            // Trimmed to the number of entries actually filled.
            return Arrays.copyOf(vsTags, nTags);
        }
        return new VarString[0];
    }

    /**
     * @return a source which yields a list of <T>s.
     */
    protected abstract Iterable<T> getSource();

    /**
     * Returns a series of zoneIds for an element to build a zoneBag.
     * <p/>
     * If null the element will be ignored.
     *
     * @param element the element to locate.
     * @param zoneSize the configured zone size.
     * @return a series of zoneIds for {@code element}.
     */
    protected abstract int[] zoneIdsOf(T element, byte zoneSize);

    /**
     * @return the type of the bean handled by this extension builder.
     * @see de.cm.osm2po.primitives.VarTypeDesk
     */
    protected abstract Class<? extends Var<?>> forExtensionClass();

    @Override
    public void run(Config config, int index) throws Exception {

        log = config.getLog();
        File workDir = config.getWorkDir();
        File graphFile = null;
        String prep = Config.POSTP(index) + ".";

        extensionId = Byte.valueOf(config.getProperty(prep + "extensionId", "0"));
        tokenizers = config.getProperty(prep + "tokenizers", "| .:-[]()");
        byte zoneSize = Byte.parseByte(config.getProperty(prep + "zoneSize", "1"));
        // When noDic is missing, Boolean.valueOf(null) is false, so the dictionary is built unless
        // noDic is true.
        boolean buildDic = !Boolean.valueOf(config.getProperty(prep + "noDic"));
        String beanFilePath = config.getProperty(prep + "beanFile");
        // With beanFile set, the result is a standalone file and the graph is not looked up;
        // otherwise a temporary file in workDir is built, appended to the graph and deleted.
        boolean isolateBean = beanFilePath != null;
        File beanFile = isolateBean ? new File(beanFilePath) : Utils.createTmpFile(workDir);

        if (isolateBean) {
            log.info("Building isolated " + forExtensionClass().getSimpleName() + " " + beanFile);
        } else {
            graphFile = config.findGraphFile();
            if (null == graphFile)
                return;
            // An extension with the same class and id is not built a second time.
            if (new GraphHeader(graphFile).isExtensionExist(forExtensionClass(), this.extensionId)) {
                log.error("Extension " + forExtensionClass().getSimpleName() + "#" + this.extensionId + " already exists");
                return;
            }
        }

        IntIntBag objZoneBag = new IntIntBag();      // Pointer to objIndex

        IndexRaw<T> objIndex = new IndexRaw<>();
        objIndex.create(workDir, log);

        Dictionary objDic = new Dictionary();
        objDic.create(workDir, log);

        // Holds each kept element's clazz at its index position; it grows by doubling when idx
        // reaches its length, so it relies on idx rising one step at a time.
        byte[] clazzes = new byte[256];
        LongIntBag id2IdxBag = new LongIntBag();

        int nObjects = 0;
        for (T osmObject : getSource()) {
            final int[] zoneIds = zoneIdsOf(osmObject, zoneSize);
            if (zoneIds != null) {
                final VarString[] dicNames = associateNames(osmObject);

                int idx = objIndex.push(osmObject);
                if (idx == clazzes.length)
                    clazzes = Arrays.copyOf(clazzes, idx * 2);
                clazzes[idx] = osmObject.getClazz();
                id2IdxBag.add(osmObject.getId(), idx);

                // buildDic is checked per name, so with noDic set the names are still computed but
                // none are added.
                if (dicNames != null)
                    for (VarString dicName : dicNames)
                        if (buildDic && dicName != null && !VarString.EMPTY.equals(dicName)) {
                            objDic.add(idx, dicName.toString().toLowerCase());
                        }

                // Duplicate zone ids are removed so each zone and index pair is added once.
                for (int zoneId : ArrayUtils.intArrayDistinct(zoneIds))
                    objZoneBag.add(zoneId, idx); // from zoneId to obj idx
            }
            // Counts every source element, kept or not, so the summary below reports kept against
            // seen.
            nObjects++;
            if ((nObjects % 2500) == 0)
                log.progress(Utils.DF(nObjects) + " " + osmObject.getClass().getSimpleName() + "s processed.");
        }

        // Trimmed to exactly one entry per indexed element.
        clazzes = Arrays.copyOf(clazzes, objIndex.getIndexSize());
        log.progress("Sorting IdToIdxs");
        id2IdxBag.sort();
        log.progress("Sorting touched ZoneIds");
        objZoneBag.sort();
        log.info(Utils.DF(objIndex.getIndexSize()) + " of " + Utils.DF(nObjects) + " Elements written, " + Utils.DF(objZoneBag.getSize()) + " ZoneIds touched.");

        if (beanFile.getParentFile() != null)
            beanFile.getParentFile().mkdirs();
        OutStream osExt = new OutStreamDisk(beanFile);
        // The type byte comes first; the header written after it is later overwritten in place.
        osExt.writeByte(VarTypeDesk.typeIdOf(forExtensionClass()));
        // header placeholders, patched below
        osExt.writeInt(0);    //  [ 4] compat version
        osExt.writeByte((byte) 0);  //  [ 1] zoneSize
        osExt.writeLong(0); //	(8) obj-pos 	    objIdx
        osExt.writeLong(0); //	(8) name-pos 	    dictionary
        osExt.writeLong(0); //	(8) eof-pos 		EOF

        log.progress("Writing Clazzes for Entries");
        new VarByteArray(clazzes).writeToStream(osExt);

        log.progress("Writing IdToIdxBag");
        id2IdxBag.writeToStream(osExt);
        // Each bag is cleared once written, as it is not used again.
        id2IdxBag.clear();

        log.progress("Writing ZoneBag");
        objZoneBag.writeToStream(osExt);
        log.debug(Utils.DF(objZoneBag.getSize()) + " Zones written.");
        objZoneBag.clear();

        log.progress("Building Index");
        // Each section's start position is captured just before that section is written.
        final long objIndexPos = osExt.getWriteIndex();
        objIndex.build(osExt);

        log.progress("Building Dictionary");
        final long objDicPos = osExt.getWriteIndex();
        objDic.build(osExt);

        final long eofPos = osExt.getWriteIndex();
        osExt.close();

        // positions are relative to the data following the leading type byte
        RandomAccessDisk raExt = new RandomAccessDisk(beanFile, false);
        // Position 1 skips the type byte, and the values below overwrite the placeholders in the
        // same order and sizes: 4, 1, 8, 8 and 8 bytes.
        raExt.setWriteIndex(1);
        raExt.writeInt(COMPAT_VERSION);
        raExt.writeByte(zoneSize);
        // Subtracting 1 turns file positions into offsets after the type byte; an index starting
        // at file byte 100 is stored as 99.
        raExt.writeLong(objIndexPos - 1);
        raExt.writeLong(objDicPos - 1);
        raExt.writeLong(eofPos - 1);
        raExt.close();

        if (isolateBean)
            log.info(beanFile.getAbsolutePath() + " created");
        else
            addToGraphFile(beanFile, graphFile);

        // Only the temporary file is deleted; an isolated bean file is kept.
        if (!isolateBean)
            beanFile.delete();

    }

    private void addToGraphFile(File extensionFile, File graphFile) throws Exception {
        // The size excludes the leading type byte, which is read off below before the rest is
        // copied.
        long size = extensionFile.length() - 1;
        Class<? extends Var<?>> varClass = forExtensionClass();
        byte varType = VarTypeDesk.typeIdOf(varClass);
        log.info("Writing " + varClass.getSimpleName() + "#" + this.extensionId + " from " + extensionFile.getName() + " to " + graphFile.getName() + " [" + Utils.DF2(size / (1024D * 1024)) + "M]");
        InStream inStream = new InStreamDisk(extensionFile);
        // Reading the type byte both checks it and leaves the stream at the header, which is where
        // the size bytes passed to addExtension begin.
        byte varBeanType = inStream.readByte();
        if (varType != varBeanType)
            throw new RuntimeException("VarBean- and Var-Type do not match");
        GraphBuilder.addExtension(graphFile, varType, this.extensionId, size, inStream);
        inStream.close();
    }
}
