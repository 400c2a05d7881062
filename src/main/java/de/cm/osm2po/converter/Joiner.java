/*
 * Joins the raw ways with the nodes of cached tiles, tile group by tile group, and attaches node,
 * way and relation memberships from a relation cache that is loaded once per run. For each group,
 * run re-reads the whole raw ways file and tries each way against the tiles that hold its first
 * node reference; resolveWay fills in the nodes and reports bit flags that pick the target file.
 * Ways written to the shared file are remembered by id so later groups skip them, and ways that
 * fail to resolve are collected by id for an optional second pass. init must come before run, and
 * run stores the shared-way totals back into the tile manager file at its end.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.joiner.RelationCache;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.BigLongSet;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Joins the raw ways with the nodes of the cached tiles. Ways resolved within
 * a tile are written into the tile's ways file, ways reaching into the buffer
 * are written into a shared ways file, and unresolved ways into an orphaned
 * ways file. If enabled, orphaned ways are rescued afterwards and appended to
 * the shared ways file.
 */
public class Joiner implements Processor {

	/**
	 * Final shared and resolved ways from this Tile.
	 */
	public static final String WAY_FILENAME_SHARED = "jw_shared.2po";

	/**
	 * Final orphaned ways that may belong to this Tile too, but can't be
	 * resolved within the Tile.
	 */
	public static final String WAY_FILENAME_ORPHANS = "jw_orphans.2po";

	/**
	 * Bit flags that resolveWay ORs together; unresolved is zero, so only a missing RESOLVED bit
	 * marks it. A resolved way with nodes both inside and outside the tile yields 1|2|4 = 7.
	 */
	private static final int WAY_UNRESOLVED = 0;
	private static final int WAY_RESOLVED = 1;
	private static final int WAY_IN_TILE = 2;
	private static final int WAY_IN_BUFFER = 4;

	private TileManager tileManager;
	private RelationCache osmRelationCache;
	private JoinFilter joinFilter;
	private Config config;
	private Log log;
	private File workDir;
	private int tileSizeY;
	private int tileSizeX;
	/**
	 * When true, every resolved node counts as in the tile, so the buffer flag is never set.
	 */
	private boolean singleTileMode;
	/**
	 * Running totals that both run and rescueOrphanedWays add to; run resets them at its start and
	 * writes them into the tile manager at its end.
	 */
	private int nWaysSharedTotal;
    private int nWaysSharedNodesTotal;

