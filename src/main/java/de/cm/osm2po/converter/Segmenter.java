/*
 * Cuts the Joiner's way files into routable segments in two passes over the same files. The first
 * pass collects restriction from, to and via parts from every way, and gives vertex ids, from 1 in
 * order of discovery, to way ends and to nodes referenced a second time. The second pass reverses
 * ways with oneway -1, cuts each way at its vertices and writes SegmentedWays with segment ids
 * from 1. Both passes skip ways by the same routableNodes rule, so the vertex map covers every way
 * that is cut, and the restrictions are written last, in relation id order.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.segmenter.VertexHashMap;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Splits the joined ways (the tiled ways files and the shared ways file) at junctions and ends
 * into SegmentedWays of WaySegments between Vertices, and turns the restriction memberships the
 * Joiner attached into Restrictions. Ways that are invalid and no route members, or have no
 * speed, give no segments. A way with {@code oneway=-1} is stored reversed.
 */
public class Segmenter implements Processor {

	/**
	 * SegmentedWay records, in segment id order.
	 */
	public static final String SEGMENTED_WAYS_FILENAME = "sw_ways.2po";

	/**
	 * Vertex records, in vertex id order from 1.
	 */
	public static final String VERTICES_FILENAME = "sv_vertices.2po";

	/**
	 * Restriction records: relation id, clazz, OSM ids of the from way, via node and to way.
	 */
	public static final String RESTRICTIONS_FILENAME = "sr_restrictions.2po";

	private Log log;
	private File workDir;
	private TileManager tileManager;
	private VertexHashMap vertexMap;
	/**
	 * The last vertex id given out, which is also the vertex count.
	 */
	private int nVertices;
	/**
	 * The last segment id given out, which is also the segment count.
	 */
	private int nSegments;

	/**
	 * Restriction parts by relation id.
	 */
	private Map<Long, RestrictionParts> restrictionMap;

	/**
	 * Gathers one relation's members as they turn up in different ways; each way id is held only
	 * once in the from and to arrays.
	 */
	private static class RestrictionParts {
		byte clazz;
		/**
		 * Long.MIN_VALUE means that no via node has been seen yet, which writeRestrictions checks.
		 */
		long viaNodeId = Long.MIN_VALUE;
		long[] fromWayIds = new long[0];
		long[] toWayIds = new long[0];

		/**
		 * Returns the same array if id is already present, otherwise a copy one element longer
		 * with id appended; the lookup is a linear scan.
		 */
		static long[] add(long[] ids, long id) {
			for (long x : ids) {
				if (x == id) {
					return ids;
				}
			}
			ids = Arrays.copyOf(ids, ids.length + 1);
			ids[ids.length - 1] = id;
			return ids;
		}
	}

	@Override
	public void init(Config config) {
		log = config.getLog();
		workDir = config.getWorkDir();
		tileManager = new TileManager(config).readFromFile();
	}

	@Override
	public void run() {
		List<File> wayFiles = new ArrayList<File>();
		// The count covers the shared-ways nodes plus those of the tile files that exist, and is
		// used only to size the vertex map.
		long nNodes = tileManager.getNumberOfSharedWaysNodes();
		for (Tile tile : tileManager.getTiles()) {
			File file = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
			if (file.isFile()) {
				wayFiles.add(file);
				nNodes += tile.getTiledWaysNodesCounter();
			}
		}
		// The shared file is always added; openInStream throws if it is missing.
		wayFiles.add(new File(workDir, Joiner.WAY_FILENAME_SHARED));

		// The map capacity is half the node count, clamped to 4,096..2^26: 10,000,000 nodes give
		// 5,000,000 and 1,000 nodes give 4,096.
		vertexMap = new VertexHashMap((int) Math.min(1 << 26, Math.max(1 << 12, nNodes / 2)));
		restrictionMap = new TreeMap<Long, RestrictionParts>();
		nVertices = 0;
		nSegments = 0;

		log.info("Finding vertices in " + wayFiles.size() + " way files - " + Utils.MB());
		OutStream vertexOutStream = openOutStream(VERTICES_FILENAME, Vertex.class);
		SegmentedWay way = new SegmentedWay();
		// The first pass must cover every file before any way is cut, because a node's second
		// reference may come from a later file.
		for (File file : wayFiles) {
			InStream inStream = openInStream(file);
			while (!inStream.isEof()) {
				way.readFromWayStream(inStream);
				// Restriction parts are taken from every way, including those that give no
				// segment.
				collectRestrictionParts(way);
				Node[] nodes = routableNodes(way);
				if (nodes != null) {
					findVertices(nodes, vertexOutStream);
				}
			}
			inStream.close();
		}
		vertexOutStream.close();
		log.info(Utils.DF(nVertices) + " vertices found - " + Utils.MB());

		OutStream wayOutStream = openOutStream(SEGMENTED_WAYS_FILENAME, SegmentedWay.class);
		long nWays = 0;
		long nSkipped = 0;
		for (File file : wayFiles) {
			InStream inStream = openInStream(file);
			while (!inStream.isEof()) {
				way.readFromWayStream(inStream);
				Node[] nodes = routableNodes(way);
				if (null == nodes) {
					nSkipped++;
					continue;
				}
				segment(way, nodes);
				way.writeToStream(wayOutStream);
				if (++nWays % 100000 == 0) {
					log.progress(Utils.DF(nWays) + " ways segmented");
				}
			}
			inStream.close();
		}
		wayOutStream.close();
		log.info(Utils.DF(nWays) + " ways split into " + Utils.DF(nSegments) + " segments, "
				+ Utils.DF(nSkipped) + " ways not routable");

		writeRestrictions();
	}

