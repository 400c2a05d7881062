package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>IntDoubleHashMap hashes integers into doubles.</p>
 */

public class IntDoubleHashMap implements Var<IntDoubleHashMap>, Iterable<KeyVal.IntDouble> {

	/**
	 * NaN marks a missing key; a stored NaN cannot be told apart from absence by get.
	 */
	public static final double NULLVALUE = Double.NaN;
	
	private static final int NULLINDEX = -1;
	private static final int REMOVEDINDEX = -2; // nexts
	private static final int INTMAXHALF = Integer.MAX_VALUE/2;
	
	private int[] keys;
	private double[] values;
	private int[] nexts;
	private int kvSize;
	
	private int[] hash;
	private int hashMask;
	
	private int[] reuseArray;
	private int reuseArraySize = 0;
	
	private int size;
	private int collisions;
	private int population;
	
	public IntDoubleHashMap() {
		construct(1024);
	}
	
	public IntDoubleHashMap(int capacity) {
		construct(capacity);
	}
	
	private void construct(int capacity) {
		if (capacity < 1) capacity=1;
		
		int hashSize = 1;
		int bit=1;
		// Rounds capacity up to a power of two, then doubles it; for capacity 1000 this gives
		// 1024, then 2048 buckets, and hashMask 2047.
		while (bit < 30 && hashSize < capacity) {
			hashSize <<= 1;
			bit++;
		}
		hashSize <<= 1; // double hashtable size for less collisions
		hashMask = hashSize -1;
		
		hash = new int[hashSize];
		nexts = new int[capacity];
		keys = new int[capacity];
		values = new double[capacity];
		// The reuse stack starts at a fifth of capacity and doubles in remove when full.
		reuseArray = new int[capacity/5 +1];
		
		clear();
	}
		
	/**
	 * <p>Resets this IntDoubleHashMap to a empty state.</p>
	 */
	public void clear() {
		collisions = 0;
		population = 0;
		size = 0; kvSize = 0;
		reuseArraySize = 0;
		Arrays.fill(hash, NULLINDEX);
	}
	
	/**
	 * <p>@return The current size of this IntDoubleHashMap.</p>
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * <p>@return The current hash table size of this IntDoubleHashMap.</p>
	 */
	public int getHashSize() {
		return hashMask+1;
	}
	
	/**
	 * <p>@return The maximum number of collisions (hash index interleave). </p>
	 */
	public int getMaxCollisions() {
		return collisions;
	}
	
	/**
	 * <p>@return The current hash population</p>
	 */
	public int getHashPopulation() {
		return population;
	}
	
	private int addNewKeyValue(int prevIndex, int key, double value) {
		int index;
		
		if (reuseArraySize > 0) {
			index = reuseArray[--reuseArraySize];
		}
		else {
			int capacity = values.length;
			if (kvSize == capacity) {
				// Growth slows as the arrays get large: doubling below 16M slots, 1.5 times below
				// half of Integer.MAX_VALUE, then a third of the remaining headroom.
				if (capacity < 16*1024*1024)
					capacity *= 2;
				else if (capacity < INTMAXHALF)
					capacity *= 1.5;
				else
					capacity += (Integer.MAX_VALUE - capacity) / 3;
									
				nexts = Arrays.copyOf(nexts, capacity);
				keys = Arrays.copyOf(keys, capacity);
				values = Arrays.copyOf(values, capacity);
			}
			
			index = kvSize++;
		}
		
		size++;
		
		keys[index] = key;
		values[index] = value;
		// Reset explicitly, since a reused slot still holds REMOVEDINDEX.
		nexts[index] = NULLINDEX;
		if (prevIndex != NULLINDEX) {
			nexts[prevIndex] = index;
		}	
		
		return index;
	}
	
