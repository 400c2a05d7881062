/*
 * Stores a short as two big-endian bytes, so -2 writes 0xFF then 0xFE. Masking the second byte
 * with 0xFF stops its sign from spreading into the high byte.
 */
package de.cm.osm2po.primitives;

/**
 * A single short value.
 */
public class VarShort implements Var<VarShort> {

	private short value;

	public VarShort() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeByte((byte) (value >> 8));
		outStream.writeByte((byte) value);
	}

	@Override
	public VarShort readFromStream(InStream inStream) {
		value = (short) ((inStream.readByte() << 8) | (inStream.readByte() & 0xFF));
		return this;
	}

}
