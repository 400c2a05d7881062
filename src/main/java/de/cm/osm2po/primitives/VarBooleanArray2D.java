package de.cm.osm2po.primitives;

/**
 * Fixed-size 2D boolean array, written as rows, cols and a VarBooleanArray of the cells row by row.
 */
public class VarBooleanArray2D extends AbstractBooleanArray2D implements Var<VarBooleanArray2D> {

	public VarBooleanArray2D() {
		// nop
	}

	@Override
	public VarBooleanArray2D readFromStream(InStream inStream) {
		// Reading and writing both come from AbstractBooleanArray2D. This only returns the
		// subtype.
		read(inStream);
		return this;
	}

}
