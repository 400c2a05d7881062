/*
 * Checks the growable LongArray and IntArray: setting beyond the size grows them, any unset or
 * out-of-range index reads as MIN_VALUE, and clear drops old values so they do not reappear when
 * those slots are reached again.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BigArraysTest {

	@Test
	public void longArrayGrowsReadsUnsetAsMinValueAndClearsContents() {
		LongArray a = new LongArray();
		a.push(7);
		// set at 200000 grows the size to 200001, so the next push lands at 200001 and the size
		// becomes 200002.
		a.set(200000, 9);
		a.push(3);
		assertEquals(200002, a.getSize());
		assertEquals(7, a.get(0));
		assertEquals(9, a.get(200000));
		assertEquals(3, a.get(200001));
		// Gaps left by growth read as Long.MIN_VALUE, as does the index equal to the size.
		assertEquals(Long.MIN_VALUE, a.get(1));
		assertEquals(Long.MIN_VALUE, a.get(100000));
		assertEquals(Long.MIN_VALUE, a.get(200002));

		// Clearing resets the size to 0 and discards contents: after set(1, 5), the old 7 at 0 and
		// 9 at 200000 read as MIN_VALUE.
		a.clear();
		assertEquals(0, a.getSize());
		a.set(1, 5);
		assertEquals(Long.MIN_VALUE, a.get(0));
		assertEquals(Long.MIN_VALUE, a.get(200000));
	}

	@Test
	public void intArrayIsSparseWithMinValueGapsAndClearsContents() {
		IntArray a = new IntArray();
		// Setting an index past a million on an empty array leaves all lower slots unset, except
		// index 2 set next.
		a.set(1000003, 4);
		a.set(2, -1);
		assertEquals(4, a.get(1000003));
		assertEquals(-1, a.get(2));
		assertEquals(Integer.MIN_VALUE, a.get(0));
		assertEquals(Integer.MIN_VALUE, a.get(500000));
		assertEquals(Integer.MIN_VALUE, a.get(1000004));
		// A negative index reads as Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, a.get(-1));

		// After clear, neither the old 4 nor the old -1 comes back, even with the array grown past
		// them again.
		a.clear();
		a.set(1000004, 1);
		assertEquals(Integer.MIN_VALUE, a.get(1000003));
		assertEquals(Integer.MIN_VALUE, a.get(2));
	}

}
