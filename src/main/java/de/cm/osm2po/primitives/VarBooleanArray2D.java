package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D boolean array, written as rows, cols and a VarBooleanArray of the cells row by row.
 */
public class VarBooleanArray2D extends AbstractBooleanArray2D implements Var<VarBooleanArray2D> {

	public VarBooleanArray2D() {
		super(1);
	}

	public VarBooleanArray2D(int rows, int cols) {
		super(rows, cols, 1);
	}

	public boolean get(int row, int col) {
		return getBit(row, col, 0);
	}

	public void set(int row, int col, boolean v) {
		setBit(row, col, 0, v);
	}

	@Override
	public VarBooleanArray2D readFromStream(InStream inStream) {
		read(inStream);
		return this;
	}

}
