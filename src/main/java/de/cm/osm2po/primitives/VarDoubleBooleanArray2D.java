package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D array of cells holding two booleans each (bit 0 and bit 1), written as rows,
 * cols and a VarBooleanArray of the bits cell by cell, row by row.
 */
public class VarDoubleBooleanArray2D extends AbstractBooleanArray2D implements Var<VarDoubleBooleanArray2D> {

	public VarDoubleBooleanArray2D() {
		super(2);
	}

	public VarDoubleBooleanArray2D(int rows, int cols) {
		super(rows, cols, 2);
	}

	public boolean get(int row, int col, int bit) {
		return getBit(row, col, bit);
	}

	public void set(int row, int col, int bit, boolean v) {
		setBit(row, col, bit, v);
	}

	@Override
	public VarDoubleBooleanArray2D readFromStream(InStream inStream) {
		read(inStream);
		return this;
	}

}
