package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A hash set of primitive int values
 */
public class IntSet implements Var<IntSet> {

	public final static int NULLVALUE = Integer.MIN_VALUE;

	/** end of link list */
	private static final int NULLINDEX = -1;

	/** marks removed entries */
	private static final int REMOVEDINDEX = -2;

	/**
	 * Once the slot capacity passes this, growth stops multiplying and adds a third of the
	 * remaining int range.
	 */
	private final static int INTMAXHALF = Integer.MAX_VALUE / 2;

	/** set values */
	private int[] values;

	/** Link: index number of the link item of same hash division [size] */
	private int[] nexts;

	/** number of used slots in values */
	private int vSize;

	/** Hash: index number of the first item of from nexts [hashSize] */
	private int[] hash;

	/** hash table size - 1, used as bit mask */
	private int hashMask;

	/** reuse array */
	private int[] reuseArray;
	
	/**
	 * Freed slots are kept here as a stack. values and nexts are parallel; a slot below vSize is
	 * live unless nexts holds REMOVEDINDEX.
	 */
	private int reuseArraySize = 0;

	/** elements in set */
	private int size;

	/**
	 * Constructor with default init params
	 */
	public IntSet() {
		construct(1024);
	}

	/**
	 * Constructor with init params
	 */
	public IntSet(int capacity) {
		construct(capacity);
	}

	/**
	 * Initial construction
	 */
	private void construct(int capacity) {
		// A non-positive capacity becomes 1. The bucket count is the smallest power of two not
		// below capacity (at most 2^29), then doubled: 1000 gives 2048 buckets.
		if (capacity < 1) {
			capacity = 1;
		}
		int hashSize = 1;
		for (int bit = 1; bit < 30 && hashSize < capacity; bit++) {
			hashSize <<= 1;
		}
		hashSize <<= 1;
		hashMask = hashSize - 1;
		hash = new int[hashSize];
		nexts = new int[capacity];
		values = new int[capacity];
		reuseArray = new int[capacity / 5 + 1];
		clear();
	}

	/**
	 * Reset to init state
	 */
	public void clear() {
		size = 0;
		vSize = 0;
		reuseArraySize = 0;
		Arrays.fill(hash, NULLINDEX);
	}

	/**
	 * @return number of elements in set
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return size of the hash array
	 */
	public int getHashSize() {
		return hashMask + 1;
	}

	/**
	 * Internal method to add a new value
	 * 
	 * @return index of new value
	 */
	private int addNewValue(int prevIndex, int value) {
		int index;
		// The most recently freed slot is reused first, so slot order stops following insertion
		// order after removals.
		if (reuseArraySize > 0) {
			index = reuseArray[--reuseArraySize];
		} else {
			int capacity = values.length;
			if (vSize == capacity) {
				// Doubling below 2^24 slots, then growth by half, then by a third of the headroom:
				// 16777216 slots grow to 25165824.
				if (capacity < (1 << 24)) {
					capacity *= 2;
				} else if (capacity < INTMAXHALF) {
					capacity = (int) (capacity * 1.5);
				} else {
					// inc with 1/3rd of maximum
					capacity += (Integer.MAX_VALUE - capacity) / 3;
				}
				nexts = Arrays.copyOf(nexts, capacity);
				values = Arrays.copyOf(values, capacity);
			}
			index = vSize++;
		}
		++size;

		values[index] = value;
		// The new value always becomes the chain's tail.
		nexts[index] = NULLINDEX;
		if (prevIndex != NULLINDEX) {
			nexts[prevIndex] = index;
		}
		return index;
	}

	/**
	 * Add value to set
	 */
	public void add(int value) {

		// The low bits pick the bucket, so negative values work: with mask 2047, -1 lands in
		// bucket 2047.
		int hashIndex = value & hashMask;
		int vIndex = hash[hashIndex];

		if (NULLINDEX == vIndex) {
			vIndex = addNewValue(NULLINDEX, value);
			hash[hashIndex] = vIndex;

		} else {
			int lastIndex = NULLINDEX;
			while (vIndex != NULLINDEX) { // loop list (collision)
				int foundValue = values[vIndex];
				if (foundValue == value) { // value already present
					return;
				}
				lastIndex = vIndex;
				vIndex = nexts[vIndex];
			}
			addNewValue(lastIndex, value);
		}
	}

	/**
	 * Remove value
	 */
	public boolean remove(int value) {

		int hashIndex = value & hashMask;
		if (hashIndex != NULLINDEX) {
			int prevIndex = NULLINDEX;
			int thisIndex = hash[hashIndex];

			while (thisIndex != NULLINDEX) { // loop list
				int nextIndex = nexts[thisIndex];
				int foundValue = values[thisIndex];

				if (foundValue == value) { // matching entry

					if (prevIndex == NULLINDEX) {
						hash[hashIndex] = nextIndex;
					} else {
						nexts[prevIndex] = nextIndex;
					}
					values[thisIndex] = Integer.MIN_VALUE;
					// REMOVEDINDEX makes toString, toArray, writeToStream and add(IntSet) skip
					// this slot until it is reused.
					nexts[thisIndex] = REMOVEDINDEX;
					--size;
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
					}
					reuseArray[reuseArraySize++] = thisIndex;
					return true;
				}
				prevIndex = thisIndex;
				thisIndex = nextIndex;
			}
		}
		return false;
	}

	/**
	 * @return true if set contains the given value
	 */
	public boolean contains(int value) {

		int hashIndex = value & hashMask;
		int vIndex = hash[hashIndex];

		// Collect references for this hash
		while (vIndex != NULLINDEX) { // While link exists
			int foundValue = values[vIndex];
			if (foundValue == value) { // Matching link
				return true;
			}
			vIndex = nexts[vIndex]; // Move to next link
		}
		return false;
	}

	/**
	 * @return String representation of set
	 */
	@Override
	public String toString() {

		// Returns null for an empty set. After a hundred values, "more..." replaces the rest.
		int n = 0;
		String s = null;
		for (int i = 0; i < vSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				if (null == s) {
					s = "";
				} else {
					s += ", ";
				}
				if (++n > 100) {
					return s += "more...";
				}
				s += values[i];
			}
		}
		return s;
	}
	
	/**
	 * @return array of set values
	 */
	public int[] toArray() {
		// Sized from size, which must equal the number of live slots.
		int[] arr = new int[size];
		int n = 0;
		for (int i = 0; i < vSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				arr[n++] = values[i];
			}
		}
		return arr;		
	}

	/**
	 * Add values from otherSet to this set
	 */
	public void add(IntSet otherSet) {
		if (null == otherSet) {
			return;
		}
		// Reads the other set's slots directly in slot order. Passing this set itself changes
		// nothing.
		for (int i = 0; i < otherSet.vSize; i++) {
			if (REMOVEDINDEX != otherSet.nexts[i]) {
				add(otherSet.values[i]);
			}
		}
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Layout is size, then each live value. The count check runs after writing.
		outStream.writeInt(size);
		int sizeCheck = 0;
		for (int i = 0; i < vSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				sizeCheck++;
				outStream.writeInt(values[i]);
			}
		}
		if (sizeCheck != size) {
			throw new RuntimeException("Sth. went terribly wrong");
		}
	}

	@Override
	public IntSet readFromStream(InStream inStream) {
		int n = inStream.readInt();
		// Discards current contents and sizes the slots to n. Duplicate values in the stream
		// collapse, leaving fewer than n.
		construct(n);
		for (int i = 0; i < n; i++) {
			int val = inStream.readInt();
			add(val);
		}
		return this;
	}
}
