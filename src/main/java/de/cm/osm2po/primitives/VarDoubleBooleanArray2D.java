package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D array of cells holding two booleans each (bit 0 and bit 1), written as rows,
 * cols and a VarBooleanArray of the bits cell by cell, row by row.
 */
public class VarDoubleBooleanArray2D extends AbstractBooleanArray2D implements Var<VarDoubleBooleanArray2D> {

	public VarDoubleBooleanArray2D() {
		// nop
	}

	@Override
	public VarDoubleBooleanArray2D readFromStream(InStream inStream) {
		// Reading and writing both live in AbstractBooleanArray2D. This only returns the subtype.
		read(inStream);
		return this;
	}

}
