package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps string keys to int ids. Keys and ids are collected in memory, then built into one block:
 * [int nKeys][long offset per entry][entries in key order: VarString key, int nIds, ids], offsets
 * relative to the block start; a connected block answers exact and prefix look-ups by binary
 * search.
 */
public class Dictionary {

	private Map<String, Integer> keyNos;
	private List<String> keys;
	private IntIntBag keyNoIds;

	private RandomAccess ra;
	private long base;
	private int nKeys;
	private final VarString vs = new VarString();

	/**
	 * Starts the build mode.
	 */
	public void create(File workDir, Log log) {
		keyNos = new HashMap<>();
		keys = new ArrayList<>();
		keyNoIds = new IntIntBag();
	}

	public void add(int id, String key) {
		// Each distinct key gets a keyNo, its position in keys, so the bag stores ints only.
		Integer keyNo = keyNos.get(key);
		if (null == keyNo) {
			keyNo = keys.size();
			keyNos.put(key, keyNo);
			keys.add(key);
		}
		keyNoIds.add(keyNo, id);
	}

	public void build(OutStream os) {
		String[] sorted = keys.toArray(new String[0]);
		Arrays.sort(sorted);
		// Sorting puts the ids of one keyNo next to each other in ascending order, which getAll
		// and distinct rely on.
		keyNoIds.sort();
		RandomAccessMemory entries = new RandomAccessMemory();
		long[] offsets = new long[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			offsets[i] = entries.getWriteIndex();
			new VarString(sorted[i]).writeToStream(entries);
			// An id added twice under one key is stored once.
			int[] ids = distinct(keyNoIds.getAll(keyNos.get(sorted[i])), -1);
			entries.writeInt(ids.length);
			for (int id : ids) {
				entries.writeInt(id);
			}
		}
		// Offsets are measured inside entries; adding the header of 4 bytes for the count and 8
		// per offset makes them relative to the block start. With 3 keys the header is 28, so the
		// first entry lies at 28.
		long header = 4 + 8L * sorted.length;
		os.writeInt(sorted.length);
		for (long offset : offsets) {
			os.writeLong(header + offset);
		}
		byte[] buf = new byte[1 << 16];
		// Nothing has read entries yet, so reading starts at 0. The last chunk gets a buffer of
		// exactly the remaining size, so no extra bytes are written.
		for (long left = entries.getSize(); left > 0; left -= buf.length) {
			if (left < buf.length) buf = new byte[(int) left];
			entries.readBytes(buf);
			os.writeBytes(buf, buf.length);
		}
		// Drops the build state; add after build throws a NullPointerException.
		keyNos = null;
		keys = null;
		keyNoIds = null;
	}

	/**
	 * @param ids sorted ids
	 * @param len the number of ids to use, -1 for all
	 * @return the ids without duplicates
	 */
	private static int[] distinct(int[] ids, int len) {
		if (len < 0) len = ids.length;
		int n = 0;
		for (int i = 0; i < len; i++) {
			if (0 == n || ids[n - 1] != ids[i]) ids[n++] = ids[i];
		}
		return Arrays.copyOf(ids, n);
	}

	/**
	 * Attaches a built block that starts at the read index of ra.
	 */
	public void connect(RandomAccess ra) {
		// Locks on ra, as its read position is shared by everything reading that RandomAccess.
		synchronized (ra) {
			this.ra = ra;
			base = ra.getReadIndex();
			nKeys = ra.readInt();
		}
	}

	/**
	 * Moves the read index to entry i and reads its key.
	 */
	private String keyAt(int i) {
		// Reads the offset slot of entry i, then jumps to the entry. Afterwards the read index
		// stands right after the key, at nIds, which get and findByStartsWith read next.
		ra.setReadIndex(base + 4 + 8L * i);
		ra.setReadIndex(base + ra.readLong());
		return vs.readFromStream(ra).toString();
	}

	private int lowerBound(String key) {
		int lo = 0;
		int hi = nKeys;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			// String.compareTo gives the same order Arrays.sort used in build.
			if (keyAt(mid).compareTo(key) < 0) lo = mid + 1;
			else hi = mid;
		}
		return lo;
	}

	/**
	 * @return the ids of key, or null
	 */
	public int[] get(String key) {
		// The search and the id reads run under one lock, because keyAt leaves the read position
		// where readInt continues.
		synchronized (ra) {
			int i = lowerBound(key);
			if (i == nKeys || !keyAt(i).equals(key)) return null;
			int[] ids = new int[ra.readInt()];
			for (int k = 0; k < ids.length; k++) {
				ids[k] = ra.readInt();
			}
			return ids;
		}
	}

	/**
	 * @return the ids of all keys starting with prefix, sorted without duplicates, or null
	 */
	public int[] findByStartsWith(String prefix) {
		int[] ids = new int[16];
		int n = 0;
		synchronized (ra) {
			// Keys with the prefix lie one after another from lowerBound(prefix), so the loop
			// stops at the first key without it. An empty prefix takes all keys.
			for (int i = lowerBound(prefix); i < nKeys && keyAt(i).startsWith(prefix); i++) {
				int nIds = ra.readInt();
				if (n + nIds > ids.length) ids = Arrays.copyOf(ids, Math.max(n + nIds, ids.length * 2));
				for (int k = 0; k < nIds; k++) {
					ids[n++] = ra.readInt();
				}
			}
		}
		if (0 == n) return null;
		// Several keys can carry the same id, hence the sort and distinct.
		Arrays.sort(ids, 0, n);
		return distinct(ids, n);
	}

}
