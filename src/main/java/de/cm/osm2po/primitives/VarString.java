/*
 * Holds a String that is never null and serialises it as a VarNum byte count followed by its UTF-8
 * bytes. The prefix therefore counts bytes, not characters: "ä" writes 0x02 and then two bytes.
 * Equality and hash depend only on the text, so two instances with the same text are equal and
 * hash alike.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.StandardCharsets;

/**
 * String written as its VarNum UTF-8 byte length and the UTF-8 bytes; null is kept as "".
 */
public class VarString implements Var<VarString> {

	/**
	 * One shared instance, which Graph.lookupEdgeName returns for every empty name.
	 */
	public static final VarString EMPTY = new VarString();

	private String value = "";

	public VarString() {
		// nop
	}

	public VarString(String s) {
		if (s != null) value = s;
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}

	public VarString copy() {
		return new VarString(value);
	}

	public VarString toLowerCase() {
		return new VarString(value.toLowerCase());
	}

	@Override
	public void writeToStream(OutStream outStream) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		VarNum.writeUnsigned(bytes.length, outStream);
		outStream.writeBytes(bytes, bytes.length);
	}

	@Override
	public VarString readFromStream(InStream inStream) {
		byte[] bytes = new byte[(int) VarNum.readUnsigned(inStream)];
		inStream.readBytes(bytes);
		value = new String(bytes, StandardCharsets.UTF_8);
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VarString && value.equals(((VarString) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}

}
