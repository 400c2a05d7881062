/*
 * Collects the nodes and ways streamed by a parser into memory, stores each key=value tag once as
 * an integer id, and saves the result as a binary bean file when parsing ends. The parser calls
 * open first, which picks the bean path. Then onNode, onNodeTag and onNodeComplete build node
 * entries keyed by the parsed id, and onWay, onWayTag, onWayNdRef and onWayComplete build ways
 * from the same scratch fields, which each element resets. Ways must come after the nodes they
 * reference. close turns the tag map into a lookup array and writes everything; after
 * readFromStream the model can be renumbered, checked for orphans, or exported as GeoJSON or OSM
 * XML.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.LongSet;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One instance serves as the parser callback target while parsing and as the serializable model
 * afterwards, through the Var read and write methods.
 */
public class QuickNet implements OsmParserHandler, Var<QuickNet> {

    private Log log;
    /**
     * Set in open and used by close, so open must run first.
     */
    private File beanFile;

    /*
     * Holds nodes, mapped by *original* nodeId
     */
    private LinkedHashMap<Long, QuickNode> nodeMap = new LinkedHashMap<Long, QuickNode>();
    /*
     * Hold ways
     */
    private List<QuickWay> wayList = new ArrayList<QuickNet.QuickWay>();

    /*
     * Helper: A temporary aggregated map of <key=value> -> tagId
     */
    private HashMap<String, Integer> tagMap = new HashMap<String, Integer>();

    /*
     * Array of <key=value> indexed by tagId
     */
    private String[] tagArr = new String[0];

    /**
     * Scratch state of the element being parsed: onNode and onWay reset it, and the matching
     * complete callback copies it into a QuickNode or QuickWay.
     */
    private long id;
    private String name;
    private float lat, lon;

    /**
     * Growable buffer of the current way's refs; only the first nNdRefs entries are valid.
     */
    private long[] ndRefs;
    private int nNdRefs;

    /**
     * Tag-id buffer shared by nodes and ways; only the first nTags entries belong to the current
     * element.
     */
    private int[] tags;
    private int nTags;

    public QuickNet() {
        this.ndRefs = new long[4096];
        this.tags = new int[16384]; // TODO DANGER ZONE, think about this!!
        this.nNdRefs = 0;
        this.nTags = 0;
    }

    /**
     * Iterates in map insertion order, i.e. the order in which nodes were parsed or read back.
     */
    public final Collection<QuickNode> nodes() {
        return nodeMap.values();
    }

    public final Collection<QuickWay> ways() {
        return wayList;
    }

    /**
     * Looks up by map key, which is the parsed id until renumberNodeIds rekeys the map to the new
     * ids; unknown refs give null.
     */
    public final QuickNode node(long ndRef) {
        return nodeMap.get(ndRef);
    }

    /**
     * Node of QuickNet.
     * 
     */
    public final static class QuickNode {

        /**
         * May differ from the map key after setId, because the map is not rekeyed here.
         */
        private long id;
        /**
         * Set only by markOrphanedNodes; writeToStream stores neither this flag nor modified, so
         * both are false after readFromStream.
         */
        private boolean orphaned;
        private float lat;
        private float lon;
        /**
         * Set by updatePosition; writeToOsmFile then adds action='modify' to the node.
         */
        private boolean modified;

        // TODO create a Tags class?
        public final int[] tags;

        public QuickNode(long id, float lat, float lon, int[] tags) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.tags = tags;
            this.modified = false;
        }

        public final long getId() {
            return id;
        }

        public final float getLat() {
            return lat;
        }

        public final float getLon() {
            return lon;
        }

        public final void setId(long id) {
            this.id = id;
        }

        public final void updatePosition(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
            this.modified = true;
        }

