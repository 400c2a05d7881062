/*
 * Maps long keys to long values with separate chaining: a power-of-two hash array holds the head
 * slot of each bucket, and the parallel keys, values and nexts arrays hold the entries, with nexts
 * linking each chain. A key's bucket is its low bits under hashMask, and put, get, contains and
 * remove walk that chain. Removed slots are marked REMOVEDINDEX in nexts and stacked in reuseArray
 * for the next insert, so iteration, toString and writeToStream scan slots 0 to kvSize and skip
 * marked ones. The bucket array never grows by itself: callers check isRehashNeeded and call
 * rehash.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Primitive Map
 * long : long
 */
public class LongLongHashMap implements Var<LongLongHashMap>, Iterable<KeyVal.LongLong> {

	/**
	 * Returned by get and remove for an absent key and written into freed slots; a stored
	 * Long.MIN_VALUE comes back the same way, so only contains tells the two apart.
	 */
	final public static long NULLVALUE = Long.MIN_VALUE;
	final private static int NULLINDEX = -1;
	final private static int REMOVEDINDEX = -2;
	final private static int INTMAXHALF = Integer.MAX_VALUE / 2;

	/**
	 * Value-Arrays
	 */
	private long [] keys;
	private long [] values;
	/**
	 * For a live slot this holds the next slot of the same bucket, or NULLINDEX at the chain end;
	 * REMOVEDINDEX marks a freed slot, and every scan tests for it.
	 */
	private int [] nexts; // overlay

	/**
	 * size of Value-Array
	 * Caution: NOT number of elements!
	 */
	private int kvSize;

	/**
	 * Hash-Array
	 */
	private int [] hash;

	/**
	 * Used by <code>(key & hashMask)</code> to find hash-index
	 */
	private int hashMask;

	/**
	 * Removed index positions are stored here to be reused
	 */
	private int [] reuseArray;

	private int reuseArraySize = 0; // Fill pointer

	/**
	 * Number of elements in Map
	 */
	private int size;

	/**
	 * Maximum Collisions
	 */
	private int collisions;

	/**
	 * Number of filled Buckets in hash
	 */
	private int population;

	/**
	 * Init HashMap with initial size 1024.
	 */
	public LongLongHashMap() {
		construct(1024);
	}

	/**
	 * Init HashMap with specified initial size.
	 * @param capacity (will be corrected)
	 */
	public LongLongHashMap(int capacity) {
		construct(capacity);
	}

	private void construct(int capacity) {
		if (capacity < 1) capacity = 1;
		int hashSize = 1;
		for (int bit=1; bit < 30 && hashSize < capacity; bit++) {
			hashSize = hashSize << 1;
		}
		// The loop picks the smallest power of two not below capacity, stopping at 2^29, and this
		// doubles it: capacity 1000 gives 1024, then 2048 buckets with mask 2047.
		hashSize = hashSize << 1;
		hashMask = hashSize - 1;
		hash = new int [hashSize];
		nexts = new int [capacity];
		keys = new long [capacity];
		values = new long [capacity];
		reuseArray = new int [(capacity / 5) + 1];
		clear();
	}

	/**
	 * Arrays stay allocated with stale contents, which become unreachable because every bucket is
	 * emptied and kvSize bounds all scans.
	 */
	public void clear() {
		collisions = 0;
		population = 0;
		size = 0;
		kvSize = 0;
		reuseArraySize = 0;
		Arrays.fill(hash, NULLINDEX); // -1 NULL
	}

	public int getSize() {
		return size;
	}

	public int getHashSize() {
		return hashMask + 1;
	}

	/**
	 * Longest chain walked by put before appending; reset by clear and recomputed by rehash.
	 */
	public int getMaxCollisions() {
		return collisions;
	}

	public int getHashPopulation() {
		return population;
	}

