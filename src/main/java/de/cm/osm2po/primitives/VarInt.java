/*
 * Serialises one int value through writeInt, reads it back with readInt, and returns itself for
 * chaining.
 */
package de.cm.osm2po.primitives;

/**
 * A single int value.
 */
public class VarInt implements Var<VarInt> {

	private int value;

	public VarInt() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(value);
	}

	@Override
	public VarInt readFromStream(InStream inStream) {
		value = inStream.readInt();
		return this;
	}

}