        @Override
        public String toString() {
            return "#" + id + "(" + lat + "|" + lon + ")";
        }
    }

    /**
     * Way of QuickNet.
     * 
     */
    public final static class QuickWay {

        private long id;
        /**
         * Refs in way order; renumberNodeIds rewrites the entries in place.
         */
        public final long[] ndRefs;

        public final int[] tags;

        /**
         * Kept apart from tags because onWayTag stores the name key here instead of interning it.
         */
        public final String name;

        public QuickWay(long id, long[] ndRefs, int[] tags, String name) {
            this.id = id;
            this.ndRefs = ndRefs;
            this.tags = tags;
            this.name = name;
        }

        public final long getId() {
            return id;
        }

        public final void setId(long id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "#" + id + "[" + ndRefs.length + "]";
        }

    }

    /*
     * tagArr holds tags as strings, indexed by tagId
     */
    public final String getTag(int idx) {
        if (null == this.tagArr)
            return null;
        // Valid ids run from 0 to length-1, e.g. with 3 interned tags, id 3 throws.
        if (idx < 0 || idx > this.tagArr.length - 1)
            throw new ArrayIndexOutOfBoundsException(idx);
        return tagArr[idx];
    }

    /*
     * Internal counter, incremented by adding new tags
     */
    private final void registerElementTag(String key, String value) {
        // The next id is the current map size, so ids run 0, 1, 2 in first-seen order:
        // highway=primary then oneway=yes get 0 and 1, and a later highway=primary reuses 0.
        String kv = key + "=" + value; // TODO optimize this! get rid of string
                                       // garbage
        Integer idx = tagMap.get(kv);
        if (null == idx) {
            idx = tagMap.size();
            tagMap.put(kv, idx);
        }
        // Appends the id for the current element; the complete callbacks copy the first nTags
        // entries.
        tags[nTags++] = idx;
    }

    /*
     * Phase 1 Response to OsmParser.handler
     */

    @Override
    public void open(Config config) {
        try {
            log = config.getLog();
            // The path defaults to quicknet.bean in the work directory, and any missing parent
            // directories are created.
            String beanPath = config.getProperty("parser.handler.beanFile", config.getWorkDir() + "/quicknet.bean");
            beanFile = new File(beanPath);
            File dir = beanFile.getParentFile();
            if(dir != null && !dir.isDirectory()) dir.mkdirs();
            log.progress("creating " + beanFile.getName());
            // If a bean name is configured, this instance is registered in the config under that
            // name, wrapped in a VarBean.
            String bean = config.getProperty("parser.handler.bean");
            if (bean != null) {
                config.putBean(bean, new VarBean(this));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Inverts tagMap into tagArr so getTag can turn an id back into its string. The map is
        // then cleared, so a tag registered after close would start again at id 0.
        tagArr = new String[tagMap.size()];
        for (Map.Entry<String, Integer> tag : tagMap.entrySet())
            tagArr[tag.getValue()] = tag.getKey();
        tagMap.clear();
        // The finally block closes the stream even when serialization throws.
        OutStream outStream = new OutStreamDisk(this.beanFile);
        try {
            new VarBean(this).writeToStream(outStream);
        } finally {
            outStream.close();
        }
        log.info("Bean written to '" + beanFile.getAbsolutePath() + "'");
    }

    @Override
    public void onNode(long id, double lat, double lon) {
        this.id = id;
        // Coordinates are narrowed from double to float, which keeps about 7 significant digits.
        this.lat = (float) lat;
        this.lon = (float) lon;
        // Resets the tag count so this node's tags start at slot 0.
        this.nTags = 0;
    }

    @Override
    public void onNodeAction(String action) {
    }

    @Override
    public void onNodeTag(String key, String value) {
        registerElementTag(key, value);
    }

    @Override
    public void onNodeObj(String key, Object obj) {
    }

    @Override
    public void onNodeComplete() {
        // Copies only the used part of the shared buffer because the next element overwrites it. A
        // repeated id replaces the earlier node but keeps its original insertion position.
        int[] tags = Arrays.copyOf(this.tags, nTags);
        nodeMap.put(id, new QuickNode(id, lat, lon, tags));
    }

    @Override
    public void closeNodeProcessing() {
    }

    @Override
    public void onWay(long id) {
        // Resets refs, name and tags; onWayComplete must follow the refs and tags of this way.
        this.id = id;
        this.nNdRefs = 0;
        this.name = null;
        this.nTags = 0;
    }

    @Override
    public void onWayTag(String key, String value) {
        if ("name".equals(key)) {
            this.name = value;
        } else {
            registerElementTag(key, value);
        }
    }

    @Override
    public void onWayNdRef(long ndRefId) {
        // Nodes must arrive before the ways that use them; a ref to an unseen node aborts parsing.
        if (!nodeMap.containsKey(ndRefId))
            throw new RuntimeException("Node not found #" + ndRefId);
        // Doubles the buffer when it is full, e.g. the 4097th ref grows it from 4096 to 8192
        // entries.
        if (ndRefs.length == nNdRefs)
            this.ndRefs = Arrays.copyOf(ndRefs, nNdRefs * 2);
        ndRefs[nNdRefs++] = ndRefId;
    }

    @Override
    public void onWayObj(String key, Object value) {
    }

    @Override
    public void onWayComplete() {
        // Trims both buffers to their used length, so each way owns its own arrays.
        long[] ndRefs = Arrays.copyOf(this.ndRefs, nNdRefs);
        int[] tags = Arrays.copyOf(this.tags, nTags);
        wayList.add(new QuickWay(id, ndRefs, tags, name));
    }

    @Override
    public void closeWayProcessing() {
    }

    @Override
    public void onRelation(long id) {
    }

    // TODO Support relations!
    @Override
    public void onRelationMember(String type, long ref, String role) {
    }

    @Override
    public void onRelationTag(String key, String value) {
    }

    @Override
    public void onRelationComplete() {
    }

    @Override
    public void closeRelationProcessing() {
    }

    /*
     * Phase 2 - access API
     */

    @Override
    public void writeToStream(OutStream outStream) {
        // Layout: node count, then for each node its map key, id, lat and lon as raw float bits,
        // tag count and tag ids; then way count, and for each way its id, name, ref count, refs,
        // tag count and tag ids; finally the tag string table. readFromStream reads in exactly
        // this order.
        outStream.writeInt(nodeMap.size());
        for (Map.Entry<Long, QuickNode> entry : nodeMap.entrySet()) {
            long ndRef = entry.getKey();
            QuickNode qn = entry.getValue();
            // Both map key and id are written because setId can make them differ.
            outStream.writeLong(ndRef);
            outStream.writeLong(qn.id);
            outStream.writeInt(Float.floatToIntBits(qn.lat));
            outStream.writeInt(Float.floatToIntBits(qn.lon));
            // Null tags are written as a count of zero.
            int nTags = null == qn.tags ? 0 : qn.tags.length;
            outStream.writeInt(nTags);
            for (int i = 0; i < nTags; i++) {
                outStream.writeInt(qn.tags[i]);
            }
        }
        outStream.writeInt(wayList.size());
        for (QuickWay qw : wayList) {
            outStream.writeLong(qw.id);
            new VarString(qw.name).writeToStream(outStream);
            outStream.writeInt(qw.ndRefs.length);
            for (long ndRef : qw.ndRefs) {
                outStream.writeLong(ndRef);
            }
            int nTags = null == qw.tags ? 0 : qw.tags.length;
            outStream.writeInt(nTags);
            for (int i = 0; i < nTags; i++) {
                outStream.writeInt(qw.tags[i]);
            }
        }
        outStream.writeInt(tagArr.length);
        for (String tag : tagArr) {
            new VarString(tag).writeToStream(outStream);
        }
    }

    @Override
    public QuickNet readFromStream(InStream inStream) {
        // Replaces all current state. Zero-length tag and ref arrays come back as null, so readers
        // must check for null.
        int nNodes = inStream.readInt();
        nodeMap.clear();
        nodeMap = new LinkedHashMap<Long, QuickNode>(nNodes);
        for (int i = 0; i < nNodes; i++) {
            long ndRef = inStream.readLong();
            long id = inStream.readLong();
            float lat = Float.intBitsToFloat(inStream.readInt());
            float lon = Float.intBitsToFloat(inStream.readInt());
            int[] tags = new int[inStream.readInt()];
            if (0 == tags.length)
                tags = null;
            else
                for (int j = 0; j < tags.length; j++)
                    tags[j] = inStream.readInt();
            nodeMap.put(ndRef, new QuickNode(id, lat, lon, tags));
        }
        int nWays = inStream.readInt();
        wayList.clear();
        wayList = new ArrayList<QuickNet.QuickWay>(nWays);
        for (int i = 0; i < nWays; i++) {
            long id = inStream.readLong();
            String name = new VarString().readFromStream(inStream).toString();
            // An empty name is read back as null.
            if (0 == name.length())
                name = null;
            long[] refs = new long[inStream.readInt()];
            if (0 == refs.length)
                refs = null;
            else
                for (int j = 0; j < refs.length; j++)
                    refs[j] = inStream.readLong();
            int[] tags = new int[inStream.readInt()];
            if (0 == tags.length)
                tags = null;
            else
                for (int j = 0; j < tags.length; j++)
                    tags[j] = inStream.readInt();
            wayList.add(new QuickWay(id, refs, tags, name));
        }
        // Restores the id-to-string table directly; tagMap stays empty because no further tags are
        // interned after loading.
        tagArr = new String[inStream.readInt()];
        for (int i = 0; i < tagArr.length; i++) {
            tagArr[i] = new VarString().readFromStream(inStream).toString();
        }
        return this;
    }

    /**
     * Numbers ways and nodes separately from 1 with step 1, in list order and insertion order.
     */
    public final QuickNet renumberIds() {
        renumberWayIds(1, 1);
        renumberNodeIds(1, 1);
        return this;
    }

    // TODO create enumeration base class and subclass
    public final QuickNet renumberWayIds(long firstId, long step) {
        // Assigns ids in list order, e.g. firstId 100 and step 10 give 100, 110, 120.
        long nextId = firstId;
        for (QuickWay w : wayList) {
            w.id = nextId;
            nextId += step;
        }
        return this;
    }

    public final QuickNet renumberNodeIds(long firstId, long step) {
        // New ids are assigned while the map is still keyed by the old refs, so the ref pass below
        // can still translate each old ref through node(). Rebuilding the map only afterwards
        // rekeys it by the new ids and keeps the order; rekeying first would make node() miss the
        // old refs.
        long nextId = firstId;
        for (QuickNode n : nodes()) {
            n.id = nextId;
            nextId += step;
        }
        for (QuickWay w : wayList) {
            for (int i = 0; i < w.ndRefs.length; i++) {
                // E.g. a ref 987654 whose node became id 3 is rewritten to 3.
                w.ndRefs[i] = node(w.ndRefs[i]).id;
            }
        }
        LinkedHashMap<Long, QuickNode> newNodeMap = new LinkedHashMap<Long, QuickNet.QuickNode>(nodeMap.size());
        for (Map.Entry<Long, QuickNode> entry : nodeMap.entrySet()) {
            newNodeMap.put(entry.getValue().id, entry.getValue());
        }
        nodeMap.clear();
        nodeMap = newNodeMap;
        return this;
    }

    public final QuickNet markOrphanedNodes() {
        // Collects every ref of every way, then flags each node whose id is not among them. This
        // compares ids with refs, so it relies on ids matching the map keys, as they do after
        // parsing or renumberNodeIds.
        LongSet nodeIdSet = new LongSet(nodes().size());
        for (QuickWay w : ways()) {
            for (long ndRef : w.ndRefs)
                nodeIdSet.add(ndRef);
        }
        for (QuickNode n : nodes())
            n.orphaned = !nodeIdSet.contains(n.id);
        nodeIdSet.clear();
        return this;
    }

    final public String toGeoJson() {
        // latLons and tags are reused for every feature and cleared at the start of each one.
        LatLons latLons = new LatLons();
        Properties tags = new Properties();
        GeoJsonBuilder.FeatureCollection featureCollection = new GeoJsonBuilder().featureCollection();
        // Ways become line features carrying id, name and refs, and nodes become points; nodes get
        // orphaned only when markOrphanedNodes flagged them.
        for (QuickWay way : ways()) {
            latLons.clear();
            tags.clear();
            for (long ref : way.ndRefs) {
                QuickNode node = node(ref);
                latLons.append(node.lat, node.lon);
            }
            GeoJsonBuilder.Feature feature = featureCollection.addLine(latLons);
            feature
                .with("id", way.id)
                .with("name", way.name)
                .with("refs", way.ndRefs);
            if (way.tags != null && way.tags.length > 0) {
                for (int tagId : way.tags) {
                    // A split limit of 2 keeps any further '=' in the value, e.g. note=a=b gives
                    // key note and value a=b.
                    String[] kv = getTag(tagId).split("=", 2);
                    tags.setProperty(kv[0], kv[1]);
                }
                feature.with("tags", tags);
            }
        }
        for (QuickNode node : nodes()) {
            tags.clear();
            GeoJsonBuilder.Feature feature = featureCollection.addPoint(new LatLon(node.lat, node.lon));
            feature.with("id", node.id);
            if (node.tags != null && node.tags.length > 0) {
                for (int tagId : node.tags) {
                    String[] kv = getTag(tagId).split("=", 2);
                    tags.setProperty(kv[0], kv[1]);
                }
                feature.with("tags", tags);
            }
            if(node.orphaned) feature.with("orphaned", true);
        }
        return featureCollection.build();
    }

    final public void writeToOsmFile(File osmFile) {
        // Try-with-resources closes the writer on success and on failure.
        try (Writer xml = new PrintWriter(osmFile, Utils.UTF8)) {
            // Every node and way is written with version='1'.
            String versionAttribute = "version='1'";
            xml.append("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6' generator='OSM2PO'>");
            for (QuickNode n : nodes()) {
                xml.write(new StringBuilder()
                    .append("\n  <node id='").append(n.id).append("' ")
                    .append(versionAttribute)
                    .append(" lat='").append(n.lat).append("' lon='").append(n.lon).append("'")
                    .toString());
                if (n.modified) xml.write(" action='modify'");
                // Nodes without tags are closed inline and skip the tag loop.
                if (null == n.tags || 0 == n.tags.length) {
                    xml.write(" />");
                    continue;
                }
                xml.write(">");
                for (int tagId : n.tags) {
                    String[] kv = getTag(tagId).split("=", 2);
                    xml.write(
                        "\n    <tag k='" + Utils.stringToXmlUTF8(kv[0]) +
                                "' v='" + Utils.stringToXmlUTF8(kv[1])
                                + "' />");
                }
                xml.write("\n  </node>");
            }
            for (QuickWay w : ways()) {
                xml.write(new StringBuilder()
                    .append("\n  <way id='").append(w.id).append("' ")
                    .append(versionAttribute)
                    .append(">")
                    .toString());
                // Refs are written as they stand, so they match the node ids written above only
                // when ids equal the refs, as after parsing or renumberNodeIds.
                for (long r : w.ndRefs) {
                    xml.write("\n    <nd ref='" + r + "' />");
                }
                // The name was kept apart from the interned tags, so it is added here as its own
                // name tag.
                if (w.name != null)
                    xml.write(
                        "\n    <tag k='name' v='" + Utils.stringToXmlUTF8(w.name)
                                + "' />");
                if (w.tags != null) {
                    for (int tagId : w.tags) {
                        String[] kv = getTag(tagId).split("=", 2);
                        xml.write(
                            "\n    <tag k='" + Utils.stringToXmlUTF8(kv[0]) +
                                    "' v='" + Utils.stringToXmlUTF8(kv[1])
                                    + "' />");
                    }
                }
                xml.write("\n  </way>");
            }
            xml.write("\n</osm>");
        } catch (Exception e) {
            // The caller must not take a partial file for a complete one.
            throw new RuntimeException(e);
        }
    }

}
