/*
 * Serialises one long value through writeLong, reads it back with readLong, and returns itself for
 * chaining.
 */
package de.cm.osm2po.primitives;

/**
 * A single long value.
 */
public class VarLong implements Var<VarLong> {

	private long value;

	public VarLong() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeLong(value);
	}

	@Override
	public VarLong readFromStream(InStream inStream) {
		value = inStream.readLong();
		return this;
	}

}
