/*
 * Holds a set of long keys by chaining in growable arrays. One slot index addresses a key in keys
 * and its link in nexts, map holds the head slot of each bucket, and Integer.MIN_VALUE ends a
 * chain. add walks the bucket and appends only when the key is absent. remove unlinks the slot and
 * overwrites its key with Long.MIN_VALUE, which getKeys skips. Freed slots are never reused.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

public class BigLongSet {

	private LongArray keys = new LongArray();
	private IntArray nexts = new IntArray();
	
	private int size;
	private int hashSize;
	/**
	 * Longest chain walked by any single insert, not a running total.
	 */
	private int collisions;
	
	private IntArray map = new IntArray();
	
	public BigLongSet() {
		this(1024 * 1024);
	}
	
	public BigLongSet(int hashSize) {
		this.hashSize = (int) Utils.findNextPrime(hashSize);
	}
		
	public void clear() {
		keys.clear();
		nexts.clear();
		map.clear();
		collisions = 0;
		size = 0;
	}
	
	public long getSize() {
		return size;
	}
	
	public int getHashSize() {
		return hashSize;
	}
	
	public int getCollisions() {
		return collisions;
	}
	
	private int calcHashMapIndex(long key) {
		return (int) (StrictMath.abs(key) % hashSize);
	}
	
	/**
	 * Always appends at the end of keys, so slots left by remove remain as holes.
	 */
	private int addNewKey(int prevIndex, long key) {
		size ++;
		
		int index = (int) keys.getSize();
		keys.set(index,  key);

		if (prevIndex != Integer.MIN_VALUE) {
			nexts.set(prevIndex, index);
		}
		return index;
	}
	
	public void add(long key) {
		int hashIndex = calcHashMapIndex(key);
		
		int hashEntry = map.get(hashIndex);
		int listCount = 0;
		
		if (Integer.MIN_VALUE == hashEntry) {
			int index = addNewKey(Integer.MIN_VALUE, key);

			// Finally populate the HashMap
			map.set(hashIndex, index);
		}
		else {
			// calculate collisions and get last index
			// break as soon as key found
			int index = hashEntry;
			int lastIndex = Integer.MIN_VALUE;
			while (index != Integer.MIN_VALUE) {
				listCount++;
				long foundKey = keys.get(index);
				if (foundKey == key) {
					// No doublettes here :-)
					return;
				}
				else {
					lastIndex = index;
					index = nexts.get(index);
				}
			}
			addNewKey(lastIndex, key);
			if (listCount > collisions) {
				collisions = listCount;
			}
		}
	}
	
	public boolean remove(long key) {
		int hashIndex = calcHashMapIndex(key);
		int hashEntry = map.get(hashIndex);
		if (hashEntry != Integer.MIN_VALUE) {
			int kvIndex = hashEntry;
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
					// This marker is how getKeys tells removed slots apart from live ones.
					keys.set(kvIndex, Long.MIN_VALUE);
					size--;
					return true;
				}
				else {
					lastKvIndex = kvIndex;
					kvIndex = nexts.get(kvIndex);
				}
			}
		}
		return false;
	}
	
	public boolean contains(long key) {
		
		int hashIndex = calcHashMapIndex(key);
		int index  = map.get(hashIndex);
		
		while (index != Integer.MIN_VALUE) {
			long foundKey = keys.get(index);
			if (foundKey != key) {
				index = nexts.get(index);
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the live keys in slot order into an array sized by size; slots [4, Long.MIN_VALUE, 9]
	 * give [4, 9].
	 */
	public long[] getKeys() {
		long[] ks = new long[size];
		int nKeys = (int) keys.getSize();
		for (int i=0, j=0; i<nKeys; ++i) {
			long key = keys.get(i);
			if (key != Long.MIN_VALUE) {
				ks[j++] = key;
			}
		}
		return ks;
	}

}
