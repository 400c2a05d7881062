/*
 * Maps long keys to Vertex objects by serializing each vertex into an in-memory random-access
 * buffer and keeping only its buffer offset in a long-to-long hash map. A key can also be stored
 * with no vertex, marked by NULLOBJECT; get turns that into an empty Vertex, while an unknown key
 * yields null. Each vertex written or read carries its buffer offset as read index, which override
 * later uses to rewrite it in place.
 */
package de.cm.osm2po.converter.segmenter;

import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.primitives.BigLongLongHashMap;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;

public class VertexHashMap {

	public static final long NULLOBJECT = Long.MIN_VALUE + 1;
	
	private RandomAccess cache = new RandomAccessMemory();
	private BigLongLongHashMap map;
	
	public VertexHashMap() {
		this((1<<20));
	}
	
	public VertexHashMap(int hashSize) {
		map = new BigLongLongHashMap(hashSize);
	}

	public void clear() {
		cache.clear();
		map.clear();
	}
	
	public boolean isEmpty() {
		return 0 == map.getSize();
	}
	
	public LongArray getKeys() {
		return map.getRawKeys();
	}
	
	public int getCollisionsMax() {
		return map.getCollisionsMax();
	}

	public double getCollisionsAvg() {
		return map.getCollisionsAvg();
	}

	
	public void put(long key, Vertex vertex) {
		if(null == vertex) {
			map.put(key, NULLOBJECT);
		}
		else {
			long writeIndex = cache.getWriteIndex();
			// The offset is taken before writing, so it points at the start of this vertex's
			// bytes.
			map.put(key, writeIndex);
			vertex.writeToStream(cache);
			vertex.setReadIndex(writeIndex);
		}
	}

	public Vertex get(long key) {
		long idx = map.get(key);
		Vertex vertex = null;
		// Long.MIN_VALUE marks an unknown key, NULLOBJECT a key stored without data
		if(BigLongLongHashMap.NULLVALUE != idx) {
			vertex = new Vertex();
			if(NULLOBJECT != idx) {
				cache.setReadIndex(idx);
				vertex.readFromStream(cache);
				vertex.setReadIndex(idx);
			}
		}
		return vertex;
	}
	
	public boolean contains(long key) {
		return BigLongLongHashMap.NULLVALUE != map.get(key);
	}
	
	public boolean isNull(long key) {
		return NULLOBJECT == map.get(key);
	}
	
	public void override(Vertex vertex) {
		// Writes at the offset recorded by put or get, then restores the append position so later
		// puts still go to the end of the buffer.
		long writeIdx = cache.getWriteIndex();
		cache.setWriteIndex(vertex.getReadIndex());
		vertex.writeToStream(cache);
		cache.setWriteIndex(writeIdx);
	}
}
