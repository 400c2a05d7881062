package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Sorted multimap of long keys to int values, written as the pair count and the sorted pairs, so
 * that it answers look-ups again as soon as it is read.
 */
public class LongIntBag extends AbstractBag implements Var<LongIntBag> {

	private long[] keys = new long[16];
	private int[] values = new int[16];

	public void add(long key, int value) {
		// Doubling keeps add amortised constant; both arrays grow together, so one index addresses
		// one pair.
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		keys[size] = key;
		values[size++] = value;
	}

	/**
	 * @return the value of the smallest pair of key, or Integer.MIN_VALUE
	 */
	public int get(long key) {
		// Valid only after sort, as find searches the keys in their current order.
		int i = find(key);
		return i < 0 ? Integer.MIN_VALUE : values[i];
	}

	/**
	 * @return the values of key in ascending order, or null
	 */
	public int[] getAll(long key) {
		int from = find(key);
		if (from < 0) return null;
		// After sort equal keys are adjacent, so scanning forward from the first one collects all
		// their values.
		int to = from + 1;
		while (to < size && keys[to] == key) to++;
		return Arrays.copyOfRange(values, from, to);
	}

	public void clear() {
		keys = new long[16];
		values = new int[16];
		size = 0;
	}

	@Override
	long keyAt(int i) {
		return keys[i];
	}

	@Override
	long valueAt(int i) {
		return values[i];
	}

	@Override
	void swap(int i, int j) {
		long k = keys[i];
		keys[i] = keys[j];
		keys[j] = k;
		int v = values[i];
		values[i] = values[j];
		values[j] = v;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			// 12 bytes per pair after the int count; 3 pairs take 40 bytes.
			outStream.writeLong(keys[i]);
			outStream.writeInt(values[i]);
		}
	}

	@Override
	public LongIntBag readFromStream(InStream inStream) {
		size = inStream.readInt();
		// Capacity is at least 16, so a later doubling never starts from zero.
		keys = new long[Math.max(16, size)];
		values = new int[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readLong();
			values[i] = inStream.readInt();
		}
		return this;
	}

}
