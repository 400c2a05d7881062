package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D array of cells holding two booleans each (bit 0 and bit 1), written as rows,
 * cols and a VarBooleanArray of the bits cell by cell, row by row.
 */
public class VarDoubleBooleanArray2D implements Var<VarDoubleBooleanArray2D> {

	private int rows;
	private int cols;
	private VarBooleanArray cells = new VarBooleanArray();

	public VarDoubleBooleanArray2D() {
		// nop
	}

	public VarDoubleBooleanArray2D(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		this.cells = new VarBooleanArray(rows * cols * 2);
	}

	public boolean get(int row, int col, int bit) {
		return cells.get((row * cols + col) * 2 + bit);
	}

	public void set(int row, int col, int bit, boolean v) {
		cells.set((row * cols + col) * 2 + bit, v);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(rows);
		outStream.writeInt(cols);
		cells.writeToStream(outStream);
	}

	@Override
	public VarDoubleBooleanArray2D readFromStream(InStream inStream) {
		rows = inStream.readInt();
		cols = inStream.readInt();
		cells.readFromStream(inStream);
		return this;
	}

}
