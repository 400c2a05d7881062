package de.cm.osm2po.primitives;

/**
 * A single int value.
 */
public class VarInt implements Var<VarInt> {

	private int value;

	public VarInt() {
		// nop
	}

	public VarInt(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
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