	/**
	 * <p>Add (key,value) to this IntDoubleHashMap. </p>
	 * <p>If the key is already in use, the old value is replaced.</p>
	 */
	public void put(int key, double value) {
		
		// Masking with a power-of-two table keeps the bucket non-negative even for negative keys.
		int hashIndex = key & hashMask;
		
		int kvIndex = hash[hashIndex];
		
		if (NULLINDEX == kvIndex) {
			kvIndex = addNewKeyValue(NULLINDEX, key, value);
			hash[hashIndex] = kvIndex;
			// population counts non-empty buckets and grows only when an empty bucket gets its
			// first entry.
			population++;
		}
		else {
			// calculate collisions and get last kvIndex
			// break as soon as key found
			int listCount = 0;
			int lastKvIndex = NULLINDEX;
			while (kvIndex != NULLINDEX) {
				listCount++;
				final int foundKey = keys[kvIndex];
				if (foundKey == key) {
					values[kvIndex] = value;
					// It´s an UPDATE. Stop search.
					return;
				}
				lastKvIndex = kvIndex;
				kvIndex = nexts[kvIndex];
			}
			addNewKeyValue(lastKvIndex, key, value);
			
			if (listCount > collisions) {
				collisions = listCount;
			}
		}
	}
	
	
	public double remove(int key) {
		
		int hashIndex = key & hashMask;
		if (hashIndex != NULLINDEX) {
			int prevKvIndex = NULLINDEX;
			int thisKvIndex = hash[hashIndex];
			while (thisKvIndex != NULLINDEX) {
				final int nextKvIndex = nexts[thisKvIndex];
				final int foundKey = keys[thisKvIndex];
				if (foundKey == key) {
					if (prevKvIndex == NULLINDEX) {
						hash[hashIndex] = nextKvIndex;
						if (nextKvIndex == NULLINDEX) {
							// The bucket becomes empty only when the removed head had no
							// successor.
							population--;
						}
					}
					else {
						nexts[prevKvIndex] = nextKvIndex;
					}
					final double removed = values[thisKvIndex];
					values[thisKvIndex] = Double.NaN;
					keys[thisKvIndex] = 0;
					// REMOVEDINDEX in nexts is what getKeys, the iterator, toString and
					// writeToStream use to skip dead slots.
					nexts[thisKvIndex] = REMOVEDINDEX;
					size--;
					
					if (reuseArraySize == reuseArray.length) {
						reuseArray = Arrays.copyOf(reuseArray, reuseArray.length *2);
					}
					reuseArray[reuseArraySize++] = thisKvIndex;
					
					return removed;
				}
				else {
					prevKvIndex = thisKvIndex;
					thisKvIndex = nexts[thisKvIndex];
				}
			}
		}
		return NULLVALUE;
	}

	
	public boolean contains(int key) {
		
		int hashIndex = key & hashMask;
		int kvIndex  = hash[hashIndex];
				
		while (kvIndex != NULLINDEX) {
			final int foundKey = keys[kvIndex];
			if (foundKey == key) {
				return true;
			}
			kvIndex = nexts[kvIndex];
		}
		return false;
	}
	
	/**
	 * Retrieve the value associated with the provided key. <br/>
	 * Return NULLVALUE if key does not exist.
	 */
	public double get(int key) {
		
		double foundValue = NULLVALUE;
		
		int hashIndex = key & hashMask;
		int kvIndex  = hash[hashIndex];
				
		while (kvIndex != NULLINDEX) {
			final int foundKey = keys[kvIndex];
			if (foundKey == key) {
				foundValue = values[kvIndex];
				break;
			}
			else {
				kvIndex = nexts[kvIndex];
			}
		}
		return foundValue;
	}
	
	/**
	 * <p>Retrieve a snapshot of all keys. </p>
	 * <p>Keep in mind that later changes to the map are not<br/>
	 * covered by the returned array.</p>
	 */
	public final int[] getKeys() {
		// The result grows by doubling and is trimmed to the live key count at the end.
		int[] validKeys = new int[256];
		int nKeys = 0;
		for (int idx=0; idx<kvSize; ++idx) {
			if (REMOVEDINDEX != nexts[idx]) {
				if (nKeys == validKeys.length) {
					validKeys = Arrays.copyOf(validKeys, nKeys *2);
				}
				validKeys[nKeys++] = keys[idx];
			}
		}
		return Arrays.copyOf(validKeys, nKeys);
	}