	@Override
	public void init(Config config) {
		// Any failure, including a join filter class without an accessible no-argument
		// constructor, is rethrown unchecked.
		try {
			this.config = config;
			log = config.getLog();
			workDir = config.getWorkDir();
			tileManager = new TileManager(config).readFromFile();
			tileSizeY = tileManager.getTileSizeY();
			tileSizeX = tileManager.getTileSizeX();
			singleTileMode = tileManager.isSingleTileMode();
			joinFilter = config.getJoinFilterClass()
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads the raw relations file into the relation cache.
	 */
	private void cacheOsmRelations() {
		// Requires osmRelationCache to be set already; run creates it just before calling this.
		File relationsFile = new File(workDir, Tiler.RELATIONS_FILENAME);
		System.gc();
		log.info("Caching relations from " + relationsFile.getName() + " - "
				+ Utils.MB());
		{
			InStream inStream = new InStreamDisk(relationsFile);
			byte varType = inStream.readByte();
			// The file must begin with the OsmRelation type byte; any other byte aborts before any
			// relation is read.
			if (VarTypeDesk.typeIdOf(OsmRelation.class) != varType) {
				throw new RuntimeException("Unexpected VarType " + varType
						+ " in " + relationsFile.getAbsolutePath());
			}

			long n = 0;
			long nRels = tileManager.getNumberOfRelations();
			while (!inStream.isEof()) {
				OsmRelation osmRelation = new OsmRelation();
				osmRelation.readFromStream(inStream);
				// Invalid relations are skipped, and only additions the cache accepts are counted
				// for progress.
				if (osmRelation.isInvalid()) {
					continue;
				}
				if (osmRelationCache.add(osmRelation)) {
					if (++n % 100000 == 0) {
						log.progress(Utils.DF(n) + " of " + Utils.DF(nRels)
								+ " relations cached - " + Utils.MB());
					}
				}
			}
			log.info(Utils.DF(n) + " of " + Utils.DF(nRels)
					+ " relations cached - " + Utils.MB());
			inStream.close();
		}
		// Sorting happens once after all relations are in, before resolveWay performs any lookup.
		osmRelationCache.sort();
	}

	@Override
	public void run() {

		// The filter stays open across all tile groups and the rescue pass, and is closed only
		// near the end of run.
		joinFilter.open(config, null);
		Way wayHolder = new Way();
		File osmWayFile = new File(workDir, Tiler.WAYS_FILENAME);
		long nWaysTotal = tileManager.getNumberOfWays();
		long nWaysTiledTotal = 0;
		nWaysSharedNodesTotal = 0;
		nWaysSharedTotal = 0;

		File sharedWayFile = new File(workDir, WAY_FILENAME_SHARED);
		// Each output file starts with the type byte of its record class; rescueOrphanedWays
		// checks the orphan file's byte before reading it.
		OutStream sharedWaysOutStream = new OutStreamDisk(sharedWayFile);
		sharedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
		// Hash size grows with the way count, e.g. 1,000,000 ways gives 1,000,000 / 100 + 100 =
		// 10,100.
		BigLongSet sharedWaysIdSet = new BigLongSet(
				(int) (nWaysTotal / 100 + 100));
		log.debug("HashSize for shared wayIds is "
				+ Utils.DF(sharedWaysIdSet.getHashSize()));
		osmRelationCache = new RelationCache();
		cacheOsmRelations();
		BigLongSet orphanedWaysIdSet = new BigLongSet(1024);
		File orphanedWaysFile = new File(workDir, WAY_FILENAME_ORPHANS);
		OutStream orphanedWaysOutStream = new OutStreamDisk(orphanedWaysFile);
		orphanedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));

		// Each iteration covers one group of cached tiles, so the raw ways file is read once per
		// group and the tile output files are opened and closed per group.
		for (List<Tile> cachedTileList : tileManager) {
			openTiledWaysFiles(cachedTileList);
			InStream osmWaysInStream = new InStreamDisk(osmWayFile);
			// Skips the type byte written at the head of the raw ways file.
			osmWaysInStream.readByte();

			long nWaysRead = 0;
			long nWaysTiled = 0;
			long nWaysShared = 0;
			while (!osmWaysInStream.isEof()) {
				wayHolder.readFromOsmWayStream(osmWaysInStream);

				// A way already written to the shared file by an earlier group is skipped, so it
				// is written only once.
				if (sharedWaysIdSet.contains(wayHolder.getId())) {
					continue;
				}

				// TiledWays
				for (Tile tile : cachedTileList) {
					// Only tiles that contain the way's first node are tried.
					long firstRef = wayHolder.getRef(0);
					if (!tile.containsNode(firstRef)) {
						continue;
					}

					int resolveState = resolveWay(wayHolder, tile);
					boolean isWayInBuffer = ((resolveState & WAY_IN_BUFFER) != 0);
					boolean isWayInTile = ((resolveState & WAY_IN_TILE) != 0);
					boolean isWayResolved = ((resolveState & WAY_RESOLVED) != 0);

					// A resolve that stops at a missing node keeps only the flags of the nodes
					// before it, e.g. first node in the tile and second missing gives 2. Such a
					// way is registered as an orphan, possibly once per group, and the id set
					// removes duplicates.
					if (!isWayResolved) {
						if (isWayInTile) {
							orphanedWaysIdSet.add(wayHolder.getId());
							wayHolder.writeToOsmWayStream(orphanedWaysOutStream);
						}
						continue;
					}

					// Resolved, but every node lies in the buffer: the loop moves on to the next
					// tile.
					if (!isWayInTile) {
						continue;
					}

					boolean mayWrite = joinFilter.validate(wayHolder);

					if (mayWrite) {
                        int nNodes = wayHolder.getRefsSize();
						// A way with nodes outside the tile goes to the shared file. It is also
						// removed from the orphan set, because an earlier group may have
						// registered it.
						if (isWayInBuffer) {
							orphanedWaysIdSet.remove(wayHolder.getId());
							sharedWaysIdSet.add(wayHolder.getId());
							wayHolder.writeToStream(sharedWaysOutStream);
							++nWaysShared;
							++nWaysSharedTotal;
                            nWaysSharedNodesTotal += nNodes;
							joinFilter.tiledInto(-1, true);
						} else {
							++nWaysTiled;
							++nWaysTiledTotal;
							wayHolder.writeToStream(tile.getOutStreamDisk());
							tile.incTiledWaysCounter();
							tile.incTiledWaysNodesCounter(nNodes);
							joinFilter.tiledInto(tile.getId(), true);
						}

					} else {
						// Rejected ways are reported with -1 when they touch the buffer, otherwise
						// with the tile id.
						int tileId = isWayInBuffer ? -1 : tile.getId();
						joinFilter.tiledInto(tileId, false);
					}
					// After the first tile that writes or rejects the way, no other tile in the
					// group is tried.
					break;
				}

				if (++nWaysRead % 100000 == 0) {
					log.progress(Utils.DF(nWaysRead) + " of "
							+ Utils.DF(nWaysTotal) + " ways read, "
							+ Utils.DF(nWaysTiled + nWaysShared) + " written");
				}

			}
			log.info(Utils.DF(nWaysRead) + " of " + Utils.DF(nWaysTotal)
					+ " ways read, " + Utils.DF(nWaysTiled + nWaysShared)
					+ " written\nTotal " + Utils.DF(nWaysTiledTotal)
					+ " tiled, " + Utils.DF(nWaysSharedTotal) + " shared");
			osmWaysInStream.close();
			closeTiledWaysFiles(cachedTileList);
		}

		// Excludes ways rescued later, which are added to the shared total only inside
		// rescueOrphanedWays.
		long nWaysResolved = nWaysTiledTotal + nWaysSharedTotal;
		log.info(Utils.DF(nWaysResolved) + " of " + Utils.DF(nWaysTotal)
				+ " ways resolved.");
		orphanedWaysOutStream.close();
		long nOrphans = orphanedWaysIdSet.getSize();

		if (nOrphans != 0) {
			log.warn(Utils.DF(nOrphans) + " orphaned ways registered.");
			log.debug("WayIds: " + Arrays.toString(orphanedWaysIdSet.getKeys()));
			// Boolean.valueOf accepts "true" in any letter case; any other value, or none,
			// disables rescue.
			if (Boolean.valueOf(config.getProperty(
					"rescueOrphanedWays", "false"))) {
				log.info("Starting RescueMode at " + new Date().toString());
				rescueOrphanedWays(orphanedWaysIdSet, orphanedWaysFile,
						sharedWaysOutStream);
				// E.g. 50 orphans with 45 ids left in the set gives 5 rescued.
				long nRescued = nOrphans - orphanedWaysIdSet.getSize();
				log.info(Utils.DF(nRescued) + " of " + Utils.DF(nOrphans)
						+ " ways could be rescued");
				for (long wayId : orphanedWaysIdSet.getKeys()) {
					log.debug("Still missing: http://openstreetmap.org/way/"
							+ wayId);
				}
			} else {
				log.info("Increase [tileSize] and/or set [rescueOrphanedWays=true]");
			}
		}

		joinFilter.close();
		// Closed only after the rescue, because rescued ways are appended to this stream.
		sharedWaysOutStream.close();
		tileManager.setNumberOfSharedWays(nWaysSharedTotal);
		tileManager.setNumberOfSharedWaysNodes(nWaysSharedNodesTotal);
		tileManager.writeToFile();

	}

