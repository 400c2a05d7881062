/*
 * Reads the OSM source once and splits it into the files that the later steps read: valid nodes,
 * POI nodes, raw ways and raw relations, each starting with its type byte, plus the tile manager
 * state. run() picks the parser by the source name, opens the handler before the parser and closes
 * the parser before the handler. As its own handler, the class keeps the current node's id and
 * coordinate, and the current way's node refs, from the onX call until the matching onXComplete,
 * where the tag resolvers' results are copied into reused records and written. close() finishes
 * the files and stores the way and relation counts in the tile manager.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * The tile step: parses the source file with the parser of its name and hands it to the handler,
 * which is this class or the one of {@code parser.handler.class}. As handler it resolves the tags
 * and writes the raw ways and relations, the node records, the POI nodes and the tiling state for
 * the Joiner, all finished in close().
 */
public class Tiler implements Processor, OsmParserHandler {

	/**
	 * OsmNode records of the nodes that the NodeTagResolver marks valid with a clazz other than 0.
	 */
	public static final String POI_NODES_FILENAME = "tn_pois.2po";

	static final String WAYS_FILENAME = "tw_raw.2po";
	static final String RELATIONS_FILENAME = "tr_raw.2po";

	private Config config;
	private Log log;
	private TileManager tileManager;
	private NodeTagResolver ntr;
	private WayTagResolver wtr;
	private RelationTagResolver rtr;
	private OutStream nodesOutStream;
	private OutStream poisOutStream;
	private OutStream waysOutStream;
	private OutStream relationsOutStream;
	/**
	 * Set by open and cleared by the first close, so the later close() that Main makes on this
	 * Processor does nothing.
	 */
	private boolean opened;

	/**
	 * Reused for every node; fillNode clears it before filling.
	 */
	private Node node = new Node();
	private OsmNode poi = new OsmNode();
	private long nodeId;
	private double nodeLat;
	private double nodeLon;
	private long nNodes;
	private long nPois;

	private OsmWay osmWay = new OsmWay();
	private long wayId;
	/**
	 * Buffer reused for every way, doubled when full; nNdRefs is reset in onWay.
	 */
	private long[] ndRefs = new long[256];
	private int nNdRefs;
	private long nWays;
	private long nWaysInvalid;

	private OsmRelation osmRelation = new OsmRelation();
	private long nRelations;
	private long nRelationsInvalid;

	public Tiler() {
	}

	@Override
	public void init(Config config) {
		this.config = config;
		this.log = config.getLog();
	}

