package de.cm.osm2po.primitives;

/**
 * Stream with independent, freely settable read and write positions, both starting at 0.
 */
public interface RandomAccess extends InStream, OutStream {

	/**
	 * Moves only the read position; the write position stays where it is.
	 */
	void setReadIndex(long readIndex);

	void setWriteIndex(long writeIndex);

	/**
	 * Drops all content and sets both positions to 0.
	 */
	void clear();

}
