package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Hash map of primitive int keys to primitive float values
 */

public class IntFloatHashMap implements Var<IntFloatHashMap>, Iterable<KeyVal.IntFloat> {

	/**
	 * Returned by get and remove for a missing key. NaN never equals itself, so test results with
	 * Float.isNaN. A stored NaN value cannot be told apart from a missing key; use contains for
	 * that.
	 */
	public final static float NULLVALUE = Float.NaN;
	
	/** end of link list */
	private static final int NULLINDEX = -1;

	/** marks removed entries */
	private static final int REMOVEDINDEX = -2;
	
	/**
	 * Once the slot capacity passes this, growth stops multiplying and adds a third of the
	 * remaining int range, so the new length stays within Integer.MAX_VALUE.
	 */
	private final static int INTMAXHALF = Integer.MAX_VALUE / 2;

	/** HashMap fields */
	private int[] keys;
	/**
	 * keys, values and nexts are parallel arrays indexed by slot. A slot below kvSize is live
	 * unless its nexts entry is REMOVEDINDEX.
	 */
	private float[] values;

	/** Link: index number of the link item of same hash division [size] */
	private int[] nexts;

	/** number of used key/value slots in keys/values */
	private int kvSize;

	/** Hash: index number of the first item of from nexts [hashSize] */
	private int[] hash;

	/** hash table size - 1, used as bit mask */
	private int hashMask;

	/** reuse array */
	private int[] reuseArray;
	/**
	 * Freed slots are kept here as a stack and handed out again before kvSize grows.
	 */
	private int reuseArraySize = 0;

	/** elements in map */
	private int size;

	/** max number of collisions */
	private int collisions;
	
	/** hash population count (# of array entries not == NULLINDEX) */
	private int population;

	/**
	 * Constructor with default init params
	 */
	public IntFloatHashMap() {
		construct(1024);
	}

	/**
	 * Constructor with init params
	 */
	public IntFloatHashMap(int capacity) {
		construct(capacity);
	}

	/**
	 * Initial construction
	 */
	private void construct(int capacity) {
		// A non-positive capacity becomes 1. The bucket count is the smallest power of two not
		// below capacity (at most 2^29), then doubled: 1000 or 1024 both give 2048 buckets and
		// mask 2047.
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
		keys = new int[capacity];
		values = new float[capacity];
		// The reuse stack starts at a fifth of the capacity and doubles in remove when full.
		reuseArray = new int[capacity / 5 + 1];
		clear();
	}

	/**
	 * Reset to init state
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
	 * @return number of elements in map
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
	 * @return max. collisions until now
	 */
	public int getMaxCollisions() {
		return collisions;
	}

	/**
	 * @return count of hash array entries not == NULLINDEX
	 */
	public int getHashPopulation() {
		return population;
	}

	/**
	 * Internal method to add a new key/value tuple
	 * @return index of new tuple
	 */
	private int addNewKeyValue(int prevIndex, int key, float value) {
		int index;
		// The most recently freed slot is reused first, so slot order stops following insertion
		// order after removals.
		if (reuseArraySize > 0) {
			index = reuseArray[--reuseArraySize];
		} else {
			int capacity = values.length;
			if (kvSize == capacity) {
				// Slot arrays double below 2^24 slots, then grow by half below INTMAXHALF, then by
				// a third of the headroom. Example: 16777216 slots grow to 25165824.
				if (capacity < (1 << 24)) {
					capacity *= 2;
				} else if (capacity < INTMAXHALF) {
					capacity = (int) (capacity * 1.5);
				} else {
					// inc with 1/3rd of maximum
					capacity += (Integer.MAX_VALUE - capacity) / 3;
				}
				nexts = Arrays.copyOf(nexts, capacity);
				keys = Arrays.copyOf(keys, capacity);
				values = Arrays.copyOf(values, capacity);
			}
			index = kvSize++;
		}
		++size;

		keys[index] = key;
		values[index] = value;
		// The new entry always becomes the chain's tail. prevIndex is the old tail, or NULLINDEX
		// when the entry starts an empty bucket.
		nexts[index] = NULLINDEX;
		if (prevIndex != NULLINDEX) {
			nexts[prevIndex] = index;
		}
		return index;
	}
	
