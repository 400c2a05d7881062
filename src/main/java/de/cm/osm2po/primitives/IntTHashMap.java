package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Speedy but light-weight HashMap implementation using integers as keys and generic
 * pointer as values.
 *
 * @param <T> The generic value type.
 */
public class IntTHashMap<T> implements Iterable<KeyVal.IntV<T>> {

	private static final int NULLINDEX = -1;

	private static final int REMOVEDINDEX = -2;

	private static final int INTMAXHALF = (Integer.MAX_VALUE / 2);

	/** The hash keys. */
	private int[] keys;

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

	public IntTHashMap() {
		construct(1024);
	}

	public IntTHashMap(int capacity) {
		construct(capacity);
	}

	@SuppressWarnings("unchecked")
	private void construct(int capacity) {

		if (capacity < 1) {
			capacity = 1;
		}
		int hashSize = 1;
		int bit = 1;
		// Rounds up to a power of two of at most 2^29 and then doubles it. For example, capacity
		// 1000 becomes 1024 and then 2048, giving mask 2047. Capacity 1 gives a table size of 2.
		while (bit < 30 && hashSize < capacity) {
			hashSize <<= 1;
			bit++;
		}
		hashSize <<= 1;

		hashMask = hashSize - 1;
		hash = new int[hashSize];

		nexts = new int[capacity];
		keys = new int[capacity];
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
		reuseArraySize = 0;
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
	private int addNewKeyValue(int prevIndex, int key, T value) {

		int index;
		// Slots freed by remove() are reused before the arrays grow, so nexts, keys and values
		// only grow when no freed slot is left.
		if (reuseArraySize > 0) {
			index = reuseArray[--reuseArraySize];
		} else {
			int capacity = values.length;
			if (kvSize == capacity) {
				// Arrays double up to 16,777,216 slots and then grow by 1.5. Near
				// Integer.MAX_VALUE they grow by a third of the remaining headroom, so the int
				// capacity does not overflow.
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

		// Appends the new slot to the end of the bucket chain. A chain head passes NULLINDEX, and
		// the caller then stores the index in hash.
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
	public void put(int key, T value) {

		// Negative keys work as well, because the mask keeps only the low non-negative bits.
		int hashIndex = key & hashMask;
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
				int foundKey = keys[kvIndex];
				if (foundKey == key) {
					values[kvIndex] = value;
					return;
				}
				lastKvIndex = kvIndex;
				kvIndex = nexts[kvIndex];
			}
			addNewKeyValue(lastKvIndex, key, value);
			// collisions counts the nodes walked before appending, so it tracks the longest chain
			// seen minus one.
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
	public T remove(int key) {

		int hashIndex = key & hashMask;
		if (hashIndex != NULLINDEX) {
			int prevKvIndex = REMOVEDINDEX;
			int thisKvIndex = hash[hashIndex];
			while (NULLINDEX != thisKvIndex) {
				int nextKvIndex = nexts[thisKvIndex];
				int foundKey = keys[thisKvIndex];
				if (foundKey == key) {
					// REMOVEDINDEX here means the match is the chain head, so the bucket itself is
					// relinked. The bucket counts as empty only when no successor exists.
					if (REMOVEDINDEX == prevKvIndex) {
						hash[hashIndex] = nextKvIndex;
						if (NULLINDEX == nextKvIndex) {
							population--;
						}
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					@SuppressWarnings("unchecked")
					T removed = (T) values[thisKvIndex];
					values[thisKvIndex] = null;
					keys[thisKvIndex] = 0;
					// The REMOVEDINDEX marker lets the iterator and toString() tell a freed slot
					// apart from a live chain end.
					nexts[thisKvIndex] = REMOVEDINDEX;
					size--;
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
					}
					// The freed index is reused by the next insertion before kvSize grows.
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
	public boolean contains(int key) {
		int hashIndex = key & hashMask;
		int kvIndex = hash[hashIndex];
		while (NULLINDEX != kvIndex) {
			int foundKey = keys[kvIndex];
			if (foundKey == key) {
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
	public T get(int key) {
		T foundValue = null;
		int hashIndex = key & hashMask;
		int kvIndex = hash[hashIndex];
		while (NULLINDEX != kvIndex) {
			int foundKey = keys[kvIndex];
			if (foundKey == key) {
				foundValue = (T) values[kvIndex];
				break;
			}
			kvIndex = nexts[kvIndex];
		}
		return foundValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<KeyVal.IntV<T>> iterator() {
		return new Iterator<KeyVal.IntV<T>>() {
			private int idx = 0;

			public boolean hasNext() {
				while (idx < kvSize) {
					// Freed slots stay inside kvSize and are marked REMOVEDINDEX in nexts, so they
					// must be skipped. next() does not skip them, so it relies on hasNext() having
					// been called first.
					if (REMOVEDINDEX == nexts[idx]) {
						idx++;
						continue;
					}
					return true;
				}
				return false;
			}

			public KeyVal.IntV<T> next() {
				int key = keys[idx];
				T val = (T) values[idx++];
				return new KeyVal.IntV<T>(key, val);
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
		// The shift turns negative once the table can no longer double. In that case the map is
		// left unchanged.
		if (newHashSize < 0) {
			return;
		}
		hash = Arrays.copyOf(hash, newHashSize);
		Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
		hashMask = hash.length - 1;
		collisions = 0;

		for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {
			// During rehash, a key whose bit equal to oldHashSize is set moves to the upper twin
			// bucket. All other keys stay where they are. For example, with oldHashSize 8, key 13
			// was in bucket 5 and moves to bucket 13, while key 5 stays in bucket 5.
			int newHashIndex = oldHashIndex | oldHashSize;
			int nOld = 0;
			int nNew = 0;
			int prevKvIndex = NULLINDEX;
			int prevKvIndexNew = NULLINDEX;
			int thisKvIndex = hash[oldHashIndex];
			int nextKvIndex;
			while (NULLINDEX != thisKvIndex) {
				nextKvIndex = nexts[thisKvIndex];
				int foundKey = keys[thisKvIndex];
				if ((foundKey & oldHashSize) == 0) {
					nOld++;
					prevKvIndex = thisKvIndex;
				} else {
					nNew++;
					if (NULLINDEX == prevKvIndex) {
						hash[oldHashIndex] = nextKvIndex;
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					// The moved node ends the new chain until a later node is appended after it.
					// Nodes keep their relative order.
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
			// The longest of the two split chains, minus one, becomes the new collision count.
			// This value is lower than the count put() records, which is the chain length before
			// appending.
			int collis = (nOld > nNew ? nOld : nNew) - 1;
			if (collis > collisions) {
				collisions = collis;
			}
			// A bucket that was occupied before and still has keys left adds one more occupied
			// slot. If every key left the bucket, the occupied count stays the same.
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
				// At most ten entries are printed. An empty map returns null rather than an empty
				// string.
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
		// True once there are more entries than buckets, meaning the average chain is longer than
		// one. Only the caller triggers rehash(); put() never does.
		double dist = (double) size / hash.length;
		return dist > 1.0;
	}

}
