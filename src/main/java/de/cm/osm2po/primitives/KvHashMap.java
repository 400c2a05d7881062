package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Speedy but light-weight HashMap implementation using both, keys and values, as generic
 * pointer. No null as keys allowed.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class KvHashMap<K, V> implements Iterable<KeyVal.KV<K, V>> {

	private static final int NULLINDEX = -1;

	private static final int REMOVEDINDEX = -2;

	private static final int INTMAXHALF = (Integer.MAX_VALUE / 2);

	/** The hash keys. */
	private Object[] keys;

	/** The hash values. */
	private Object[] values;

	/** The next indices. */
	private int[] nexts;

	/** The used part of the keys and values arrays. */
	private int kvSize;

	/** The hash table. */
	private int[] hash;

	/** Mask where only significant bits are set. */
	private int hashMask;

	/** Array of reusable KV indices. */
	private int[] reuseArray;

	/** The size of reuse array. */
	private int reuseArraySize = 0;

	/** Civil size. */
	private int size;

	/** max collisions. */
	private int collisions;

	/** Number of elements in hash != -1. */
	private int population;

	public KvHashMap() {
		construct(1024);
	}

	public KvHashMap(int capacity) {
		construct(capacity);
	}

	@SuppressWarnings("unchecked")
	private void construct(int capacity) {

		if (capacity < 1) {
			capacity = 1;
		}
		int hashSize = 1;
		int bit = 1;
		// Rounds up to a power of two of at most 2^29, then doubles it. For example, capacity 1000
		// gives a table of 2048 and mask 2047.
		while (bit < 30 && hashSize < capacity) {
			hashSize <<= 1;
			bit++;
		}
		hashSize <<= 1; // we start with a little overhead.

		hashMask = hashSize - 1;
		hash = new int[hashSize];

		nexts = new int[capacity];
		keys = new Object[capacity];
		values = new Object[capacity];

		reuseArray = new int[(capacity / 5) + 1];

		clear();
	}

	/**
	 * Remove all elements.
	 */
	public void clear() {
		collisions = 0;
		population = 0;
		size = 0;
		kvSize = 0;
		reuseArraySize = 0; // no need of toss array here.
		Arrays.fill(hash, NULLINDEX);
	}

	/**
	 * @return The size of the map.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return The hash table size.
	 */
	public int getHashSize() {
		return hashMask + 1;
	}

	/**
	 * @return Max element count of one bucket.
	 */
	public int getMaxCollisions() {
		return collisions;
	}

	/**
	 * @return Elements in hash != -1
	 */
	public int getHashPopulation() {
		return population;
	}

	/**
	 * Add a new k/v object to the next free slot.
	 * Create new lists and resize when needed.
	 *
	 * @param prevIndex The index of previous element.
	 * @param key       The key to store. No null values allowed.
	 * @param value     The value to store. No null values allowed.
	 * @return The index of new k/v element.
	 */
	private int addNewKeyValue(int prevIndex, K key, V value) {

		int index;
		// Freed slots are reused before any array growth.
		if (reuseArraySize > 0) {
			index = reuseArray[--reuseArraySize];
		} else {
			int capacity = values.length;
			if (kvSize == capacity) {
				// Doubles up to 16,777,216 slots, then grows by 1.5. Near Integer.MAX_VALUE it
				// grows by a third of the remaining room, so the int size does not overflow.
				if (capacity < (1 << 24)) { // ~16m
					capacity *= 2;
				} else if (capacity < INTMAXHALF) { // x1.5
					capacity *= 1.5;
				} else {
					capacity += (Integer.MAX_VALUE - capacity) / 3;
				}
				nexts = Arrays.copyOf(nexts, capacity);
				keys = Arrays.copyOf(keys, capacity);
				values = Arrays.copyOf(values, capacity);
			}
			index = kvSize++;
		}

		size++;

		keys[index] = key;
		values[index] = value;
		nexts[index] = NULLINDEX;

		// Links the new slot to the end of the chain. For a new head the caller writes hash
		// itself.
		if (prevIndex != NULLINDEX) {
			nexts[prevIndex] = index;
		}

		return index;
	}

	/**
	 * Put new element into the map.
	 *
	 * @param key   The key to store. No null values allowed.
	 * @param value The value to store. No null values allowed.
	 */
	public void put(K key, V value) {

		// Keys must not be null and must keep a stable hashCode() and equals() while stored.
		// Otherwise lookups and rehash() would use a different bucket.
		int hashIndex = key.hashCode() & hashMask;
		int kvIndex = hash[hashIndex];

		if (NULLINDEX == kvIndex) {
			kvIndex = addNewKeyValue(NULLINDEX, key, value);
			hash[hashIndex] = kvIndex;
			population++;
		} else {
			int listCount = 0;
			int lastKvIndex = NULLINDEX;
			while (NULLINDEX != kvIndex) {
				listCount++;
				Object foundKey = keys[kvIndex];
				// Equality uses key.equals(), so a key equal to an existing one replaces that
				// entry's value instead of adding a new entry.
				if (key.equals(foundKey)) {
					values[kvIndex] = value;
					return;
				}
				lastKvIndex = kvIndex;
				kvIndex = nexts[kvIndex];
			}
			addNewKeyValue(lastKvIndex, key, value);
			// Records the nodes walked before appending, which is the chain length minus one.
			if (listCount > collisions) {
				collisions = listCount;
			}
		}

	}

	/**
	 * Removes the key.
	 *
	 * @param key The key to remove.
	 * @return The value of the removed key.
	 */
	public V remove(K key) {

		int hashIndex = key.hashCode() & hashMask;
		if (hashIndex != NULLINDEX) {
			int prevKvIndex = REMOVEDINDEX;
			int thisKvIndex = hash[hashIndex];
			while (NULLINDEX != thisKvIndex) {
				int nextKvIndex = nexts[thisKvIndex];
				Object foundKey = keys[thisKvIndex];
				if (key.equals(foundKey)) {
					// REMOVEDINDEX means the match is the chain head, so the bucket is relinked.
					// The bucket becomes empty only if there is no successor.
					if (REMOVEDINDEX == prevKvIndex) {
						hash[hashIndex] = nextKvIndex;
						if (NULLINDEX == nextKvIndex) {
							population--;
						}
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					@SuppressWarnings("unchecked")
					V removed = (V) values[thisKvIndex];
					values[thisKvIndex] = null;
					keys[thisKvIndex] = 0;
					// The marker lets the iterator and toString() skip this freed slot.
					nexts[thisKvIndex] = REMOVEDINDEX;
					size--;
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
					}
					// The freed index is handed out again by the next insertion.
					reuseArray[reuseArraySize++] = thisKvIndex;
					return removed;
				}
				prevKvIndex = thisKvIndex;
				thisKvIndex = nextKvIndex;
			}
		}
		return null;
	}

	/**
	 * Check whether key exists or not.
	 *
	 * @param key The key to search.
	 * @return true if the key is in.
	 */
	public boolean contains(K key) {
		int hashIndex = key.hashCode() & hashMask;
		int kvIndex = hash[hashIndex];
		while (NULLINDEX != kvIndex) {
			Object foundKey = keys[kvIndex];
			if (key.equals(foundKey)) {
				return true;
			}
			kvIndex = nexts[kvIndex];
		}
		return false;
	}

	/**
	 * Gets a value from the map.
	 *
	 * @param key The key to look for.
	 * @return The value related given key or null.
	 */
	@SuppressWarnings("unchecked")
	public V get(K key) {
		Object foundValue = null;
		int hashIndex = key.hashCode() & hashMask;
		int kvIndex = hash[hashIndex];
		while (NULLINDEX != kvIndex) {
			Object foundKey = keys[kvIndex];
			if (key.equals(foundKey)) {
				foundValue = values[kvIndex];
				break;
			}
			kvIndex = nexts[kvIndex];
		}
		return (V) foundValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<KeyVal.KV<K, V>> iterator() {
		return new Iterator<KeyVal.KV<K, V>>() {
			private int idx = 0;

			public boolean hasNext() {
				while (idx < kvSize) {
					// Freed slots below kvSize carry REMOVEDINDEX and are skipped here. next()
					// does not skip them, so it relies on a prior hasNext() call.
					if (REMOVEDINDEX == nexts[idx]) {
						idx++;
						continue;
					}
					return true;
				}
				return false;
			}

			public KeyVal.KV<K, V> next() {
				K key = (K) keys[idx];
				V val = (V) values[idx++];
				return new KeyVal.KV<K, V>(key, val);
			}

			public void remove() {
				throw new UnsupportedOperationException("remove() not supported");
			}
		};
	}

	/**
	 * Rehash the map. Reorder all elements.
	 */
	public void rehash() {
		int oldHashSize = getHashSize();
		int newHashSize = (oldHashSize << 1);
		// The shift goes negative once the table can no longer double. The map then stays
		// unchanged.
		if (newHashSize < 0) {
			return;
		}
		hash = Arrays.copyOf(hash, newHashSize);
		Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
		hashMask = hash.length - 1;
		collisions = 0;

		for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {
			int newHashIndex = oldHashIndex | oldHashSize;
			int nOld = 0;
			int nNew = 0;
			int prevKvIndex = NULLINDEX;
			int prevKvIndexNew = NULLINDEX;
			int thisKvIndex = hash[oldHashIndex];
			int nextKvIndex;
			while (NULLINDEX != thisKvIndex) {
				nextKvIndex = nexts[thisKvIndex];
				Object foundKey = keys[thisKvIndex];
				// Uses the key's hashCode() bit equal to oldHashSize to choose the split. For
				// example, with oldHashSize 8, a hash of 13 moves from bucket 5 to bucket 13.
				if ((foundKey.hashCode() & oldHashSize) == 0) {
					nOld++;
					prevKvIndex = thisKvIndex;
				} else {
					nNew++;
					if (NULLINDEX == prevKvIndex) {
						hash[oldHashIndex] = nextKvIndex;
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					// The moved node becomes the tail of the new chain. Relative order is
					// preserved.
					nexts[thisKvIndex] = NULLINDEX;
					if (NULLINDEX == prevKvIndexNew) {
						hash[newHashIndex] = thisKvIndex;
					} else {
						nexts[prevKvIndexNew] = thisKvIndex;
					}
					prevKvIndexNew = thisKvIndex;
				}
				thisKvIndex = nextKvIndex;
			}
			// The longer of the two split chains, minus one, becomes the new collision count.
			int collis = (nOld > nNew ? nOld : nNew) - 1;
			if (collis > collisions) {
				collisions = collis;
			}
			// A bucket that was occupied and still has keys left adds one more occupied slot. A
			// bucket whose keys all moved keeps the count unchanged.
			if (nOld != 0 && nNew != 0) {
				population++;
			}
		}
	}

	@Override
	public String toString() {
		int n = 0;
		String s = null;
		for (int i = 0; i < kvSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				if (null == s) {
					s = "";
				} else {
					s += "\n";
				}
				// Prints ten entries at most. An empty map returns null.
				if (++n > 10) {
					s += "more...";
					return s;
				}
				s += "[" + keys[i] + "]:" + values[i];
			}
		}
		return s;
	}

	// hint to force a rehash.
	public boolean isRehashNeeded() {
		// True once entries outnumber buckets. Rehashing is left to the caller.
		double dist = (double) size / hash.length;
		return dist > 1.0;
	}

}
