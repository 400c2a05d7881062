/*
 * Checks the sorted multi-value bags: after add and sort, get returns a key's smallest value and
 * getAll all its values ascending, a missing key answers MIN_VALUE or null, and writeToStream plus
 * readFromStream give a bag that answers at once and reads only its own bytes.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BagsTest {

	@Test
	public void intIntBagFindsSortedValuesAndReadsBackReadyToQuery() {
		IntIntBag bag = new IntIntBag();
		// Keys 1000 down to 1 with values 0..999, added in descending key order, so get(k) is 1000
		// - k.
		for (int i = 0; i < 1000; i++) bag.add(1000 - i, i);
		bag.add(2000, 9);
		bag.add(-3, 9);
		// Keys 2000 and -3 repeat with values out of order; sort orders the values within a key
		// too, which gives 1, 5, 9.
		bag.add(2000, 1);
		bag.add(2000, 5);
		bag.add(-3, 4);
		// All queries below follow sort.
		bag.sort();
		assertArrayEquals(new int[] {1, 5, 9}, bag.getAll(2000));
		assertArrayEquals(new int[] {4, 9}, bag.getAll(-3));
		assertEquals(1, bag.get(2000));
		assertEquals(0, bag.get(1000));
		assertNull(bag.getAll(0));
		assertEquals(Integer.MIN_VALUE, bag.get(1001));

		RandomAccessMemory ra = new RandomAccessMemory();
		bag.writeToStream(ra);
		// The extra byte behind the bag lets the next assertion prove that readFromStream stops at
		// the bag's end.
		ra.writeByte((byte) 7);
		IntIntBag back = new IntIntBag().readFromStream(ra);
		assertEquals(ra.getWriteIndex() - 1, ra.getReadIndex()); // reads exactly its own bytes
		// 1000 keyed entries plus the 5 added for 2000 and -3 give 1005.
		assertEquals(1005, back.getSize());
		assertArrayEquals(new int[] {1, 5, 9}, back.getAll(2000));
		for (int k = 1; k <= 1000; k++) assertEquals(1000 - k, back.get(k));
		assertEquals(Integer.MIN_VALUE, back.get(-4));

		// After clear, keys that were present answer null again.
		bag.clear();
		assertNull(bag.getAll(2000));
	}

	@Test
	public void longKeyedAndLongValuedBagsAnswerMinValueWhenMissing() {
		// Keys of plus or minus 2^40 need the full long range, and the negative one must sort
		// first.
		LongIntBag li = new LongIntBag();
		li.add(1L << 40, 3);
		li.add(-(1L << 40), 1);
		li.add(7, 2);
		li.sort();
		RandomAccessMemory ra = new RandomAccessMemory();
		li.writeToStream(ra);
		LongIntBag liBack = new LongIntBag().readFromStream(ra);
		assertEquals(3, liBack.get(1L << 40));
		assertEquals(1, liBack.get(-(1L << 40)));
		assertEquals(Integer.MIN_VALUE, liBack.get(0));

		// The long-valued bag answers Long.MIN_VALUE for a missing key.
		IntLongBag il = new IntLongBag();
		il.add(2, 1L << 50);
		il.add(1, -9);
		il.sort();
		assertEquals(1L << 50, il.get(2));
		assertEquals(-9, il.get(1));
		assertEquals(Long.MIN_VALUE, il.get(3));
	}

}