	private OutStream openOutStream(String fileName, Class<? extends Var<?>> clazz) {
		OutStream outStream = new OutStreamDisk(new File(workDir, fileName));
		outStream.writeByte(VarTypeDesk.typeIdOf(clazz));
		return outStream;
	}

	/**
	 * A file is accepted only if its first byte is the type id of Way.
	 */
	private InStream openInStream(File file) {
		if (!file.isFile()) {
			throw new RuntimeException(file.getAbsolutePath() + " not found, run the join step first");
		}
		InStream inStream = new InStreamDisk(file);
		byte varType = inStream.readByte();
		if (VarTypeDesk.typeIdOf(Way.class) != varType) {
			inStream.close();
			throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
		}
		return inStream;
	}

	/**
	 * @return the way's nodes without consecutive repetitions, null if the way gives no segment.
	 */
	private static Node[] routableNodes(SegmentedWay way) {
		Node[] nodes = way.getNodes();
		if (null == nodes || (way.isInvalid() && !way.isRouteMember()) || way.getKmh() <= 0) {
			return null;
		}
		// Only consecutive repeats are dropped: A,A,B,A becomes A,B,A, while A,A leaves a single
		// node and gives null.
		Node[] distinct = new Node[nodes.length];
		int n = 0;
		for (Node node : nodes) {
			if (0 == n || distinct[n - 1].getId() != node.getId()) {
				distinct[n++] = node;
			}
		}
		return n < 2 ? null : Arrays.copyOf(distinct, n);
	}

	/**
	 * A node becomes a vertex at a way's end or on its second reference.
	 */
	private void findVertices(Node[] nodes, OutStream vertexOutStream) {
		// Per node, the map has three states: absent (not seen yet), null (seen once as an inner
		// node) and a Vertex. An inner node seen for the first time becomes null and turns into a
		// vertex on any later reference; a way end becomes a vertex at once; an existing vertex is
		// left as it is.
		for (int i = 0; i < nodes.length; i++) {
			long nodeId = nodes[i].getId();
			boolean isEnd = 0 == i || nodes.length - 1 == i;
			if (!vertexMap.contains(nodeId)) {
				if (isEnd) {
					createVertex(nodes[i], vertexOutStream);
				} else {
					vertexMap.put(nodeId, null);
				}
			} else if (vertexMap.isNull(nodeId)) {
				createVertex(nodes[i], vertexOutStream);
			}
		}
	}

	private void createVertex(Node node, OutStream vertexOutStream) {
		Vertex vertex = new Vertex();
		// Ids rise by one from 1 in write order, the order that GraphBuilder checks when it reads
		// the file.
		vertex.setId(++nVertices);
		vertex.setNodeId(node.getId());
		vertex.setCoord(node.getCoord());
		vertexMap.put(node.getId(), vertex);
		vertex.writeToStream(vertexOutStream);
	}

	private int vertexIdOf(Node node) {
		// Returns 0 for a node that is not a vertex, whether it was seen once or never.
		if (vertexMap.isNull(node.getId())) {
			return 0;
		}
		Vertex vertex = vertexMap.get(node.getId());
		return null == vertex ? 0 : vertex.getId();
	}

