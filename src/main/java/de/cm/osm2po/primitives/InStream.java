package de.cm.osm2po.primitives;

/**
 * Sequential big-endian reader; the read index counts the bytes consumed.
 */
public interface InStream {

	byte readByte();

	default int readInt() {
		// Each byte is masked to 0..255 before shifting, so a negative byte does not sign-extend
		// into the higher bits. The first byte read is the most significant.
		return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16)
				| ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
	}

	default long readLong() {
		// The low int is masked so that its sign does not set the high half.
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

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
