package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable long array in pages allocated on first use; entries never set read as Long.MIN_VALUE.
 */
public class LongArray {

	private static final int PAGE_BITS = 16;
	private static final int PAGE_MASK = (1 << PAGE_BITS) - 1;

	private long[][] pages = new long[0][];
	private long size;

	/**
	 * @return the highest index set plus one
	 */
	public long getSize() {
		return size;
	}

	public long get(long idx) {
		if (idx < 0 || idx >= size) return Long.MIN_VALUE;
		// The high bits of idx pick the page, the low 16 bits the slot; idx 70000 is page 1, slot
		// 4464.
		long[] page = pages[(int) (idx >> PAGE_BITS)];
		return null == page ? Long.MIN_VALUE : page[(int) idx & PAGE_MASK];
	}

	public void set(long idx, long v) {
		int p = (int) (idx >> PAGE_BITS);
		if (p >= pages.length) {
			// Grows the page table to at least double its length; the pages in between stay null
			// until set.
			pages = Arrays.copyOf(pages, Math.max(p + 1, pages.length * 2));
		}
		long[] page = pages[p];
		if (null == page) {
			page = new long[PAGE_MASK + 1];
			Arrays.fill(page, Long.MIN_VALUE);
			pages[p] = page;
		}
		page[(int) idx & PAGE_MASK] = v;
		if (idx >= size) size = idx + 1;
	}

	/**
	 * Appends at size, one past the highest index set, which may lie beyond the last value pushed.
	 */
	public void push(long v) {
		set(size, v);
	}

	public void clear() {
		pages = new long[0][];
		size = 0;
	}

}
