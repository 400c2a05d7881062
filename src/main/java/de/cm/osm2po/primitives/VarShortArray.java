/*
 * Writes an int count, then each short as two big-endian bytes, high byte first. Reading relies on
 * Java evaluating the two readByte calls left to right, so the first byte read becomes the high
 * one.
 */
package de.cm.osm2po.primitives;

/**
 * A short array, written as its int length and the values.
 */
public class VarShortArray implements Var<VarShortArray> {

	private short[] shorts = new short[0];

	public VarShortArray() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(shorts.length);
		for (short s : shorts) {
			outStream.writeByte((byte) (s >> 8));
			outStream.writeByte((byte) s);
		}
	}

	@Override
	public VarShortArray readFromStream(InStream inStream) {
		shorts = new short[inStream.readInt()];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = (short) ((inStream.readByte() << 8) | (inStream.readByte() & 0xFF));
		}
		return this;
	}

}
