/*
 * Serialises one byte value as exactly one byte, and returns itself from readFromStream so reads
 * can be chained.
 */
package de.cm.osm2po.primitives;

/**
 * A single byte value.
 */
public class VarByte implements Var<VarByte> {

	private byte value;

	public VarByte() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeByte(value);
	}

	@Override
	public VarByte readFromStream(InStream inStream) {
		value = inStream.readByte();
		return this;
	}

}
