/*
 * Encodes a long as an unsigned varint of 1 to 10 bytes. 300 writes 0xAC, which is its low seven
 * bits 44 plus the continuation bit, then 0x02, and reading ORs 44 with 2 << 7 to get 300 back.
 */
package de.cm.osm2po.primitives;

/**
 * Unsigned variable-length number (LEB128 over all 64 bits: 7 bits a byte, high bit = more).
 */
public class VarNum implements Var<VarNum> {

	private long value;

	public VarNum() {
		// nop
	}

	public static void writeUnsigned(long value, OutStream outStream) {
		while ((value & ~0x7FL) != 0) {
			outStream.writeByte((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		outStream.writeByte((byte) value);
	}

	public static long readUnsigned(InStream inStream) {
		long value = 0;
		int shift = 0;
		byte b;
		do {
			b = inStream.readByte();
			value |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while (b < 0);
		return value;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		writeUnsigned(value, outStream);
	}

	@Override
	public VarNum readFromStream(InStream inStream) {
		value = readUnsigned(inStream);
		return this;
	}

	@Override
	public String toString() {
		return Long.toUnsignedString(value);
	}

}
