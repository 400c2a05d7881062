/*
 * Checks that a LongSet and a LongLongHashMap written when created with 0 and read back from one
 * stream still accept and find new entries.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongHashesTest {

	@Test
	public void emptySetAndMapReadBackFromAStreamStillGrow() {
		RandomAccessMemory ra = new RandomAccessMemory();
		new LongSet(0).writeToStream(ra);
		new LongLongHashMap(0).writeToStream(ra);
		// Both share one stream, so they are read back in the order they were written.
		LongSet set = new LongSet().readFromStream(ra);
		LongLongHashMap map = new LongLongHashMap().readFromStream(ra);
		// Adding entries makes the read-back tables grow from their empty state.
		set.add(5);
		set.add(6);
		map.put(5, 50);
		map.put(6, 60);
		assertTrue(set.contains(6));
		assertEquals(60, map.get(6));
	}

}
