/*
 * Maps long keys to long values by chaining in growable arrays rather than objects. One slot index
 * addresses an entry's key, value and next link in keys, values and nexts. For each bucket, map
 * holds the slot of the chain's head, and Integer.MIN_VALUE ends a chain. remove unlinks a slot
 * and pushes its index onto reuseArray, so the next insert takes that slot before using a new one.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

public class BigLongLongHashMap {

	/**
	 * get and remove return this for an absent key, so a stored Long.MIN_VALUE value looks like a
	 * miss.
	 */
	public static final long NULLVALUE = Long.MIN_VALUE;
	
	private LongArray keys = new LongArray();
	private LongArray values = new LongArray();
	private IntArray nexts = new IntArray();
	
	private int size;
	private int hashSize;
	private int collisionsMax;
	private int collisionsSum = 0;
	
	private IntArray map = new IntArray();
	
	/**
	 * Stack of freed slot indexes with reuseArraySize as its top, so the most recently freed slot
	 * is reused first.
	 */
	private IntArray reuseArray = new IntArray();
	private int reuseArraySize = 0;
	
	public BigLongLongHashMap() {
		this(1024 * 1024);
	}
	
	public BigLongLongHashMap(int hashSize) {
		this.hashSize = (int) Utils.findNextPrime(hashSize);
	}
	
	public LongArray getRawKeys() {
		return keys;
	}
	
	public void clear() {
		keys.clear();
		values.clear();
		nexts.clear();
		map.clear();
		reuseArray.clear();
		collisionsMax = 0;
		collisionsSum = 0;
		size = 0;
		reuseArraySize = 0;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getHashSize() {
		return hashSize;
	}
	
	public int getCollisionsMax() {
		return collisionsMax;
	}
	
	/**
	 * Counts chain steps per entry: putting a second key into an occupied bucket walks one entry
	 * and adds 1, so with size 2 the average is 0.5.
	 */
	public double getCollisionsAvg() {
		if (collisionsSum == 0) {
			return 0;
		}
		return (double) collisionsSum/size;
	}
	
	/**
	 * Keys k and -k land in the same bucket; with hashSize 7, key -10 gives 10 % 7 = 3.
	 */
	private int calcHashMapIndex(long key) {
		return (int) (StrictMath.abs(key) % hashSize);
	}
	
	/**
	 * Callers pass Integer.MIN_VALUE for a new chain head and then set map themselves; otherwise
	 * the slot is linked after prevIndex.
	 */
	private int addNewKeyValue(int prevIndex, long key, long value) {
		int index;
		
		if (reuseArraySize > 0) {
			index = reuseArray.get(--reuseArraySize);
			// A reused slot still links to its former successor
			nexts.set(index, Integer.MIN_VALUE);
		}
		else {
			index = (int) keys.getSize();
		}
		
		size++;
		
		keys.set(index,  key);
		values.set(index, value);
		if (prevIndex != Integer.MIN_VALUE) {
			nexts.set(prevIndex, index);
		}	
		return index;
	}
	
	public void put(long key, long value) {
		int hashIndex = calcHashMapIndex(key);
		
		int hashEntry = map.get(hashIndex);
		int listCount = 0;
		
		if (Integer.MIN_VALUE == hashEntry) {
			int kvIndex = addNewKeyValue(Integer.MIN_VALUE, key, value);

			// Populate the HashMap
			map.set(hashIndex, kvIndex);
		}
		else {
			// calculate collisions and get last kvIndex
			// break as soon as key found
			int kvIndex = hashEntry;
			int lastKvIndex = Integer.MIN_VALUE;
			while (kvIndex != Integer.MIN_VALUE) {
				listCount++;
				long foundKey = keys.get(kvIndex);
				if (foundKey == key) {
					values.set(kvIndex, value);
					// It´s an UPDATE. Stop search.
					return;
				}
				lastKvIndex = kvIndex;
				kvIndex = nexts.get(kvIndex);
			}
			addNewKeyValue(lastKvIndex, key, value);
			
			if (listCount > collisionsMax) {
				collisionsMax = listCount;
			}
			collisionsSum += listCount;
		}
	}
	
	public long get(long key) {
		long foundValue = NULLVALUE;
		
		int hashIndex = calcHashMapIndex(key);
		int kvIndex  = map.get(hashIndex);
				
		while (kvIndex != Integer.MIN_VALUE) {
			long foundKey = keys.get(kvIndex);
			if (foundKey != key) {
				kvIndex = nexts.get(kvIndex);
				continue;
			}
			foundValue = values.get(kvIndex);
			break;
		}
		return foundValue;
	}
	
	/**
	 * Points the predecessor, or the bucket head, at the successor and keeps the value in place so
	 * that it can be returned.
	 */
	public long remove(long key) {
		int hashIndex = calcHashMapIndex(key);
		if (hashIndex == Integer.MIN_VALUE) {
			return NULLVALUE;
		}
		int kvIndex = map.get(hashIndex);
		int lastKvIndex = Integer.MIN_VALUE;

		while (kvIndex != Integer.MIN_VALUE) {
			long foundKey = keys.get(kvIndex);
			if (foundKey == key) {
				int next = nexts.get(kvIndex);
				if (lastKvIndex == Integer.MIN_VALUE) {
					map.set(hashIndex, next);
				}
				else {
					nexts.set(lastKvIndex, next);
				}
				keys.set(kvIndex, Long.MIN_VALUE);
				reuseArray.set(reuseArraySize++, kvIndex);
				size--;
				return values.get(kvIndex);
			}
			else {
				lastKvIndex = kvIndex;
				kvIndex = nexts.get(kvIndex);
			}
		}
		return NULLVALUE;
	}

}
