package de.cm.osm2po.primitives;

/**
 * Sequential big-endian writer; the write index counts the bytes written.
 */
public interface OutStream {

	void writeByte(byte b);

	void writeInt(int i);

	void writeLong(long l);

	void writeBytes(byte[] buf, int len);

	long getWriteIndex();

	void close();

}