	/**
	 * If nodes already cached and way partly or completely contained in the
	 * tile, then attach nodes to Way.
	 * 
	 * @return <ul>
	 *         <li>WAY_UNRESOLVED if not all nodes are resolvable</li>
	 *         <li>WAY_RESOLVED if all nodes are resolvable</li>
	 *         <li>WAY_IN_TILE if one or more nodes are in the tile</li>
	 *         <li>WAY_IN_BUFFER if one or more nodes are in the buffer</li>
	 *         </ul>
	 */
	private int resolveWay(Way way, Tile tile) {
		// Returns at the first reference the tile cannot supply, keeping only the flags gathered
		// so far and leaving the way's nodes and memberships unset.
		int resolveState = WAY_UNRESOLVED;
		final int refsSize = way.getRefsSize();
		Node[] nodes = new Node[refsSize];
		for (int refIdx = 0; refIdx < refsSize; refIdx++) {
			long ref = way.getRef(refIdx);
			Node nd = tile.lookupNode(ref);
			if (null == nd) {
				if (singleTileMode) {
					log.warn("Node #" + ref + " does not exist in Way #"+way.getId());
				}
				return resolveState;
			}
			nodes[refIdx] = nd;
			if (singleTileMode) {
				resolveState = WAY_IN_TILE;
			} else {
				// The node's own tile is derived from its coordinates; a tile id different from
				// the current tile's marks a buffer node.
				int tileId = Tile.getTileId(nd.getLat(), nd.getLon(), tileSizeY,tileSizeX);
				if (tileId == tile.getId()) {
					resolveState |= WAY_IN_TILE;
				} else {
					resolveState |= WAY_IN_BUFFER;
				}
			}

		}
		// Memberships are attached only once every node has been found.
		resolveState |= WAY_RESOLVED;
		for (int i = 0; i < nodes.length; i++) {
			final Node nd = nodes[i];
			nd.setMemberships(osmRelationCache.lookupNodeMemberships(nd.getId()));
		}
		Membership[] wayMemberships = osmRelationCache.lookupWayMemberships(way
				.getId());
		if (wayMemberships != null) {
			for (Membership wayMembership : wayMemberships) {
				// Each way membership is given the memberships of its relation, so the way sees
				// its relations' parents.
				wayMembership.setParents(osmRelationCache
						.lookupRelationMemberships(wayMembership.getId()));
			}
		}
		way.setNodes(nodes);
		way.setMemberships(wayMemberships);
		return resolveState;
	}

