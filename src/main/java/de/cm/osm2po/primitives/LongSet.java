/*
 * Keeps a set of distinct long values with the same chained layout as LongLongHashMap: a
 * power-of-two hash array points at the first slot of each bucket, values and nexts hold entries
 * and chain links, and freed slots are marked REMOVEDINDEX and stacked in reuseArray for reuse.
 * Scans over slots 0 to vSize skip marked slots.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A primitive long-HashSet
 */
public class LongSet implements Var<LongSet> {

	final public static long NULLVALUE = Long.MIN_VALUE;
	final private static int NULLINDEX = -1;
	final private static int REMOVEDINDEX = -2;
	final private static int INTMAXHALF = Integer.MAX_VALUE / 2;

	/**
	 * Value-Arrays
	 */
	private long [] values;
	private int [] nexts; // overlay

	/**
	 * size of Value-Array
	 * Caution: NOT number of elements!
	 */
	private int vSize;

	/**
	 * Hash-Array
	 */
	private int [] hash;

	/**
	 * Used by <code>(value & hashMask)</code> to find hash-index
	 */
	private int hashMask;

	/**
	 * Removed index positions are stored here to be reused
	 */
	private int [] reuseArray;

	private int reuseArraySize = 0; // Fill pointer

	/**
	 * Number of elements
	 */
	private int size;

	/**
	 * Init Hashset with initial size 1024.
	 */
	public LongSet() {
		construct(1024);
	}

	/**
	 * Init Hashset with specified initial size.
	 * @param capacity (will be corrected)
	 */
	public LongSet(int capacity) {
		construct(capacity);
	}

	private void construct(int capacity) {
		if (capacity < 1) capacity = 1;
		int hashSize = 1;
		for (int bit=1; bit < 30 && hashSize < capacity; bit++) {
			hashSize = hashSize << 1;
		}
		hashSize = hashSize << 1;
		hashMask = hashSize - 1;
		hash = new int [hashSize];
		nexts = new int [capacity];
		values = new long [capacity];
		reuseArray = new int [(capacity / 5) + 1];
		clear();
	}

	public void clear() {
		// Drops all entries without shrinking the arrays; resetting vSize keeps stale slots out of
		// every scan.
		size = 0;
		vSize = 0;
		reuseArraySize = 0;
		Arrays.fill(hash, NULLINDEX); // -1 NULL
	}

	public int getSize() {
		return size;
	}

	public int getHashSize() {
		return hashMask + 1;
	}

	private int addNewValue(int prevIndex, long value) {

		int index;

		if (reuseArraySize > 0) { // reuse old removed indices
			index = reuseArray[--reuseArraySize];
		} else {
			int capacity = values.length;
			if (vSize == capacity) { // extend
				// Same growth as the map: doubling below 2^24 slots, then by half, then by a third
				// of the remaining headroom.
				if (capacity < 1<<24) {
					capacity *= 2;
				} else if (capacity < INTMAXHALF) {
					capacity = (int) (capacity * 1.5);
				} else {
					capacity += (Integer.MAX_VALUE - capacity) / 3;
				}
				nexts = Arrays.copyOf(nexts, capacity);
				values = Arrays.copyOf(values, capacity);
			}
			index = vSize++;
		}

		size++;
		values[index] = value;
		nexts[index] = NULLINDEX;

		if (prevIndex != NULLINDEX) nexts[prevIndex] = index; // set chain
		return index;
	}

	public void add(long value) {
		// The bucket is the low bits of the value, e.g. value 5000 with mask 2047 goes to bucket
		// 904; the hash array keeps the size chosen by construct, since LongSet has no rehash, so
		// chains lengthen as the set grows.
		int hashIndex = (int)value & hashMask;
		int vIndex = hash[hashIndex];
		if (NULLINDEX == vIndex) { // Add first
			vIndex = addNewValue(NULLINDEX, value);
			hash[hashIndex] = vIndex;
		} else {
			int lastIndex = NULLINDEX;
			while (vIndex != NULLINDEX) {
				long foundValue = values[vIndex];
				// Duplicates are ignored, so size counts distinct values.
				if (foundValue == value) {
					return; // exit if already contains!
				}
				lastIndex = vIndex;
				vIndex = nexts[vIndex];
			}
			// Add last
			addNewValue(lastIndex, value);
		}
	}

	public boolean contains(long value) {
		int hashIndex = (int)value & hashMask;
		int vIndex = hash[hashIndex];
		while (vIndex != NULLINDEX) {
			long foundValue = values[vIndex];
			if (foundValue == value) {
				return true;
			}
			vIndex = nexts[vIndex];
		}
		return false;
	}

	public boolean remove(long value) {

		int hashIndex = (int)value & hashMask;

		if (hashIndex != NULLINDEX) {

			int prevIndex = NULLINDEX;
			int thisIndex = hash[hashIndex];

			while (thisIndex != NULLINDEX) {

				int nextIndex = nexts[thisIndex];
				long foundValue = values[thisIndex];

				if (foundValue == value) {

					// Unlinks the slot, then marks it REMOVEDINDEX and stacks it for reuse; an
					// absent value returns false.
					if (prevIndex == NULLINDEX) {
						hash[hashIndex] = nextIndex;
					} else {
						nexts[prevIndex] = nextIndex;
					}

					values[thisIndex] = NULLVALUE;
					nexts[thisIndex] = REMOVEDINDEX;
					size--;
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
					}
					reuseArray[reuseArraySize++] = thisIndex;
					return true;
				}

				prevIndex = thisIndex;
				thisIndex = nexts[thisIndex];
			}
		}
		return false;
	}

	@Override
	public String toString() {
		int n = 0;
		String s = null;
		// Returns null for an empty set and stops after 100 values with more...
		for (int i = 0; i < vSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				if (null == s) { s = ""; }
				else { s += ", "; }
				if (++n > 100) { s += "more..."; break; } 
				s += values[i];
			}
		}
		return s;
	}

	/**
	 * Copies live values in slot order into an array of exactly size entries, so the order follows
	 * insertion and slot reuse, not value.
	 */
	public long [] toArray() {
		long [] arr = new long [size];
		int n = 0;
		for (int i=0; i < vSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				arr [n++] = values[i];
			}
		}
		return arr;
	}

	/**
	 * Adds each live value of otherSet through add, so duplicates are skipped; a null set is
	 * ignored.
	 */
	public void add(LongSet otherSet) {
		if (null == otherSet) return;
		for (int i=0; i < otherSet.vSize; i++) {
			if (REMOVEDINDEX != otherSet.nexts[i]) {
				add(otherSet.values[i]);
			}
		}
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Writes the count, then each live value; the check guards against size drifting from the
		// live slots.
		outStream.writeInt(size);
		int sizeCheck = 0;
		for (int i = 0; i < vSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				sizeCheck++;
				outStream.writeLong(values[i]);
			}
		}
		if (sizeCheck != size) {
			throw new RuntimeException("Sth. went terribly wrong");
		}
	}

	@Override
	public LongSet readFromStream(InStream inStream) {
		int n = inStream.readInt();
		// Rebuilds the set at the stored size, discarding current content.
		construct(n);
		for (int i = 0; i < n; i++) {
			long val = inStream.readLong();
			add(val);
		}
		return this;
	}

}