	/** 
	 * Put key/value to map
	 */
	public void put(int key, float value) {

		// The low bits of the key pick the bucket, so negative keys work too: with mask 2047, key
		// -1 lands in bucket 2047.
		int hashIndex = key & hashMask;
		int kvIndex = hash[hashIndex];
		
		if (NULLINDEX == kvIndex) {
			kvIndex = addNewKeyValue(NULLINDEX, key, value);
			hash[hashIndex] = kvIndex;
			// population counts non-empty buckets, so it rises only when a bucket gets its first
			// entry.
			++population;
			
		} else {
			int listCount = 0;
			int lastKvIndex = NULLINDEX;
			while (kvIndex != NULLINDEX) { 	// loop list (collision)
				++listCount;
				int foundKey = keys[kvIndex];
				// An existing key keeps its slot and size; only the value changes.
				if (foundKey == key) {  	// matching key:overwrite value
					values[kvIndex] = value;
					return;
				}
				lastKvIndex = kvIndex;
				kvIndex = nexts[kvIndex];
			}
			addNewKeyValue(lastKvIndex, key, value);
			// listCount is the number of entries ahead of the new one, the same chain length minus
			// one that rehash records.
			if (listCount > collisions) {
				collisions = listCount;
			}
		}
	}

	/** 
	 * Remove key and return value associated
	 * with key, or NULLVALUE if not found.
	 */
	public float remove(int key) {

		int hashIndex = key & hashMask;
		if (hashIndex != NULLINDEX) {
			int prevKvIndex = NULLINDEX;
			int thisKvIndex = hash[hashIndex];
			
			while (thisKvIndex != NULLINDEX) { 		// loop list
				int nextKvIndex = nexts[thisKvIndex];
				int foundKey = keys[thisKvIndex];
				
				if (foundKey == key) {  			// matching entry
					
					// Removing a chain's head rewrites the bucket itself. The bucket leaves
					// population only when no successor follows.
					if (prevKvIndex == NULLINDEX) { // First entry in list
						hash[hashIndex] = nextKvIndex;
						if (nextKvIndex == NULLINDEX) {
							--population;
						}
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					
					float removed = values[thisKvIndex];
					values[thisKvIndex] = Float.NaN;
					keys[thisKvIndex] = 0;		// remove reference
					// REMOVEDINDEX makes getKeys, the iterator, toString and writeToStream skip
					// this slot until it is reused.
					nexts[thisKvIndex] = REMOVEDINDEX;
					--size;
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
					}
					reuseArray[reuseArraySize++] = thisKvIndex;
					return removed;
				}
				prevKvIndex = thisKvIndex;
				thisKvIndex = nextKvIndex;
			}
		}
		return NULLVALUE;
	}

	/**
	 * @return true if map contains the given key
	 */
	public boolean contains(int key) {
		
		int hashIndex = key & hashMask;
		int kvIndex = hash[hashIndex];
		
		// Collect references for this hash
		while (kvIndex != NULLINDEX) { // While link exists
			int foundKey = keys[kvIndex];
			if (foundKey == key) { // Matching link
				return true;
			}
			kvIndex = nexts[kvIndex]; // Move to next link
		}
		return false;
	}

	/**
	 * @return Float or NULLVALUE if not found 
	 */
	public float get(int key) {
		
		float foundValue = NULLVALUE;
		
		int hashIndex = key & hashMask;
		int kvIndex = hash[hashIndex];
		
		// test for hit
		while (kvIndex != NULLINDEX) {	// while link exists
			int foundKey = keys[kvIndex];
			if (foundKey == key) {		// matching link
				foundValue = values[kvIndex];
				break;
			}
			kvIndex = nexts[kvIndex]; 	// move to next link
		}
		return foundValue;
	}

	/**
	 * @return array with all (valid) keys
	 */
	public final int[] getKeys() {
		// Starts at 256 and doubles when full. The result is trimmed to the live key count and
		// follows slot order.
		int[] validKeys = new int[256];

		int nKeys = 0;
		for (int idx = 0; idx < kvSize; idx++) {
			if (REMOVEDINDEX != nexts[idx]) {
				if (nKeys == validKeys.length) {
					validKeys = Arrays.copyOf(validKeys, nKeys * 2);
				}
				validKeys[nKeys++] = keys[idx];
			}
		}
		return Arrays.copyOf(validKeys, nKeys);
	}