	/**
	 * Desperate mode to resolve orphaned ways.
	 */
	private void rescueOrphanedWays(BigLongSet orphanedWaysIdSet,
			File orphanedWaysFile, OutStream waysOutStream) {

		// First pass: gathers every node reference of the ways still in the orphan set, repeats
		// included, and builds one tile from them.
		InStream inStream = new InStreamDisk(orphanedWaysFile);
		byte varType = inStream.readByte();
		if (VarTypeDesk.typeIdOf(OsmWay.class) != varType) {
			throw new RuntimeException("Unexpected VarType " + varType
					+ " in " + orphanedWaysFile.getAbsolutePath());
		}
		LongArray ndRefIds = new LongArray();
		log.info("Collecting missing NodeRefs");
		OsmWay osmWay = new OsmWay();
		while (!inStream.isEof()) {
			osmWay.readFromStream(inStream);
			if (orphanedWaysIdSet.contains(osmWay.getId())) {
				int nRefs = osmWay.getRefsSize();
				for (int i = 0; i < nRefs; i++) {
					ndRefIds.push(osmWay.getRef(i));
				}
			}
		}
		inStream.close();

		Tile tile = tileManager.createTileFromNodeIds(ndRefIds);
		Way way = new Way();
		InStream waysInStream = new InStreamDisk(orphanedWaysFile);
		waysInStream.readByte();
		log.info("Resolving missing NodeRefs");
		// Growable list of ids of rescued ways that have no buffer node; it starts at 4096 and
		// doubles when full.
		long[] notInBufs = new long[4096];
		int nNotInBufs = 0;
		while (!waysInStream.isEof()) {
			way.readFromOsmWayStream(waysInStream);
			if (orphanedWaysIdSet.contains(way.getId())) {
				int resolveState = resolveWay(way, tile);
				boolean isWayInBuffer = ((resolveState & WAY_IN_BUFFER) != 0);
				boolean isWayResolved = ((resolveState & WAY_RESOLVED) != 0);
				if (isWayResolved) {
					if (!isWayInBuffer) {
						if (notInBufs.length == nNotInBufs) {
							notInBufs = Arrays.copyOf(notInBufs, nNotInBufs * 2);
						}
						notInBufs[nNotInBufs++] = way.getId();
					}
					// The id is removed even if the filter then rejects the way, so it counts as
					// rescued, and any later copy of the same way in the file is skipped.
					orphanedWaysIdSet.remove(way.getId());
					if (joinFilter.validate(way)) {
						way.writeToStream(waysOutStream);
						++nWaysSharedTotal;
                        nWaysSharedNodesTotal += way.getRefsSize();
						// Tile id -2 marks a way written by the rescue pass.
						joinFilter.tiledInto(-2, true);
					} else {
						joinFilter.tiledInto(-2, false);
					}
				}
			}
		}
		waysInStream.close();

		if (nNotInBufs > 0) {
			// Trims the list to the filled length before logging it.
			notInBufs = Arrays.copyOf(notInBufs, nNotInBufs);
			log.warn(Utils.DF(nNotInBufs) + " rescued ways are not in Buffer");
			log.debug("WayIds: " + Arrays.toString(notInBufs));
		}

	}

	private void openTiledWaysFiles(List<Tile> tileList) {
		for (Tile tile : tileList) {
			File tiledWayFile = new File(workDir,
					TileManager.TILED_WAYS_FILENAME(tile.getId()));
			// Each tile of the group gets its own ways file, headed by the Way type byte, and its
			// tiled-ways counter is reset.
			tile.setOutStreamDisk(new OutStreamDisk(tiledWayFile));
			tile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(Way.class));
			tile.resetTiledWaysCounter();
		}
	}

	private void closeTiledWaysFiles(List<Tile> tileList) {
		for (Tile tile : tileList) {
			// Tiles without an open stream are skipped.
			if (tile.getOutStreamDisk() != null) {
				tile.getOutStreamDisk().close();
			}
		}
	}

	@Override
	public void close() {
		// Releases the cached relations.
		osmRelationCache.clear();
	}

}
