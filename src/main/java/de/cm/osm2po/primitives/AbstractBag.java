package de.cm.osm2po.primitives;

/**
 * Common part of the bags: pairs appended in any order, sorted by key and value, then found by
 * binary search on the key.
 */
abstract class AbstractBag {

	protected int size;

	/**
	 * @return the number of pairs
	 */
	public int getSize() {
		return size;
	}

	abstract long keyAt(int i);

	abstract long valueAt(int i);

	/**
	 * Orders the pairs i and j by key, then by value.
	 */
	private int compare(int i, int j) {
		int c = Long.compare(keyAt(i), keyAt(j));
		return c != 0 ? c : Long.compare(valueAt(i), valueAt(j));
	}

	abstract void swap(int i, int j);

	/**
	 * Heap sort; look-ups are valid only after it.
	 */
	public void sort() {
		// Builds a max-heap; positions from size / 2 on are leaves. Bags of zero or one pair skip
		// both loops.
		for (int i = size / 2 - 1; i >= 0; i--) {
			siftDown(i, size);
		}
		for (int end = size - 1; end > 0; end--) {
			// Moves the largest remaining pair behind the heap, so the pairs end up in ascending
			// order.
			swap(0, end);
			siftDown(0, end);
		}
	}

	private void siftDown(int i, int n) {
		while (true) {
			int c = 2 * i + 1;
			if (c >= n) return;
			if (c + 1 < n && compare(c, c + 1) < 0) c++;
			if (compare(i, c) >= 0) return;
			swap(i, c);
			i = c;
		}
	}

	/**
	 * @return the first position whose key is not below key
	 */
	final int lowerBound(long key) {
		int lo = 0;
		int hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (keyAt(mid) < key) lo = mid + 1;
			else hi = mid;
		}
		return lo;
	}

	/**
	 * @return the position of the first pair of key, or -1
	 */
	final int find(long key) {
		int i = lowerBound(key);
		// lowerBound returns size when every key is below key, hence the bound check before keyAt.
		return i < size && keyAt(i) == key ? i : -1;
	}

}
