/*
 * Serialises a long array as an int count followed by each value through writeLong. Reading
 * allocates a new array of the stored count, so a count of zero gives an empty array.
 */
package de.cm.osm2po.primitives;

/**
 * A long array, written as its int length and the values.
 */
public class VarLongArray implements Var<VarLongArray> {

	private long[] longs = new long[0];

	public VarLongArray() {
		// nop
	}

	public VarLongArray(long[] longs) {
		this.longs = longs;
	}

	public long[] getLongs() {
		return longs;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(longs.length);
		for (long l : longs) {
			outStream.writeLong(l);
		}
	}

	@Override
	public VarLongArray readFromStream(InStream inStream) {
		longs = new long[inStream.readInt()];
		for (int i = 0; i < longs.length; i++) {
			longs[i] = inStream.readLong();
		}
		return this;
	}

}
