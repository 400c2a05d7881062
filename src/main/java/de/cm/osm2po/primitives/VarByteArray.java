package de.cm.osm2po.primitives;

/**
 * A byte array, written as its int length and the bytes.
 */
public class VarByteArray implements Var<VarByteArray> {

	private byte[] bytes = new byte[0];

	public VarByteArray() {
		// nop
	}

	public VarByteArray(byte[] bytes) {
		// The array is kept by reference, so later changes to it are what gets written.
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(bytes.length);
		outStream.writeBytes(bytes, bytes.length);
	}

	@Override
	public VarByteArray readFromStream(InStream inStream) {
		// The length prefix sizes the array. A length of 0 reads no bytes.
		bytes = new byte[inStream.readInt()];
		inStream.readBytes(bytes);
		return this;
	}

}