	/**
	 * Doubles the hash table size and redistributes the entries.
	 */
	public void rehash() {
		
		int oldHashSize = getHashSize();
		int newHashSize = oldHashSize << 1;
		// Shifting left past 2^30 overflows to negative, so the table stops growing there.
		if (newHashSize < 0) {
			return;
		}
		hash = Arrays.copyOf(hash, newHashSize);
		Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
				
		hashMask = hash.length -1;
		collisions = 0;
		for (int oldHashIndex=0; oldHashIndex < oldHashSize; ++oldHashIndex) {
			// With a power-of-two table, each entry in bucket i either stays at i or moves to i
			// plus the old size, chosen by that one extra key bit; for old size 8, key 13 moves
			// from bucket 5 to 13.
			final int newHashIndex = oldHashIndex | oldHashSize;
			
			int nOld=0, nNew=0; // count old/new hashentries for collision counting 
			
			int thisKvIndex = hash[oldHashIndex];

			int prevKvIndex = NULLINDEX;
			int prevKvIndexNew = NULLINDEX;
			
			while (thisKvIndex != NULLINDEX) {
				final int nextKvIndex = nexts[thisKvIndex];
				final int foundKey = keys[thisKvIndex];
				
				if ((foundKey & oldHashSize) == 0) {
					// Key stays in the old place
					nOld++;
					prevKvIndex = thisKvIndex;
				}
				else {
					nNew++;
					// Key must go to the new place
					if (prevKvIndex == NULLINDEX) {
						// Very first KeyValue. Cut it out
						hash[oldHashIndex] = nextKvIndex;
					}	
					else {
						// Not the very first entry. Cut it out.
						nexts[prevKvIndex] = nextKvIndex;
					}
					// The moved entry is cut from the old chain before it is appended to the new
					// one, so each slot is only ever in one chain.
					nexts[thisKvIndex] = NULLINDEX;

					if (prevKvIndexNew == NULLINDEX) {
						// Even the first new key. Add to hashlist
						hash[newHashIndex] = thisKvIndex;
					}
					else {
						// Not the first new key. Just append it
						nexts[prevKvIndexNew] = thisKvIndex;
					}
					prevKvIndexNew = thisKvIndex;
				}
				thisKvIndex = nextKvIndex;
			}
			
			// account two sublists of each hash index
			int collis = (nOld > nNew ? nOld : nNew) -1;			
			if (collis > collisions) {
				collisions = collis;
			}
			
			// Manage hash population.
			if (nOld != 0 && nNew != 0) {
				population++;
			}
		}
	}
	
	public String toString() {
		int n = 0;
		String s = null;
		for (int i=0; i<kvSize; ++i) {
			if (REMOVEDINDEX != nexts[i]) {
				if (null == s) {
					s = "";
				}
				else {
					s = s + "\n";
				}
				if (++n > 10) {
					s = s + "more...";
					break;
				}
				s = s + "[" + keys[i] + "]:" + values[i];
			}
		}
		return s;
	}
	
	/**
	 * True once there are more entries than buckets; rehash must be called by the user, since put
	 * never rehashes itself.
	 */
	public boolean isRehashNeeded() {
		final double dist = size / (double) hash.length;
		return  dist > 1.0d;
	}

	public Iterator<KeyVal.IntDouble> iterator() {
		return new Iterator<KeyVal.IntDouble>() {
			private int idx = 0;

			public boolean hasNext() {
				// hasNext skips dead slots and leaves idx on the next live one, so next must
				// always follow hasNext.
				while (idx < kvSize) {
					if (REMOVEDINDEX != nexts[idx]) {
						return true;
					}
					idx++;
				}
				return false;
			}

			public KeyVal.IntDouble next() {
				final int key = keys[idx];
				final double val = values[idx++];
				return new KeyVal.IntDouble(key, val);
			}

			public void remove() {
				// intentionally
				throw new UnsupportedOperationException("remove() not supported");
			}
			
		};
	}

	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		int sizeCheck = 0;
		for (int i=0; i<kvSize; ++i) {
			if (REMOVEDINDEX != nexts[i]) {
				sizeCheck++;
				outStream.writeInt(keys[i]);
				outStream.writeLong(Double.doubleToLongBits(values[i]));
			}
		}
		// The count of live slots written has to match size, because readFromStream reads exactly
		// size pairs.
		if (sizeCheck != size) {
			throw new RuntimeException("Sth. went terribly wrong");
		}
	}

	public IntDoubleHashMap readFromStream(InStream inStream) {
		final int n = inStream.readInt();
		// Rebuilds the map sized for n entries, throwing away any current contents.
		construct(n);
		for (int i=0; i<n; ++i) {
			final int key = inStream.readInt();
			final double val = Double.longBitsToDouble(inStream.readLong());
			put(key, val);
		}
		return this;
	}
	
}
