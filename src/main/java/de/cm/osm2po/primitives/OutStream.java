package de.cm.osm2po.primitives;

/**
 * Sequential big-endian writer; the write index counts the bytes written.
 */
public interface OutStream {

	void writeByte(byte b);

	default void writeInt(int i) {
		// Most significant byte first, matching InStream.readInt.
		writeByte((byte) (i >>> 24));
		writeByte((byte) (i >>> 16));
		writeByte((byte) (i >>> 8));
		writeByte((byte) i);
	}

	default void writeLong(long l) {
		// High half first, matching InStream.readLong.
		writeInt((int) (l >>> 32));
		writeInt((int) l);
	}

	void writeBytes(byte[] buf, int len);

	long getWriteIndex();

	void close();

}
