package de.cm.osm2po.primitives;

/**
 * An int array, written as its int length and the values.
 */
public class VarIntArray implements Var<VarIntArray> {

	private int[] ints = new int[0];

	public VarIntArray() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// The length comes first so the reader can size the array. An empty array writes only the
		// 0.
		outStream.writeInt(ints.length);
		for (int i : ints) {
			outStream.writeInt(i);
		}
	}

	@Override
	public VarIntArray readFromStream(InStream inStream) {
		ints = new int[inStream.readInt()];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = inStream.readInt();
		}
		return this;
	}

}