	/**
	 * Takes a freed slot first, otherwise the next unused slot at kvSize, and grows the arrays
	 * only when kvSize reaches their length. A prevIndex of NULLINDEX means the caller links the slot
	 * into hash itself.
	 */
	private int addNewKeyValue(int prevIndex, long key, long value) {

		int index;

		if (reuseArraySize > 0) { // reuse old removed indices
			index = reuseArray[--reuseArraySize];
		} else {
			int capacity = values.length;
			if (kvSize == capacity) { // extend
				// Below 2^24 slots the arrays double (1024 to 2048); below half of
				// Integer.MAX_VALUE they grow by half; above that they take a third of the
				// remaining headroom, so the length stays positive.
				if (capacity < 1<<24) {
					capacity *= 2;
				} else if (capacity < INTMAXHALF) {
					capacity = (int) (capacity * 1.5);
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

		if (prevIndex != NULLINDEX) nexts[prevIndex] = index; // set chain
		return index;
	}

	public void put(long key, long value) {
		// The cast keeps the low 32 bits and the mask the bucket bits: with mask 2047, key 5000
		// lands in bucket 904.
		int hashIndex = (int)key & hashMask;
		int kvIndex = hash[hashIndex];

		if (NULLINDEX == kvIndex) { // Add first
			kvIndex = addNewKeyValue(NULLINDEX, key, value);
			hash[hashIndex] = kvIndex;
			population++;
		} else {
			int listCount = 0;
			int lastKvIndex = NULLINDEX;

			while (kvIndex != NULLINDEX) {
				listCount++;
				long foundKey = keys[kvIndex];
				if (foundKey == key) {
					values[kvIndex] = value; // replace value
					return; // exit if updated!
				}
				lastKvIndex = kvIndex;
				kvIndex = nexts[kvIndex];
			}
			// Add last
			addNewKeyValue(lastKvIndex, key, value);
			if (listCount > collisions) {
				collisions = listCount;
			}
		}

	}

	public long remove(long key) {

		int hashIndex = (int)key & hashMask;

		if (hashIndex != NULLINDEX) {

			int prevKvIndex = NULLINDEX;
			int thisKvIndex = hash[hashIndex];

			while (thisKvIndex != NULLINDEX) {

				int nextKvIndex = nexts[thisKvIndex];
				long foundKey = keys[thisKvIndex];
				
				if (foundKey == key) {

					// Removing the head rewrites the bucket entry; population drops only when that
					// leaves the bucket empty.
					if (prevKvIndex == NULLINDEX) {
						hash[hashIndex] = nextKvIndex;
						if (nextKvIndex == NULLINDEX) population--;
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}

					// The slot is wiped and marked so scans and the iterator skip it until
					// addNewKeyValue reuses it.
					long removed = values[thisKvIndex];
					values[thisKvIndex] = NULLVALUE;
					keys[thisKvIndex] = 0L;
					nexts[thisKvIndex] = REMOVEDINDEX;
					size--;
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
					}
					reuseArray[reuseArraySize++] = thisKvIndex;

					return removed;
				}
				prevKvIndex = thisKvIndex;
				thisKvIndex = nexts[thisKvIndex];
			}
		}
		return NULLVALUE;
	}

	public boolean contains(long key) {
		int hashIndex = (int)key & hashMask;
		int kvIndex = hash[hashIndex];
		while (kvIndex != NULLINDEX) {
			long foundKey = keys[kvIndex];
			if (foundKey == key) {
				return true;
			}
			kvIndex = nexts[kvIndex];
		}
		return false;
	}

	public long get(long key) {
		long foundValue = NULLVALUE;
		int hashIndex = (int)key & hashMask;
		int kvIndex = hash[hashIndex];
		while (kvIndex != NULLINDEX) {
			long foundKey = keys[kvIndex];
			if (foundKey == key) {
				foundValue = values[kvIndex];
				break;
			}
			kvIndex = nexts[kvIndex];
		}
		return foundValue;
	}

	/**
	 * Doubles the bucket count in place; an entry moves only if the newly used mask bit is set in
	 * its key, so each old bucket splits into itself and one partner.
	 */
	public void rehash() {

		int oldHashSize = getHashSize();
		int newHashSize = oldHashSize << 1;
		// At 2^30 buckets the doubling overflows to a negative size and rehash does nothing.
		if (newHashSize < 0) return;
		hash = Arrays.copyOf(hash, newHashSize);
		Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
		hashMask = hash.length - 1;
		collisions = 0;

		for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {

			// With oldHashSize 2048, bucket 904 pairs with 2952: key 5000 has bit 2048 clear and
			// stays, key 7048 has it set and moves.
			int newHashIndex = (oldHashIndex) | (oldHashSize);

			int nOld = 0;
			int nNew = 0;
			int collis;

			int thisKvIndex = hash[oldHashIndex];
			int prevKvIndex = NULLINDEX;
			int prevKvIndexNew = NULLINDEX;
			int nextKvIndex;

			while (thisKvIndex != NULLINDEX) {

				nextKvIndex = nexts[thisKvIndex];
				long foundKey = keys[thisKvIndex];
				
				if ((foundKey & oldHashSize) == 0) {
					nOld++;
					prevKvIndex = thisKvIndex;
				} else {
					nNew++;

					if (prevKvIndex == NULLINDEX) {
						hash[oldHashIndex] = nextKvIndex;
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}

					nexts[thisKvIndex] = NULLINDEX;

					if (prevKvIndexNew == NULLINDEX) {
						hash[newHashIndex] = thisKvIndex;
					} else {
						nexts[prevKvIndexNew] = thisKvIndex;
					}

					prevKvIndexNew = thisKvIndex;
				}
				thisKvIndex = nextKvIndex;
			}

			collis = (nOld > nNew ? nOld : nNew) - 1;
			if (collis > collisions) collisions = collis;
			// A split adds a filled bucket only when both halves keep entries; a chain that moves
			// completely just changes bucket.
			if (nOld != 0 && nNew != 0) population++; // both filled
		}
	}

	@Override
	public String toString() {
		int n = 0;
		String s = null;
		for (int i = 0; i < kvSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				if (null == s) { s = ""; }
				else { s += "\n"; }
				if (++n > 10) { s += "more..."; break; } 
				s += "[" + keys[i] + "]:" + values[i];
			}
		}
		return s;
	}

	/**
	 * True once entries outnumber buckets, e.g. 2049 entries in 2048 buckets.
	 */
	public boolean isRehashNeeded() {
		double dist = (double)(size) / hash.length;
		return dist > 1;
	}


	@Override
	public Iterator<KeyVal.LongLong> iterator() {

		return new Iterator<KeyVal.LongLong>() {

			private int idx = 0;

			@Override
			public boolean hasNext() {
				// hasNext advances idx past freed slots, so next relies on a preceding hasNext to
				// stand on a live slot.
				while (idx < kvSize) {
					if (REMOVEDINDEX != nexts[idx]) {
						return true;
					}
					idx++;
				}
				return false;
			}

			@Override
			public KeyVal.LongLong next() {
				long key = keys[idx];
				long val = values[idx++];
				return new KeyVal.LongLong(key, val);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove() not supported");
			}
		};
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Writes the entry count, then key-value pairs in slot order; the check fails if size and
		// the live slots disagree.
		outStream.writeInt(size);
		int sizeCheck = 0;
		for (int i = 0; i < kvSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				sizeCheck++;
				outStream.writeLong(keys[i]);
				outStream.writeLong(values[i]);
			}
		}
		if (sizeCheck != size) {
			throw new RuntimeException("Sth. went terribly wrong");
		}
	}

	@Override
	public LongLongHashMap readFromStream(InStream inStream) {
		int n = inStream.readInt();
		// Replaces all current content and sizes the arrays to the stored count, so reading does
		// not grow them.
		construct(n);
		for (int i = 0; i < n; i++) {
			long key = inStream.readLong();
			long val = inStream.readLong();
			put(key, val);
		}
		return this;
	}

}
