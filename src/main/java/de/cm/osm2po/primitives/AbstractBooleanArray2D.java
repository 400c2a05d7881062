package de.cm.osm2po.primitives;

/**
 * Common part of the fixed-size 2D boolean arrays: rows, cols and a VarBooleanArray of the bits,
 * cell by cell, row by row, written as rows, cols and that array.
 */
abstract class AbstractBooleanArray2D {

	private int rows;
	private int cols;
	private VarBooleanArray cells = new VarBooleanArray();

	/**
	 * rows, cols, then the cells; read must keep this order.
	 */
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(rows);
		outStream.writeInt(cols);
		cells.writeToStream(outStream);
	}

	/**
	 * Reads in the order writeToStream writes: rows, cols, then the cells.
	 */
	final void read(InStream inStream) {
		rows = inStream.readInt();
		cols = inStream.readInt();
		cells.readFromStream(inStream);
	}

}
