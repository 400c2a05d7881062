package de.cm.osm2po.primitives;

/**
 * Sequential big-endian reader; the read index counts the bytes consumed.
 */
public interface InStream {

	byte readByte();

	int readInt();

	long readLong();

	/**
	 * Fills buf completely.
	 * @return the number of bytes read, always buf.length
	 */
	int readBytes(byte[] buf);

	void skip(long n);

	long getReadIndex();

	/**
	 * @return true if no byte is left to read
	 */
	boolean isEof();

	void close();

}
