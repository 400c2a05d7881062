package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D boolean array, written as rows, cols and a VarBooleanArray of the cells row by row.
 */
public class VarBooleanArray2D implements Var<VarBooleanArray2D> {

	private int rows;
	private int cols;
	private VarBooleanArray cells = new VarBooleanArray();

	public VarBooleanArray2D() {
		// nop
	}

	public VarBooleanArray2D(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		this.cells = new VarBooleanArray(rows * cols);
	}

	public boolean get(int row, int col) {
		return cells.get(row * cols + col);
	}

	public void set(int row, int col, boolean v) {
		cells.set(row * cols + col, v);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(rows);
		outStream.writeInt(cols);
		cells.writeToStream(outStream);
	}

	@Override
	public VarBooleanArray2D readFromStream(InStream inStream) {
		rows = inStream.readInt();
		cols = inStream.readInt();
		cells.readFromStream(inStream);
		return this;
	}

}
