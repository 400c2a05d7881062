package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Sorted multimap of int keys to long values, written as the pair count and the sorted pairs, so
 * that it answers look-ups again as soon as it is read.
 */
public class IntLongBag extends AbstractBag implements Var<IntLongBag> {

	private int[] keys = new int[16];
	private long[] values = new long[16];

	public void add(int key, long value) {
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
	 * @return the value of the smallest pair of key, or Long.MIN_VALUE
	 */
	public long get(int key) {
		// Valid only after sort, as find searches the keys in their current order.
		int i = find(key);
		return i < 0 ? Long.MIN_VALUE : values[i];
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
		int k = keys[i];
		keys[i] = keys[j];
		keys[j] = k;
		long v = values[i];
		values[i] = values[j];
		values[j] = v;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeInt(keys[i]);
			// 12 bytes per pair after the int count; 3 pairs take 40 bytes.
			outStream.writeLong(values[i]);
		}
	}

	@Override
	public IntLongBag readFromStream(InStream inStream) {
		size = inStream.readInt();
		// Capacity is at least 16, so doubling in add never starts from zero.
		keys = new int[Math.max(16, size)];
		values = new long[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readInt();
			values[i] = inStream.readLong();
		}
		return this;
	}

}
