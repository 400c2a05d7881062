/*
 * Turns the segmenter's vertex, segmented-way and restriction files into one binary routing graph
 * file. run() keeps a fixed order: restrictions are read first so that readSegmentedWays can
 * record the segments of the ways they name, then vertices are loaded, edges are sorted by source
 * vertex, no-turn bits are derived, and writeGraph lays out the header, the arrays, the records
 * and the record index. The per-segment arrays are indexed by segment position k in segmenter
 * order, the edge arrays by sorted edge position, and newIdxs links the two. The interceptor is
 * called at open, per vertex, per way, per created edge, per sorted edge position and at close.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the graph file {@link #GRAPH_FILE(Config)} from the segmenter's output: a forward and a
 * reverse edge per segment, sorted by source vertex, km and hours per edge, the flags the
 * interceptor of {@code graph.build.interceptor.class} leaves, no-turn bits from the
 * restrictions, names and geometries. Appends extension blocks to it.
 */
public class GraphBuilder implements Processor {

	static final long MAGIC = 0x32706F4772617068L; // "2poGraph"
	static final int VERSION = 1;
	/**
	 * 56 bytes: the long magic, four ints (version and the vertex, edge and record counts), four
	 * float bounds and two long positions, exactly the first writes in writeGraph.
	 */
	static final int HEADER_SIZE = 56;

	/**
	 * Holds the name and geometry records while segments are read; its bytes are copied into the
	 * graph file and the file is deleted at the end of run.
	 */
	private static final String RECORDS_TMP_FILENAME = "gb_records.tmp";

	private Config config;
	private Log log;
	private File workDir;
	private GraphBuildInterceptor interceptor;

	// per segment, in segmenter order
	private int nSegments;
	/**
	 * The initial capacity is 1024; ensureCapacity doubles all nine arrays together so that one
	 * index k stays valid across them.
	 */
	private int[] segIds = new int[1024];
	private int[] segSources = new int[1024];
	private int[] segTargets = new int[1024];
	private float[] segKms = new float[1024];
	private float[] segHours = new float[1024];
	private boolean[] segOneWays = new boolean[1024];
	private int[] flagsFwd = new int[1024];
	private int[] flagsRev = new int[1024];
	/**
	 * recordOffsets[k + 1] is the records-file offset of segment k's record; entry 0 stays 0, the
	 * empty record written first.
	 */
	private long[] recordOffsets = new long[1024];

	// segments of the ways that restrictions name: wayId -> {segIdx, sourceNodeId, targetNodeId}*
	private Map<Long, List<long[]>> restrictedWays;

	public static File GRAPH_FILE(Config config) {
		return new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
	}

	/**
	 * Appends the block {@code [byte varType][byte id][long size][size bytes]} to the graph file,
	 * copying the payload from the stream's current position.
	 */
	public static void addExtension(File graphFile, byte varType, byte id, long size,
			InStream inStream) throws Exception {
		RandomAccessDisk ra = new RandomAccessDisk(graphFile, false);
		try {
			ra.setWriteIndex(graphFile.length());
			ra.writeByte(varType);
			ra.writeByte(id);
			ra.writeLong(size);
			// The buffer is at most 64 KiB and never larger than size, so for size 0 the loop is
			// skipped and only the 10-byte block header is written.
			byte[] buf = new byte[(int) Math.min(1 << 16, size)];
			long left = size;
			while (left > 0) {
				// The last chunk gets a buffer of exactly the remaining length, so no byte beyond
				// the payload is taken from the stream.
				if (left < buf.length) {
					buf = new byte[(int) left];
				}
				int read = inStream.readBytes(buf);
				if (read <= 0) {
					throw new RuntimeException("Extension stream ends " + left + " bytes early");
				}
				ra.writeBytes(buf, read);
				left -= read;
			}
		} finally {
			ra.close();
		}
	}

