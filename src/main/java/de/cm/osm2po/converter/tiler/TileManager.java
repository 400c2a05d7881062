package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.primitives.BigLongSet;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The tiling state shared by the converter steps, kept in the work file {@link #STATE_FILENAME},
 * and the iterator over batches of tiles with their node caches loaded from
 * {@link #NODES_FILENAME}. Without {@code tileSize} (or with {@code tileSize=x}) there is one
 * tile. {@code tileSize=<degrees>} or {@code <lat degrees>x<lon degrees>} cuts the world into
 * tiles; a tile's cache also holds the nodes of its buffer, a quarter of the tile size around it.
 * A batch holds as many tiles as the free memory minus {@code reservedXmx} allows, at least one.
 */
public class TileManager implements Var<TileManager>, Iterable<List<Tile>> {

	public static final String STATE_FILENAME = "tm_state.2po";

	/**
	 * Node records of every node the tiler kept.
	 */
	public static final String NODES_FILENAME = "tn_raw.2po";

	/**
	 * Estimated memory of one cached node.
	 */
	private static final long BYTES_PER_NODE = 64;

	/**
	 * Memory of an open tile cache before its first node: the first pages of its map and cache,
	 * as the heap holds them (about 4.5 MB).
	 */
	private static final long BYTES_PER_TILE = 5L << 20;

	/**
	 * Smallest tile size in millidegrees, so that tile ids fit an int.
	 */
	private static final int MIN_TILE_SIZE = 10;

	private int tileSizeY;
	private int tileSizeX;
	private boolean singleTileMode = true;
	private long numberOfWays;
	private long numberOfRelations;
	private int numberOfSharedWays;
	private int numberOfSharedWaysNodes;
	private List<Tile> tiles = new ArrayList<Tile>();

	private transient Config config;
	private transient Map<Integer, Tile> tileMap;
	/**
	 * A buffer of a quarter tile spans at most 2 rows and 2 columns, so 4 ids plus the home tile
	 * fit.
	 */
	private transient int[] tileIdBuf = new int[16];

	/**
	 * E.g. tile 51313 gives "jw_51313.2po", id -1 gives "jw_-1.2po".
	 */
	public static String TILED_WAYS_FILENAME(int tileId) {
		return "jw_" + tileId + ".2po";
	}

	public TileManager() {
	}

	/**
	 * Reads the tile size from the config, for tiling; {@link #readFromFile()} replaces it by the
	 * tiled state.
	 */
	public TileManager(Config config) {
		this.config = config;
		// "x" or an empty value keeps one tile. Lower-casing lets "1X2" work like "1x2".
		String tileSize = config.getProperty("tileSize", "x").trim().toLowerCase();
		if (!tileSize.isEmpty() && !"x".equals(tileSize)) {
			// "1" gives 1000 by 1000 millidegrees, "0.5x1" 500 by 1000; "2x" gives square tiles,
			// as split drops the empty last part.
			String[] yx = tileSize.split("x");
			tileSizeY = parseTileSize(yx[0]);
			tileSizeX = yx.length > 1 ? parseTileSize(yx[1]) : tileSizeY;
			singleTileMode = false;
		}
	}

	private static int parseTileSize(String degrees) {
		// Rounded to millidegrees: 0.0149 becomes 15, 0.004 becomes 4 and is rejected.
		int size = (int) Math.round(Double.parseDouble(degrees.trim()) * 1000.);
		// At 10, 18000 rows times 36000 columns give ids below 648,000,000; at 5 they would pass
		// the int range.
		if (size < MIN_TILE_SIZE) {
			throw new IllegalArgumentException("tileSize must be at least 0.01 degrees: " + degrees);
		}
		return size;
	}

	private File stateFile() {
		return new File(config.getWorkDir(), STATE_FILENAME);
	}

	public TileManager readFromFile() {
		File file = stateFile();
		if (!file.isFile()) {
			throw new RuntimeException(file.getAbsolutePath() + " not found, run the tile step first");
		}
		InStream inStream = new InStreamDisk(file);
		byte varType = inStream.readByte();
		// The file starts with the type id byte; anything else is refused before reading.
		if (VarTypeDesk.typeIdOf(TileManager.class) != varType) {
			inStream.close();
			throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
		}
		readFromStream(inStream);
		inStream.close();
		return this;
	}

	public void writeToFile() {
		OutStream outStream = new OutStreamDisk(stateFile());
		outStream.writeByte(VarTypeDesk.typeIdOf(TileManager.class));
		writeToStream(outStream);
		outStream.close();
	}

	/**
	 * Counts a kept node in its tile and in every tile whose buffer holds it (tiling only).
	 */
	public void tileNode(double lat, double lon) {
		// Built on first use from the tiles read; readFromStream clears it so it is rebuilt.
		if (null == tileMap) {
			tileMap = new HashMap<Integer, Tile>();
			for (Tile tile : tiles) {
				tileMap.put(tile.getId(), tile);
			}
		}
		int n = findTileIds(lat, lon);
		for (int i = 0; i < n; i++) {
			Tile tile = tileMap.get(tileIdBuf[i]);
			if (null == tile) {
				tile = new Tile(tileIdBuf[i]);
				tileMap.put(tile.getId(), tile);
				tiles.add(tile);
			}
			tile.incNodesCounter();
		}
	}

	/**
	 * Puts the ids of the tiles whose area or buffer holds the coordinate into tileIdBuf.
	 *
	 * @return the number of ids
	 */
	private int findTileIds(double lat, double lon) {
		if (singleTileMode) {
			tileIdBuf[0] = 0;
			return 1;
		}
		int nRows = Tile.numberOfRows(tileSizeY);
		int nCols = Tile.numberOfCols(tileSizeX);
		double y = (lat + 90.) * 1000.;
		double x = (lon + 180.) * 1000.;
		// E.g. 1-degree tiles: lat 52.1 gives y 142100, rows from 141850 and 142350, so rows 141
		// and 142.
		double bufY = tileSizeY / 4.;
		double bufX = tileSizeX / 4.;
		int row1 = Tile.clamp((int) Math.floor((y - bufY) / tileSizeY), nRows);
		int row2 = Tile.clamp((int) Math.floor((y + bufY) / tileSizeY), nRows);
		int col1 = Tile.clamp((int) Math.floor((x - bufX) / tileSizeX), nCols);
		int col2 = Tile.clamp((int) Math.floor((x + bufX) / tileSizeX), nCols);
		int n = 0;
		for (int row = row1; row <= row2; row++) {
			for (int col = col1; col <= col2; col++) {
				tileIdBuf[n++] = row * nCols + col;
			}
		}
		// the home tile is one of them, also when it lies beyond the grid's border
		int home = Tile.getTileId(lat, lon, tileSizeY, tileSizeX);
		for (int i = 0; i < n; i++) {
			if (tileIdBuf[i] == home) {
				return n;
			}
		}
		tileIdBuf[n++] = home;
		return n;
	}

	public int getTileSizeY() {
		return tileSizeY;
	}

	public int getTileSizeX() {
		return tileSizeX;
	}

	public boolean isSingleTileMode() {
		return singleTileMode;
	}

	public long getNumberOfWays() {
		return numberOfWays;
	}

	public void setNumberOfWays(long numberOfWays) {
		this.numberOfWays = numberOfWays;
	}

	public long getNumberOfRelations() {
		return numberOfRelations;
	}

	public void setNumberOfRelations(long numberOfRelations) {
		this.numberOfRelations = numberOfRelations;
	}

	public void setNumberOfSharedWays(int numberOfSharedWays) {
		this.numberOfSharedWays = numberOfSharedWays;
	}

	public int getNumberOfSharedWaysNodes() {
		return numberOfSharedWaysNodes;
	}

	public void setNumberOfSharedWaysNodes(int numberOfSharedWaysNodes) {
		this.numberOfSharedWaysNodes = numberOfSharedWaysNodes;
	}

	/**
	 * @return the tiles that hold nodes, by ascending id.
	 */
	public List<Tile> getTiles() {
		return tiles;
	}

	/**
	 * Builds one tile, id -2, that holds exactly the given nodes.
	 */
	public Tile createTileFromNodeIds(LongArray ndRefIds) {
		long n = ndRefIds.getSize();
		// Capacity kept between 1024 and 2^24 for the int cast; duplicate ids count once in the
		// tile's node counter.
		BigLongSet idSet = new BigLongSet((int) Math.min(Math.max(n, 1024), 1 << 24));
		for (long i = 0; i < n; i++) {
			idSet.add(ndRefIds.get(i));
		}
		Tile tile = new Tile(-2, idSet.getSize());
		tile.openCache();
		InStream inStream = openNodes();
		Node node = new Node();
		// Ids missing from the nodes file are simply not cached.
		while (!inStream.isEof()) {
			node.readFromStream(inStream);
			if (idSet.contains(node.getId())) {
				tile.cacheNode(node);
			}
		}
		inStream.close();
		idSet.clear();
		return tile;
	}

	private InStream openNodes() {
		File file = new File(config.getWorkDir(), NODES_FILENAME);
		InStream inStream = new InStreamDisk(file);
		byte varType = inStream.readByte();
		if (VarTypeDesk.typeIdOf(Node.class) != varType) {
			inStream.close();
			throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
		}
		return inStream;
	}

	/**
	 * Each tile occurs in exactly one batch; a batch's node caches are freed when the next one is
	 * asked for.
	 */
	@Override
	public Iterator<List<Tile>> iterator() {
		return new Iterator<List<Tile>>() {
			private int next = 0;
			private List<Tile> batch = Collections.emptyList();

			@Override
			public boolean hasNext() {
				// The hasNext call that returns false also frees the last batch's caches.
				if (next >= tiles.size()) {
					freeBatch();
					return false;
				}
				return true;
			}

			@Override
			public List<Tile> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Freeing first lets the memory reading include the released caches.
				freeBatch();
				System.gc();
				// The budget may be zero or negative; the first tile of a batch is taken anyway.
				long budget = Utils.getMemoryAvailable() - config.getReservedXmx();
				batch = new ArrayList<Tile>();
				long need = 0;
				while (next < tiles.size()) {
					Tile tile = tiles.get(next);
					// E.g. budget 1,000,000,000 bytes: tiles of 10,000,000 and 5,000,000 nodes
					// need 970,485,760 together; a third of 1,000,000 nodes would exceed it and
					// starts the next batch.
					need += BYTES_PER_TILE + tile.getNodesCounter() * BYTES_PER_NODE;
					if (!batch.isEmpty() && need > budget) {
						break;
					}
					batch.add(tile);
					next++;
				}
				loadBatch(batch);
				return batch;
			}

			private void freeBatch() {
				for (Tile tile : batch) {
					tile.closeCache();
				}
				batch = Collections.emptyList();
			}
		};
	}

	private void loadBatch(List<Tile> batch) {
		Log log = config.getLog();
		Map<Integer, Tile> batchMap = new HashMap<Integer, Tile>();
		long nNodes = 0;
		for (Tile tile : batch) {
			tile.openCache();
			batchMap.put(tile.getId(), tile);
			nNodes += tile.getNodesCounter();
		}
		log.info("Loading " + batch.size() + " of " + tiles.size() + " tiles with "
				+ Utils.DF(nNodes) + " nodes - " + Utils.MB());
		InStream inStream = openNodes();
		Node node = new Node();
		Set<Integer> done = new HashSet<Integer>();
		// The whole nodes file is read once per batch.
		while (!inStream.isEof()) {
			node.readFromStream(inStream);
			int n = findTileIds(node.getLat(), node.getLon());
			done.clear();
			for (int i = 0; i < n; i++) {
				Tile tile = batchMap.get(tileIdBuf[i]);
				if (tile != null && done.add(tile.getId())) {
					tile.cacheNode(node);
				}
			}
		}
		inStream.close();
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Sorts the live list, so getTiles is by ascending id after a write; batches follow this
		// order.
		Collections.sort(tiles, (a, b) -> Integer.compare(a.getId(), b.getId()));
		// Field order must match readFromStream.
		outStream.writeInt(tileSizeY);
		outStream.writeInt(tileSizeX);
		outStream.writeByte((byte) (singleTileMode ? 1 : 0));
		VarNum.writeUnsigned(numberOfWays, outStream);
		VarNum.writeUnsigned(numberOfRelations, outStream);
		VarNum.writeUnsigned(numberOfSharedWays, outStream);
		VarNum.writeUnsigned(numberOfSharedWaysNodes, outStream);
		VarNum.writeUnsigned(tiles.size(), outStream);
		for (Tile tile : tiles) {
			tile.writeToStream(outStream);
		}
	}

	@Override
	public TileManager readFromStream(InStream inStream) {
		tileMap = null;
		tileSizeY = inStream.readInt();
		tileSizeX = inStream.readInt();
		singleTileMode = inStream.readByte() != 0;
		numberOfWays = VarNum.readUnsigned(inStream);
		numberOfRelations = VarNum.readUnsigned(inStream);
		numberOfSharedWays = (int) VarNum.readUnsigned(inStream);
		numberOfSharedWaysNodes = (int) VarNum.readUnsigned(inStream);
		int nTiles = (int) VarNum.readUnsigned(inStream);
		tiles = new ArrayList<Tile>(nTiles);
		for (int i = 0; i < nTiles; i++) {
			tiles.add(new Tile().readFromStream(inStream));
		}
		return this;
	}
}
