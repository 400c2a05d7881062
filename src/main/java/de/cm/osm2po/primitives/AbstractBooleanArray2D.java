package de.cm.osm2po.primitives;

/**
 * Common part of the fixed-size 2D boolean arrays: rows, cols and a VarBooleanArray of the bits,
 * cell by cell, row by row, written as rows, cols and that array.
 */
abstract class AbstractBooleanArray2D {

	private final int bitsPerCell;
	private int rows;
	private int cols;
	private VarBooleanArray cells = new VarBooleanArray();

	AbstractBooleanArray2D(int bitsPerCell) {
		this.bitsPerCell = bitsPerCell;
	}

	AbstractBooleanArray2D(int rows, int cols, int bitsPerCell) {
		this.bitsPerCell = bitsPerCell;
		this.rows = rows;
		this.cols = cols;
		this.cells = new VarBooleanArray(rows * cols * bitsPerCell);
	}

	final boolean getBit(int row, int col, int bit) {
		return cells.get((row * cols + col) * bitsPerCell + bit);
	}

	final void setBit(int row, int col, int bit, boolean v) {
		cells.set((row * cols + col) * bitsPerCell + bit, v);
	}

	public void writeToStream(OutStream outStream) {
		outStream.writeInt(rows);
		outStream.writeInt(cols);
		cells.writeToStream(outStream);
	}

	final void read(InStream inStream) {
		rows = inStream.readInt();
		cols = inStream.readInt();
		cells.readFromStream(inStream);
	}

}
