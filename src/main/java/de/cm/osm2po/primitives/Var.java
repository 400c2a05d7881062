package de.cm.osm2po.primitives;

/**
 * An object that writes itself to an OutStream and reads itself back from an InStream.
 */
public interface Var<T> {

	void writeToStream(OutStream outStream);

	/**
	 * Fills this instance and returns it, so a read can follow new directly.
	 */
	T readFromStream(InStream inStream);

}