	/**
	 * Enlarge hash array and redistribute values
	 */
	public void rehash() {
		
		// Doubling past 2^30 buckets overflows to a negative size, so the table is then left
		// unchanged.
		int oldHashSize = getHashSize();
		int newHashSize = oldHashSize << 1;
		if (newHashSize < 0) {
			return;
		}
		
		hash = Arrays.copyOf(hash, newHashSize);
		Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
		hashMask = hash.length - 1;
		// collisions is recomputed from scratch below, while population is only raised for buckets
		// that split.
		collisions = 0;
		
		for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {
			
			int newHashIndex = oldHashIndex | oldHashSize;
			int nOld = 0;
			int nNew = 0;
			
			int thisKvIndex = hash[oldHashIndex];
			int prevKvIndex = NULLINDEX;
			int prevKvIndexNew = NULLINDEX;
			while (thisKvIndex != NULLINDEX) {
				int nextKvIndex = nexts[thisKvIndex];
				int foundKey = keys[thisKvIndex];
				// Each chain splits on the single new mask bit. Keys without it stay put, and keys
				// with it move to oldHashIndex | oldHashSize, both keeping their order. With 2048
				// old buckets, key 3000 leaves bucket 952 for bucket 3000.
				if ((foundKey & oldHashSize) == 0) {
					nOld++;
					// Only kept entries advance prevKvIndex, so a moved entry is unlinked from the
					// last entry that stays.
					prevKvIndex = thisKvIndex;

				} else {
					nNew++;
					// 1. Break link
					if (prevKvIndex == NULLINDEX) {
						hash[oldHashIndex] = nextKvIndex; // First value in list
					} else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					nexts[thisKvIndex] = NULLINDEX;
					
					// 2. Create new link
					if (prevKvIndexNew == NULLINDEX) {
						hash[newHashIndex] = thisKvIndex;
					} else {
						nexts[prevKvIndexNew] = thisKvIndex;
					}
					prevKvIndexNew = thisKvIndex;
				}
				thisKvIndex = nextKvIndex;
			}
			
			// An empty chain gives -1 here and leaves collisions unchanged.
			int collis = (nOld > nNew ? nOld : nNew) - 1;
			if (collis > collisions) {
				collisions = collis;
			}
			// A chain that moved entirely just swaps which bucket is occupied. Only a split adds
			// one.
			if (nOld != 0 && nNew != 0) {
				population++;
			}
		}
	}

	/**
	 * @return String representation of hash map
	 */
	@Override
	public String toString() {
		
		// Returns null for an empty map. After ten entries, "more..." replaces the rest.
		int n = 0;
		String s = null;
		for (int i = 0; i < kvSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				if (null == s) {
					s = "";
				} else {
					s += "\n";
				}
				if (++n > 10) {
					return s += "more...";
				}
				s += "[" + keys[i] + "]:" + values[i];
			}
		}
		return s;
	}

	/**
	 * Use this method to determine a good time to rehash.
	 * 
	 * @return true if a rehash is recommended
	 */
	public boolean isRehashNeeded() {
		// True once entries outnumber buckets: with 2048 buckets, at the 2049th entry. put never
		// rehashes on its own.
		double dist = ((double) size) / hash.length;
		return (dist > 1);
	}

	@Override
	public Iterator<KeyVal.IntFloat> iterator() {
		return new Iterator<KeyVal.IntFloat>() {
			private int idx = 0;
			@Override
			public boolean hasNext() {
				// hasNext leaves idx on the next live slot. next reads idx without checking, so it
				// depends on hasNext being called first.
				while (idx < kvSize) {
					if (REMOVEDINDEX != nexts[idx]) {
						return true;
					}
					idx++;
				}
				return false;
			}
			@Override
			public KeyVal.IntFloat next() {
				int key = keys[idx];
				float val = values[idx++];
				return new KeyVal.IntFloat(key, val);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove() not supported");
			}
		};		
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Layout is size, then per live entry the key and the value's float bits. The count check
		// runs after writing, so a mismatch leaves entries already in the stream.
		outStream.writeInt(size);
		int sizeCheck = 0;
		for (int i = 0; i < kvSize; i++) {
			if (REMOVEDINDEX != nexts[i]) {
				sizeCheck++;
				outStream.writeInt(keys[i]);
				// floatToIntBits maps every NaN to one canonical bit pattern.
				outStream.writeInt(Float.floatToIntBits((values[i])));
			}
		}
		if (sizeCheck != size) {
			throw new RuntimeException("Sth. went terribly wrong");
		}
	}

	@Override
	public IntFloatHashMap readFromStream(InStream inStream) {
		int n = inStream.readInt();
		// Discards current contents and sizes the slots to n, so reading never grows them. A
		// duplicate key in the stream overwrites, leaving fewer than n entries. An n of zero or
		// less gives an empty map.
		construct(n);
		for (int i = 0; i < n; i++) {
			int key = inStream.readInt();
			float val = Float.intBitsToFloat(inStream.readInt());
			put(key, val);
		}
		return this;
	}
}
