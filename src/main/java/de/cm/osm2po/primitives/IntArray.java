/*
 * A sparse int array split into pages of 65,536 entries. set allocates the page of an index on its
 * first write and grows the page table; get returns Integer.MIN_VALUE beyond size or in a page
 * never written. size is the highest index set plus one.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable int array in pages allocated on first use; entries never set read as Integer.MIN_VALUE.
 */
public class IntArray {

	private static final int PAGE_BITS = 16;
	private static final int PAGE_MASK = (1 << PAGE_BITS) - 1;

	private int[][] pages = new int[0][];
	private long size;

	public int get(long idx) {
		if (idx < 0 || idx >= size) return Integer.MIN_VALUE;
		// Example: idx 70000 is in page 1 at offset 70000 - 65536 = 4464.
		int[] page = pages[(int) (idx >> PAGE_BITS)];
		return null == page ? Integer.MIN_VALUE : page[(int) idx & PAGE_MASK];
	}

	public void set(long idx, int v) {
		int p = (int) (idx >> PAGE_BITS);
		if (p >= pages.length) {
			pages = Arrays.copyOf(pages, Math.max(p + 1, pages.length * 2));
		}
		int[] page = pages[p];
		if (null == page) {
			page = new int[PAGE_MASK + 1];
			Arrays.fill(page, Integer.MIN_VALUE);
			pages[p] = page;
		}
		page[(int) idx & PAGE_MASK] = v;
		if (idx >= size) size = idx + 1;
	}

	public void clear() {
		pages = new int[0][];
		size = 0;
	}

}
