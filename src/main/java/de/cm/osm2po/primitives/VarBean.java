/*
 * Wraps one Var of any registered type so it can be stored together with its type: writeToStream
 * emits the VarTypeDesk type id byte and then the Var's own data, and readFromStream reads the
 * byte, creates a fresh instance through VarTypeDesk and lets it read the rest. TYPE_NULL stands
 * for no Var and has no payload.
 */
package de.cm.osm2po.primitives;

import java.io.File;

public class VarBean implements Var<VarBean> {

	private byte varType; // based on VarTypeDesk
	private Var<?> var;

	/**
	 * varType starts at 0, which equals TYPE_NULL, so an empty bean writes a single byte.
	 */
	public VarBean() {
		// nop
	}

	public VarBean(Var<?> var) {
		if (var != null) {
			this.varType = VarTypeDesk.typeIdOf(var);
			this.var = var;
		} else {
			this.varType = VarTypeDesk.TYPE_NULL;
		}
	}

	public void clear() {
		if (var != null) {
			var = null;
			varType = VarTypeDesk.TYPE_NULL;
		}
	}

	public Var<?> get() {
		return var;
	}

	public final VarBean writeToFile(File file) {
		OutStream outStream = new OutStreamDisk(file);
		try {
			writeToStream(outStream);
		} finally {
			outStream.close();
		}
		return this;
	}

	public final VarBean readFromFile(File file) {
		clear();
		InStream inStream = new InStreamDisk(file);
		try {
			readFromStream(inStream);
		} finally {
			inStream.close();
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeByte(varType);
		if (varType != VarTypeDesk.TYPE_NULL) {
			var.writeToStream(outStream);
		}
	}

	@Override
	public VarBean readFromStream(InStream inStream) {
		varType = inStream.readByte();
		if (varType != VarTypeDesk.TYPE_NULL) {
			var = VarTypeDesk.newInstanceOf(varType);
			var.readFromStream(inStream);
		} else {
			var = null;
		}
		return this;
	}

	@Override
	public String toString() {
		return "[" + varType + "] " + (VarTypeDesk.TYPE_NULL == varType ? "null" : var.toString());
	}

}
