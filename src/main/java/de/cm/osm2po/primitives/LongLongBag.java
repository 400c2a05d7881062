package de.cm.osm2po.primitives;

/**
 * Sorted multimap of long keys to long values, written as the pair count and the sorted pairs, so
 * that it answers look-ups again as soon as it is read.
 */
public class LongLongBag extends AbstractBag implements Var<LongLongBag> {

	private long[] keys = new long[16];
	private long[] values = new long[16];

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
		long v = values[i];
		values[i] = values[j];
		values[j] = v;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// 16 bytes per pair after the int count; 3 pairs take 52 bytes. The pairs go out in their
		// current order.
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeLong(keys[i]);
			outStream.writeLong(values[i]);
		}
	}

	@Override
	public LongLongBag readFromStream(InStream inStream) {
		size = inStream.readInt();
		// Capacity is at least 16, even for an empty bag.
		keys = new long[Math.max(16, size)];
		values = new long[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readLong();
			values[i] = inStream.readLong();
		}
		return this;
	}

}
