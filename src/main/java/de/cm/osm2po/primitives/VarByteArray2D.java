package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D byte array, written as rows, cols and the cells row by row.
 */
public class VarByteArray2D implements Var<VarByteArray2D> {

	private int rows;
	private int cols;
	private byte[] cells = new byte[0];

	public VarByteArray2D() {
		// nop
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(rows);
		outStream.writeInt(cols);
		// No count before the cells. The reader derives it from rows * cols.
		outStream.writeBytes(cells, cells.length);
	}

	@Override
	public VarByteArray2D readFromStream(InStream inStream) {
		rows = inStream.readInt();
		cols = inStream.readInt();
		// Must equal the written cells.length, or the stream position goes wrong for whatever
		// follows.
		cells = new byte[rows * cols];
		inStream.readBytes(cells);
		return this;
	}

}