	/**
	 * Orients a way with oneway=-1 along its direction of travel and cuts it at its vertices.
	 */
	private void segment(SegmentedWay way, Node[] nodes) {
		if (way.getOneWay() < 0) {
			// Reverses the nodes in place and sets oneway to 1, so the later steps see a plain
			// forward one-way.
			for (int i = 0, j = nodes.length - 1; i < j; i++, j--) {
				Node swap = nodes[i];
				nodes[i] = nodes[j];
				nodes[j] = swap;
			}
			way.setOneWay(1);
		}
		long[] refs = new long[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			refs[i] = nodes[i].getId();
		}
		// The refs are rebuilt from the deduplicated, possibly reversed nodes so that they match
		// the node array.
		way.setRefs(refs);
		way.setNodes(nodes);

		List<WaySegment> segments = new ArrayList<WaySegment>();
		int first = 0;
		// The first node is a way end and so a vertex, which makes sourceId non-zero. Example: A
		// (vertex 1), B (inner), C (vertex 2), D (vertex 3) give segments 1→2 over indexes 0..2
		// and 2→3 over 2..3; neighbouring segments share the node where they are cut.
		int sourceId = vertexIdOf(nodes[0]);
		for (int i = 1; i < nodes.length; i++) {
			int targetId = vertexIdOf(nodes[i]);
			if (targetId != 0) {
				segments.add(new WaySegment(++nSegments, sourceId, targetId, first, i));
				first = i;
				sourceId = targetId;
			}
		}
		way.setSegments(segments.toArray(new WaySegment[segments.size()]));
	}

	private static boolean isRestriction(Membership m) {
		// The high nibble of the clazz must be 0x8 and the low nibble non-zero.
		return (m.getClazz() & 0xF0) == 0x80 && (m.getClazz() & 0x0F) != 0;
	}

	private RestrictionParts partsOf(Membership m) {
		RestrictionParts parts = restrictionMap.get(m.getId());
		if (null == parts) {
			parts = new RestrictionParts();
			// The clazz comes from whichever membership creates the entry first.
			parts.clazz = m.getClazz();
			restrictionMap.put(m.getId(), parts);
		}
		return parts;
	}

	private void collectRestrictionParts(SegmentedWay way) {
		if (way.getMemberships() != null) {
			for (Membership m : way.getMemberships()) {
				if (!isRestriction(m)) {
					continue;
				}
				if (OsmRelation.ROLE_FROM == m.getRole()) {
					RestrictionParts parts = partsOf(m);
					parts.fromWayIds = RestrictionParts.add(parts.fromWayIds, way.getId());
				} else if (OsmRelation.ROLE_TO == m.getRole()) {
					RestrictionParts parts = partsOf(m);
					parts.toWayIds = RestrictionParts.add(parts.toWayIds, way.getId());
				}
			}
		}
		if (way.getNodes() != null) {
			for (Node node : way.getNodes()) {
				if (null == node.getMemberships()) {
					continue;
				}
				for (Membership m : node.getMemberships()) {
					if (isRestriction(m) && OsmRelation.ROLE_VIA == m.getRole()) {
						// The via node comes from node memberships in any way's node list; the
						// same node reached through several ways sets the same id again.
						partsOf(m).viaNodeId = node.getId();
					}
				}
			}
		}
	}

	/**
	 * Writes one Restriction per from way and to way of each relation with a via node.
	 */
	private void writeRestrictions() {
		// The TreeMap yields relations in ascending id order. Each from way is paired with each to
		// way: 2 from ways and 1 to way give 2 records with the same relation id and via node.
		OutStream outStream = openOutStream(RESTRICTIONS_FILENAME, Restriction.class);
		int n = 0;
		int nIncomplete = 0;
		for (Map.Entry<Long, RestrictionParts> e : restrictionMap.entrySet()) {
			RestrictionParts parts = e.getValue();
			if (Long.MIN_VALUE == parts.viaNodeId || 0 == parts.fromWayIds.length
					|| 0 == parts.toWayIds.length) {
				nIncomplete++;
				log.debug("Restriction #" + e.getKey() + " has no from way, via node or to way");
				continue;
			}
			for (long fromId : parts.fromWayIds) {
				for (long toId : parts.toWayIds) {
					new Restriction(e.getKey(), parts.clazz, fromId, parts.viaNodeId, toId)
							.writeToStream(outStream);
					n++;
				}
			}
		}
		outStream.close();
		log.info(Utils.DF(n) + " restrictions written, " + Utils.DF(nIncomplete)
				+ " incomplete ones skipped");
	}

	@Override
	public void close() {
		// vertexMap stays null if run never started, hence the check.
		if (vertexMap != null) {
			vertexMap.clear();
		}
		restrictionMap = null;
	}

}