	@Override
	public void run() {
		URL sourceFile = config.getSourceFile();
		if (null == sourceFile) {
			throw new IllegalArgumentException("No source file given");
		}
		try {
			Class<? extends OsmParser> parserClass = config.getOsmParserClass(sourceFile.toString());
			OsmParser parser = parserClass.getDeclaredConstructor().newInstance();
			// With a custom handler, this object's open and close never run, and its close() as a
			// Processor then returns at once.
			OsmParserHandler handler = this;
			String handlerClass = config.getProperty("parser.handler.class");
			if (handlerClass != null && !handlerClass.trim().isEmpty()) {
				handler = (OsmParserHandler) Config.loadClass(handlerClass.trim())
						.getDeclaredConstructor().newInstance();
			}
			log.info("Parsing " + sourceFile + " with " + parserClass.getSimpleName()
					+ " into " + handler.getClass().getSimpleName());
			// The input is read through a 64 KiB buffer and is closed in the finally block even
			// when parsing throws.
			InputStream inputStream = new BufferedInputStream(sourceFile.openStream(), 1 << 16);
			try {
				handler.open(config);
				parser.open(inputStream, handler, config);
				parser.parse();
				parser.close();
				handler.close();
			} finally {
				inputStream.close();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void open(Config config) {
		try {
			this.config = config;
			this.log = config.getLog();
			File workDir = config.getWorkDir();
			tileManager = new TileManager(config);
			ntr = config.getNodeTagResolverClass().getDeclaredConstructor().newInstance();
			wtr = config.getWayTagResolverClass().getDeclaredConstructor().newInstance();
			rtr = config.getRelationTagResolverClass().getDeclaredConstructor().newInstance();
			ntr.open(config);
			wtr.open(config);
			rtr.open(config);
			nodesOutStream = new OutStreamDisk(new File(workDir, TileManager.NODES_FILENAME));
			// Each file starts with the type id of its records, which the readers compare before
			// reading.
			nodesOutStream.writeByte(VarTypeDesk.typeIdOf(Node.class));
			poisOutStream = new OutStreamDisk(new File(workDir, POI_NODES_FILENAME));
			poisOutStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
			waysOutStream = new OutStreamDisk(new File(workDir, WAYS_FILENAME));
			waysOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));
			relationsOutStream = new OutStreamDisk(new File(workDir, RELATIONS_FILENAME));
			relationsOutStream.writeByte(VarTypeDesk.typeIdOf(OsmRelation.class));
			// The counters are reset so that a reopened instance starts from zero.
			nNodes = nPois = nWays = nWaysInvalid = nRelations = nRelationsInvalid = 0;
			opened = true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finishes all output; a second call does nothing.
	 */
	@Override
	public void close() {
		if (!opened) {
			return;
		}
		// The flag is cleared before anything else, so a second call returns at once.
		opened = false;
		nodesOutStream.close();
		poisOutStream.close();
		waysOutStream.close();
		relationsOutStream.close();
		ntr.close();
		wtr.close();
		rtr.close();
		// The counts are stored in the tile manager and written with it to its file.
		tileManager.setNumberOfWays(nWays);
		tileManager.setNumberOfRelations(nRelations);
		tileManager.writeToFile();
		log.info(Utils.DF(nNodes) + " nodes (" + Utils.DF(nPois) + " POIs) in "
				+ tileManager.getTiles().size() + " tiles, " + Utils.DF(nWays) + " ways ("
				+ Utils.DF(nWaysInvalid) + " invalid), " + Utils.DF(nRelations) + " relations ("
				+ Utils.DF(nRelationsInvalid) + " invalid) written - " + Utils.MB());
	}

	@Override
	public void onNode(long id, double lat, double lon) {
		// Kept until onNodeComplete, because the record can only be built once all tags are known.
		nodeId = id;
		nodeLat = lat;
		nodeLon = lon;
		ntr.onTags(id);
		ntr.onCoordinate(lat, lon);
	}

	@Override
	public void onNodeAction(String action) {
		ntr.onAction(action);
	}

	@Override
	public void onNodeTag(String key, String value) {
		ntr.onTag(key, value);
	}

	@Override
	public void onNodeObj(String key, Object value) {
		ntr.onObj(key, value);
	}

	@Override
	public void onNodeComplete() {
		ntr.onTagsComplete();
		// Invalid nodes are not written, not tiled and not counted.
		if (!ntr.isValid()) {
			return;
		}
		fillNode(node);
		node.writeToStream(nodesOutStream);
		// the tile is found from the stored coordinate, as the Joiner does
		tileManager.tileNode(node.getLat(), node.getLon());
		if (++nNodes % 1000000 == 0) {
			log.progress(Utils.DF(nNodes) + " nodes tiled - " + Utils.MB());
		}
		// A node with clazz other than 0 goes to the POI file as well as to the nodes file.
		if (ntr.getClazz() != 0) {
			fillNode(poi);
			poi.writeToStream(poisOutStream);
			nPois++;
		}
	}

	private void fillNode(OsmNode osmNode) {
		// Clearing first stops values of the previous node from remaining where the resolver sets
		// nothing.
		osmNode.clear();
		osmNode.setLatLon(nodeLat, nodeLon);
		osmNode.setId(nodeId);
		osmNode.setClazz(ntr.getClazz());
		osmNode.setFlags(ntr.getFlags());
		String name = ntr.getName();
		// A missing name stays null instead of becoming an empty VarString.
		osmNode.setName(null == name ? null : new VarString(name));
		osmNode.setBarrier(ntr.isBarrier());
		osmNode.setLevelCrossing(ntr.isLevelCrossing());
		osmNode.setCustom(ntr.getCustom());
	}

	@Override
	public void closeNodeProcessing() {
		log.info(Utils.DF(nNodes) + " nodes tiled - " + Utils.MB());
	}

	@Override
	public void onWay(long id) {
		wayId = id;
		nNdRefs = 0;
		wtr.onTags(id);
	}

	@Override
	public void onWayTag(String key, String value) {
		wtr.onTag(key, value);
	}

	@Override
	public void onWayNdRef(long ndRefId) {
		if (nNdRefs == ndRefs.length) {
			ndRefs = Arrays.copyOf(ndRefs, nNdRefs * 2);
		}
		ndRefs[nNdRefs++] = ndRefId;
	}

	@Override
	public void onWayObj(String key, Object value) {
		wtr.onObj(key, value);
	}

	@Override
	public void onWayComplete() {
		wtr.onTagsComplete();
		// A way without node refs is dropped before anything is written and does not count in
		// nWays.
		if (0 == nNdRefs) {
			log.debug("Way #" + wayId + " has no nodes");
			return;
		}
		osmWay.clear();
		osmWay.setId(wayId);
		// Copied to the exact length because the ndRefs buffer is reused by the next way.
		osmWay.setRefs(Arrays.copyOf(ndRefs, nNdRefs));
		osmWay.setClazz(wtr.getClazz());
		osmWay.setFlags(wtr.getFlags());
		String name = wtr.getName();
		osmWay.setName(null == name ? null : new VarString(name));
		osmWay.setKmh(wtr.getKmh());
		osmWay.setOneWay(wtr.getOneWay());
		// invalid ways are kept, a relation may still validate them
		osmWay.setInvalid(!wtr.isValid());
		if (!wtr.isValid()) {
			nWaysInvalid++;
		}
		osmWay.writeToStream(waysOutStream);
		if (++nWays % 100000 == 0) {
			log.progress(Utils.DF(nWays) + " ways written - " + Utils.MB());
		}
	}

	@Override
	public void closeWayProcessing() {
		log.info(Utils.DF(nWays) + " ways written - " + Utils.MB());
	}

	@Override
	public void onRelation(long id) {
		// Resets the reused record; members then accumulate through onRelationMember until
		// onRelationComplete.
		osmRelation.clear();
		osmRelation.setId(id);
		rtr.onTags(id);
	}

	@Override
	public void onRelationMember(String type, long ref, String role) {
		osmRelation.addMember(type, ref, role);
	}

	@Override
	public void onRelationTag(String key, String value) {
		rtr.onTag(key, value);
	}

	@Override
	public void onRelationComplete() {
		rtr.onTagsComplete();
		osmRelation.setClazz(rtr.getClazz());
		osmRelation.setFlags(rtr.getFlags());
		String name = rtr.getName();
		osmRelation.setName(null == name ? null : new VarString(name));
		osmRelation.setCustom(rtr.getCustom());
		// Invalid relations are still written with the invalid mark and count in both nRelations
		// and nRelationsInvalid.
		osmRelation.setInvalid(!rtr.isValid());
		if (!rtr.isValid()) {
			nRelationsInvalid++;
		}
		osmRelation.writeToStream(relationsOutStream);
		nRelations++;
	}

	@Override
	public void closeRelationProcessing() {
		log.info(Utils.DF(nRelations) + " relations written - " + Utils.MB());
	}
}
