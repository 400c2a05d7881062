/*
 * Packs booleans eight per byte, at bit idx & 7 of byte idx >> 3, so index 10 is bit 2 of byte 1.
 * Reading rebuilds the byte count from the stored size as (size + 7) >> 3, the same count the size
 * constructor allocates.
 */
package de.cm.osm2po.primitives;

/**
 * Fixed-size bit-packed boolean array, written as its int size and the packed bytes.
 */
public class VarBooleanArray implements Var<VarBooleanArray> {

	private int size;
	private byte[] bits = new byte[0];

	public VarBooleanArray() {
		// nop
	}

	public VarBooleanArray(int size) {
		this.size = size;
		this.bits = new byte[(size + 7) >> 3];
	}

	public boolean get(int idx) {
		return (bits[idx >> 3] & (1 << (idx & 7))) != 0;
	}

	public void set(int idx, boolean v) {
		if (v) {
			bits[idx >> 3] |= (byte) (1 << (idx & 7));
		} else {
			bits[idx >> 3] &= (byte) ~(1 << (idx & 7));
		}
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		outStream.writeBytes(bits, bits.length);
	}

	@Override
	public VarBooleanArray readFromStream(InStream inStream) {
		size = inStream.readInt();
		bits = new byte[(size + 7) >> 3];
		inStream.readBytes(bits);
		return this;
	}

}