	@Override
	public void init(Config config) {
		try {
			this.config = config;
			log = config.getLog();
			workDir = config.getWorkDir();
			// Processor.init declares no checked exception, so any reflection failure is wrapped
			// in a RuntimeException.
			interceptor = config.getGraphBuildInterceptorClass().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		File graphFile = GRAPH_FILE(config);
		log.info("Building " + graphFile.getAbsolutePath() + " with "
				+ interceptor.getClass().getName() + " - " + Utils.MB());
		interceptor.onOpen(config);

		// This must come before readSegmentedWays, because it creates the empty per-way lists in
		// restrictedWays that readSegmentedWays fills.
		List<Restriction> restrictions = readRestrictions();
		File recordsFile = new File(workDir, RECORDS_TMP_FILENAME);
		readSegmentedWays(recordsFile);

		// vertices
		InStream vertexInStream = openInStream(Segmenter.VERTICES_FILENAME, Vertex.class);
		float[] lats = new float[1024];
		float[] lons = new float[1024];
		// Vertex ids must run 1, 2, 3 with no gaps, so an id doubles as an array index; slot 0
		// stays unused and nV ends as the count plus one.
		int nV = 1;
		Vertex vertex = new Vertex();
		while (!vertexInStream.isEof()) {
			vertex.readFromStream(vertexInStream);
			if (vertex.getId() != nV) {
				throw new RuntimeException("Vertex #" + vertex.getId() + " out of order");
			}
			if (nV == lats.length) {
				lats = Arrays.copyOf(lats, nV * 2);
				lons = Arrays.copyOf(lons, nV * 2);
			}
			lats[nV] = (float) vertex.getLat();
			lons[nV] = (float) vertex.getLon();
			nV++;
			interceptor.onVertex(vertex);
		}
		vertexInStream.close();
		// Trimmed to nV so that writeGraph can take the vertex count from lats.length.
		lats = Arrays.copyOf(lats, nV);
		lons = Arrays.copyOf(lons, nV);

		// edges 2k+1 (forward) and 2k+2 (reverse) of segment k, sorted by source, stable
		int nE = 2 * nSegments + 2;
		long[] keys = new long[2 * nSegments];
		for (int k = 0; k < nSegments; k++) {
			// Each key holds the source vertex in the high 32 bits and the old edge index in the
			// low 32 bits, so sorting orders by source and then by old index, and the cast to int
			// below recovers the old index. Example: source 5 with old index 3 gives 5 << 32 | 3.
			keys[2 * k] = ((long) segSources[k] << 32) | (2 * k + 1);
			keys[2 * k + 1] = ((long) segTargets[k] << 32) | (2 * k + 2);
		}
		Arrays.sort(keys);
		int[] sources = new int[nE];
		int[] targets = new int[nE];
		int[] ids = new int[nE];
		float[] kms = new float[nE];
		float[] hours = new float[nE];
		int[] flags = new int[nE];
		int[] records = new int[nE];
		int[] newIdxs = new int[nE];
		Edge edge = new Edge();
		for (int idx = 1; idx < nE - 1; idx++) {
			int oldIdx = (int) keys[idx - 1];
			newIdxs[oldIdx] = idx;
			// Old indexes 1 and 2 belong to segment 0, and 3 and 4 to segment 1; old index 4 gives
			// k = 1 with reverse true, so source and target are swapped.
			int k = (oldIdx - 1) / 2;
			boolean reverse = 1 == (oldIdx - 1) % 2;
			sources[idx] = reverse ? segTargets[k] : segSources[k];
			targets[idx] = reverse ? segSources[k] : segTargets[k];
			ids[idx] = toEdgeId(segIds[k], reverse, segOneWays[k]);
			kms[idx] = segKms[k];
			hours[idx] = segHours[k];
			flags[idx] = reverse ? flagsRev[k] : flagsFwd[k];
			// Record index k + 1 skips the empty record 0.
			records[idx] = k + 1;
			fillEdge(edge, ids[idx], sources[idx], targets[idx], kms[idx], hours[idx], flags[idx]);
			interceptor.onEdgePosition(idx, edge);
		}

		int[] edgeEntries = new int[nV];
		// Walking downward leaves in edgeEntries the lowest position of each source, which is the
		// first of its contiguous outgoing edges; vertices with no outgoing edge keep 0, and the
		// sentinel there has source 0, which matches no vertex.
		for (int idx = nE - 2; idx >= 1; idx--) {
			edgeEntries[sources[idx]] = idx;
		}
		// One byte per edge: bit i set on an edge forbids continuing onto the i-th outgoing edge
		// of its target vertex.
		byte[] noTurnBits = new byte[nE];
		applyRestrictions(restrictions, newIdxs, sources, targets, edgeEntries, noTurnBits);

		writeGraph(graphFile, lats, lons, sources, targets, ids, kms, hours, flags, records,
				noTurnBits, recordsFile);
		recordsFile.delete();
		// The counts leave out vertex slot 0 and the two sentinel edges.
		log.info("Graph written: " + Utils.DF(nV - 1) + " vertices, " + Utils.DF(nE - 2)
				+ " edges, " + Utils.DF(graphFile.length()) + " bytes");
		interceptor.onClose(graphFile);
	}

	/**
	 * Graph.toEdgeId with the sign bit on both edges of a one-way segment.
	 */
	static int toEdgeId(int segmentId, boolean reverse, boolean oneWay) {
		int id = Graph.toEdgeId(segmentId, reverse);
		return oneWay ? id | Integer.MIN_VALUE : id;
	}

	private static void fillEdge(Edge edge, int id, int sourceId, int targetId, float km,
			float hours, int flags) {
		edge.setId(id);
		edge.setSourceId(sourceId);
		edge.setTargetId(targetId);
		edge.setKm(km);
		edge.setHours(hours);
		edge.setFlags(flags);
	}

	/**
	 * Each input file starts with one type byte, and a file of another type is rejected before any
	 * record is read.
	 */
	private InStream openInStream(String fileName, Class<? extends Var<?>> clazz) {
		File file = new File(workDir, fileName);
		if (!file.isFile()) {
			throw new RuntimeException(file.getAbsolutePath() + " not found, run the segment step first");
		}
		InStream inStream = new InStreamDisk(file);
		byte varType = inStream.readByte();
		if (VarTypeDesk.typeIdOf(clazz) != varType) {
			inStream.close();
			throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
		}
		return inStream;
	}

	private List<Restriction> readRestrictions() {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		restrictedWays = new HashMap<Long, List<long[]>>();
		InStream inStream = openInStream(Segmenter.RESTRICTIONS_FILENAME, Restriction.class);
		while (!inStream.isEof()) {
			Restriction r = new Restriction().readFromStream(inStream);
			restrictions.add(r);
			// Every from and to way id gets an empty list, so applyRestrictions always finds one.
			// A repeated id only replaces an empty list with another empty one, because no
			// segments have been added yet.
			restrictedWays.put(r.getFromId(), new ArrayList<long[]>());
			restrictedWays.put(r.getToId(), new ArrayList<long[]>());
		}
		inStream.close();
		return restrictions;
	}

	/**
	 * Calls onWay and onEdgeCreate per way, keeps the segments' data and writes their records
	 * (name, geometry) to the temporary records file.
	 */
	private void readSegmentedWays(File recordsFile) {
		InStream inStream = openInStream(Segmenter.SEGMENTED_WAYS_FILENAME, SegmentedWay.class);
		OutStream recordsOutStream = new OutStreamDisk(recordsFile);
		// Record 0, an empty name with an empty geometry at offset 0, is the record that
		// recordOffsets[0] points to.
		VarString.EMPTY.writeToStream(recordsOutStream);
		new LatLons().writeToStream(recordsOutStream);
		nSegments = 0;
		SegmentedWay way = new SegmentedWay();
		Edge edge = new Edge();
		LatLons geometry = new LatLons();
		while (!inStream.isEof()) {
			way.readFromStream(inStream);
			interceptor.onWay(way);
			Node[] nodes = way.getNodes();
			// A missing name is stored as the empty string, so every record has a name field.
			VarString name = null == way.getName() ? VarString.EMPTY : way.getName();
			boolean oneWay = way.getOneWay() != 0;
			// The low 8 bits of the clazz are the starting flags of both edges, and the
			// interceptor may change them.
			int defaultFlags = way.getClazz() & 0xff;
			List<long[]> restrictedSegments = restrictedWays.get(way.getId());
			WaySegment[] segments = way.getSegments();
			for (int i = 0; i < segments.length; i++) {
				WaySegment ws = segments[i];
				ensureCapacity();
				int k = nSegments++;
				geometry.clear();
				double km = 0;
				// Sums the distances between consecutive nodes from the first to the last node
				// index inclusive; a segment from index 2 to 4 adds the legs 2-3 and 3-4.
				for (int n = ws.getFirstNodeIdx(); n <= ws.getLastNodeIdx(); n++) {
					geometry.appendCoord(nodes[n].getCoord());
					if (n > ws.getFirstNodeIdx()) {
						km += GeoUtils.calcDistance(nodes[n - 1].getLat(), nodes[n - 1].getLon(),
								nodes[n].getLat(), nodes[n].getLon());
					}
				}
				segIds[k] = ws.getId();
				segSources[k] = ws.getSourceId();
				segTargets[k] = ws.getTargetId();
				segKms[k] = (float) km;
				// The Segmenter writes no way with kmh <= 0, so the divisor here is positive.
				segHours[k] = (float) (km / way.getKmh());
				segOneWays[k] = oneWay;
				// The write index is taken before writing, so it marks the start of this segment's
				// record.
				recordOffsets[k + 1] = recordsOutStream.getWriteIndex();
				name.writeToStream(recordsOutStream);
				geometry.writeToStream(recordsOutStream);

				fillEdge(edge, toEdgeId(ws.getId(), false, oneWay), ws.getSourceId(),
						ws.getTargetId(), segKms[k], segHours[k], defaultFlags);
				// One Edge object is reused for both directions; whatever flags the interceptor
				// leaves on it are kept separately for the forward and the reverse direction.
				interceptor.onEdgeCreate(edge, i, false);
				flagsFwd[k] = edge.getFlags();
				fillEdge(edge, toEdgeId(ws.getId(), true, oneWay), ws.getTargetId(),
						ws.getSourceId(), segKms[k], segHours[k], defaultFlags);
				interceptor.onEdgeCreate(edge, i, true);
				flagsRev[k] = edge.getFlags();

				if (restrictedSegments != null) {
					// Stores the OSM ids of the segment's end nodes, because restrictions name
					// their via node by OSM id and not by vertex id.
					restrictedSegments.add(new long[] {k, nodes[ws.getFirstNodeIdx()].getId(),
							nodes[ws.getLastNodeIdx()].getId()});
				}
			}
		}
		inStream.close();
		recordsOutStream.close();
	}

	private void ensureCapacity() {
		// The +1 keeps room for recordOffsets[k + 1] of the segment about to be added.
		if (nSegments + 1 >= segIds.length) {
			int n = segIds.length * 2;
			segIds = Arrays.copyOf(segIds, n);
			segSources = Arrays.copyOf(segSources, n);
			segTargets = Arrays.copyOf(segTargets, n);
			segKms = Arrays.copyOf(segKms, n);
			segHours = Arrays.copyOf(segHours, n);
			segOneWays = Arrays.copyOf(segOneWays, n);
			flagsFwd = Arrays.copyOf(flagsFwd, n);
			flagsRev = Arrays.copyOf(flagsRev, n);
			recordOffsets = Arrays.copyOf(recordOffsets, n);
		}
	}

	/**
	 * Sets the no-turn bits: for a no_* rule the bit of the to-edge on each from-edge arriving at
	 * the via vertex, for an only_* rule the bits of all other outgoing edges of the via vertex.
	 * If the from way is the to way, only the turn back onto the same segment is meant.
	 */
	private void applyRestrictions(List<Restriction> restrictions, int[] newIdxs, int[] sources,
			int[] targets, int[] edgeEntries, byte[] noTurnBits) {
		int nApplied = 0;
		for (Restriction r : restrictions) {
			boolean applied = false;
			for (long[] from : restrictedWays.get(r.getFromId())) {
				int k = (int) from[0];
				// from-edge: arrives at the via node
				int fromIdx;
				// If the via node is the segment's last node, the forward edge (old index 2k+1)
				// arrives there; if it is the first node, the reverse edge (2k+2) does. A segment
				// that touches the via node at neither end is skipped.
				if (from[2] == r.getViaId()) {
					fromIdx = newIdxs[2 * k + 1];
				} else if (from[1] == r.getViaId()) {
					fromIdx = newIdxs[2 * k + 2];
				} else {
					continue;
				}
				int via = targets[fromIdx];
				int first = edgeEntries[via];
				int nOut = 0;
				// The outgoing edges of via are contiguous from first, and the scan stops at the
				// next source, at the latest at the sentinel at nE-1, whose source is 0.
				while (sources[first + nOut] == via) {
					nOut++;
				}
				int allowed = 0;
				for (long[] to : restrictedWays.get(r.getToId())) {
					int m = (int) to[0];
					// When the from way is also the to way, only segment k itself is kept, so the
					// rule covers the U-turn onto that segment.
					if (r.getFromId() == r.getToId() && m != k) {
						continue;
					}
					// to-edge: leaves the via node
					if (to[1] == r.getViaId()) {
						// A to segment that starts at the via node leaves it by its forward edge,
						// and one that ends there leaves it by its reverse edge; subtracting first
						// turns the sorted position into an outgoing position.
						allowed |= bitOf(newIdxs[2 * m + 1] - first);
					}
					if (to[2] == r.getViaId()) {
						allowed |= bitOf(newIdxs[2 * m + 2] - first);
					}
				}
				// If no to-edge lies within the first eight positions, this from-edge gets no
				// bits.
				if (0 == allowed) {
					continue;
				}
				int bits;
				if (r.isOnly()) {
					// bit 7 also blocks the positions beyond 7, which only_* wants
					bits = ~allowed & (nOut >= 8 ? 0xff : (1 << nOut) - 1);
				} else {
					bits = allowed;
					// For a no_* rule with more than eight outgoing edges, bit 7 would also cover
					// the later positions, so it is cleared with a warning and that turn stays
					// open.
					if (nOut > 8 && (bits & 0x80) != 0) {
						log.warn("Restriction #" + r.getId() + " names an outgoing edge beyond position 7");
						bits &= 0x7f;
					}
				}
				// The OR keeps the bits of other restrictions that share the same from-edge.
				noTurnBits[fromIdx] |= bits;
				applied = true;
			}
			// A restriction counts as applied when at least one of its from-edges received bits.
			if (applied) {
				nApplied++;
			} else {
				log.debug("Restriction #" + r.getId() + " does not match the graph");
			}
		}
		log.info(Utils.DF(nApplied) + " of " + Utils.DF(restrictions.size()) + " restrictions applied");
	}

	/**
	 * @return the no-turn bit of an outgoing edge position, 0 beyond position 7
	 */
	private static int bitOf(int position) {
		return position < 8 ? 1 << position : 0;
	}

	private void writeGraph(File graphFile, float[] lats, float[] lons, int[] sources,
			int[] targets, int[] ids, float[] kms, float[] hours, int[] flags, int[] records,
			byte[] noTurnBits, File recordsFile) {
		int nV = lats.length;
		int nE = sources.length;
		int nR = nSegments + 1;
		// The bounds come from vertices 1 to nV-1; the first vertex sets all four values, and with
		// no vertices all four stay 0.
		float minLat = 0, minLon = 0, maxLat = 0, maxLon = 0;
		for (int v = 1; v < nV; v++) {
			if (1 == v || lats[v] < minLat) minLat = lats[v];
			if (1 == v || lons[v] < minLon) minLon = lons[v];
			if (1 == v || lats[v] > maxLat) maxLat = lats[v];
			if (1 == v || lons[v] > maxLon) maxLon = lons[v];
		}
		// Each edge takes 29 bytes: seven 4-byte arrays plus one no-turn byte. With nV 3 and nE 4
		// this gives 56 + 24 + 116 = 196.
		long recordsPos = HEADER_SIZE + 8L * nV + 29L * nE;
		long indexPos = recordsPos + recordsFile.length();
		// The index holds one long per record; the extension blocks start right after it, where
		// addExtension later appends.
		long extPos = indexPos + 8L * nR;

		OutStream os = new OutStreamDisk(graphFile);
		os.writeLong(MAGIC);
		os.writeInt(VERSION);
		os.writeInt(nV);
		os.writeInt(nE);
		os.writeInt(nR);
		writeFloat(os, minLat);
		writeFloat(os, minLon);
		writeFloat(os, maxLat);
		writeFloat(os, maxLon);
		os.writeLong(indexPos);
		os.writeLong(extPos);
		for (float f : lats) writeFloat(os, f);
		for (float f : lons) writeFloat(os, f);
		for (int i : sources) os.writeInt(i);
		for (int i : targets) os.writeInt(i);
		for (int i : ids) os.writeInt(i);
		for (float f : kms) writeFloat(os, f);
		for (float f : hours) writeFloat(os, f);
		for (int i : flags) os.writeInt(i);
		for (int i : records) os.writeInt(i);
		os.writeBytes(noTurnBits, nE);
		// The bytes written so far must equal the precomputed recordsPos; otherwise indexPos and
		// extPos in the header would point to the wrong places.
		if (os.getWriteIndex() != recordsPos) {
			throw new IllegalStateException("Graph header size mismatch");
		}
		InStream recordsInStream = new InStreamDisk(recordsFile);
		byte[] buf = new byte[1 << 16];
		for (long left = recordsFile.length(); left > 0; ) {
			if (left < buf.length) {
				buf = new byte[(int) left];
			}
			int n = recordsInStream.readBytes(buf);
			os.writeBytes(buf, n);
			left -= n;
		}
		recordsInStream.close();
		for (int k = 0; k < nR; k++) {
			// Records-file offsets become absolute graph-file positions by adding recordsPos.
			os.writeLong(recordsPos + recordOffsets[k]);
		}
		os.close();
	}

	private static void writeFloat(OutStream os, float f) {
		// Stores the float's raw IEEE 754 bit pattern as an int.
		os.writeInt(Float.floatToIntBits(f));
	}

	@Override
	public void close() {
		// Releases the restriction lookup; the segment arrays are kept.
		restrictedWays = null;
	}

}
