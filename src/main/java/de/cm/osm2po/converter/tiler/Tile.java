package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.primitives.BigLongLongHashMap;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A tile: its id, its number of cached nodes, the counters of the ways joined into it, and, while
 * its batch is loaded, the cache of the nodes in its area and buffer. Tile sizes are given in
 * millidegrees.
 */
public class Tile implements Var<Tile> {

	private int id;
	private long nodesCounter;
	private int tiledWaysCounter;
	private long tiledWaysNodesCounter;

	private transient OutStreamDisk outStreamDisk;
	private transient BigLongLongHashMap nodeMap;
	private transient RandomAccess nodeCache;

	public Tile() {
	}

	Tile(int id) {
		this.id = id;
	}

	Tile(int id, long nodesCounter) {
		this.id = id;
		this.nodesCounter = nodesCounter;
	}

	/**
	 * Row-major id of the tile holding the coordinate, rows from the south pole, columns from
	 * longitude -180; coordinates beyond the grid fall into its border tiles.
	 */
	public static int getTileId(double lat, double lon, int tileSizeY, int tileSizeX) {
		int nRows = numberOfRows(tileSizeY);
		int nCols = numberOfCols(tileSizeX);
		// E.g. 1-degree tiles (1000): lat 52.5, lon 13.4 give row 142, column 193 and id 142 * 360
		// + 193 = 51313.
		int row = clamp((int) Math.floor((lat + 90.) * 1000. / tileSizeY), nRows);
		int col = clamp((int) Math.floor((lon + 180.) * 1000. / tileSizeX), nCols);
		return row * nCols + col;
	}

	static int numberOfRows(int tileSizeY) {
		// Rounds up, so a size that does not divide the range gets a narrower last row: 700 gives
		// 258 rows.
		return (180000 + tileSizeY - 1) / tileSizeY;
	}

	static int numberOfCols(int tileSizeX) {
		return (360000 + tileSizeX - 1) / tileSizeX;
	}

	static int clamp(int i, int n) {
		// Lat 90 or lon 180 would fall one past the last tile and is moved into it.
		return i < 0 ? 0 : (i >= n ? n - 1 : i);
	}

	public int getId() {
		return id;
	}

	long getNodesCounter() {
		return nodesCounter;
	}

	/**
	 * Counts the buffer nodes too, so the tiles' counts together exceed the number of nodes.
	 */
	void incNodesCounter() {
		nodesCounter++;
	}

	/**
	 * Opens an empty node cache.
	 */
	void openCache() {
		// Initial capacity from the node count, kept between 1024 and 2^24 so the int cast cannot
		// overflow.
		nodeMap = new BigLongLongHashMap((int) Math.min(Math.max(nodesCounter, 1024), 1 << 24));
		nodeCache = new RandomAccessMemory();
	}

	void cacheNode(Node node) {
		// The node's position is taken before it is written, so the map points at the start of its
		// record.
		nodeMap.put(node.getId(), nodeCache.getWriteIndex());
		node.writeToStream(nodeCache);
	}

	/**
	 * Frees the node cache.
	 */
	void closeCache() {
		if (nodeMap != null) {
			nodeMap.clear();
			nodeCache.clear();
		}
		nodeMap = null;
		nodeCache = null;
	}

	public boolean containsNode(long nodeId) {
		return nodeMap != null && nodeMap.get(nodeId) != BigLongLongHashMap.NULLVALUE;
	}

	/**
	 * @return a new Node for each call, null if the node is not cached.
	 */
	public Node lookupNode(long nodeId) {
		if (null == nodeMap) {
			return null;
		}
		long idx = nodeMap.get(nodeId);
		if (BigLongLongHashMap.NULLVALUE == idx) {
			return null;
		}
		nodeCache.setReadIndex(idx);
		Node node = new Node();
		node.readFromStream(nodeCache);
		return node;
	}

	public OutStreamDisk getOutStreamDisk() {
		return outStreamDisk;
	}

	public void setOutStreamDisk(OutStreamDisk outStreamDisk) {
		this.outStreamDisk = outStreamDisk;
	}

	public void incTiledWaysCounter() {
		tiledWaysCounter++;
	}

	public void incTiledWaysNodesCounter(int n) {
		tiledWaysNodesCounter += n;
	}

	/**
	 * Resets both counters, the ways and their nodes.
	 */
	public void resetTiledWaysCounter() {
		tiledWaysCounter = 0;
		tiledWaysNodesCounter = 0;
	}

	public long getTiledWaysNodesCounter() {
		return tiledWaysNodesCounter;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		VarNum.writeUnsigned(nodesCounter, outStream);
		VarNum.writeUnsigned(tiledWaysCounter, outStream);
		VarNum.writeUnsigned(tiledWaysNodesCounter, outStream);
	}

	@Override
	public Tile readFromStream(InStream inStream) {
		// A reused object drops the cache and output stream of the tile it held.
		closeCache();
		outStreamDisk = null;
		id = inStream.readInt();
		nodesCounter = VarNum.readUnsigned(inStream);
		tiledWaysCounter = (int) VarNum.readUnsigned(inStream);
		tiledWaysNodesCounter = VarNum.readUnsigned(inStream);
		return this;
	}

	@Override
	public String toString() {
		return "Tile #" + id + " nodes:" + nodesCounter + " ways:" + tiledWaysCounter;
	}
}
